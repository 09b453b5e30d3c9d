// Stand-in for the cast framework's Session base class on the Robolectric host (no Play
// services). A Robolectric shadow, registered only by tests with ShadowCastSession; main code
// never names it. Holds the session id and whether the session is connected.
package com.ralronia.aegis.stubs.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.Session;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Session.class)
public class ShadowSession {
  String sessionId;
  boolean connected;

  @Implementation
  protected void __constructor__(Context context, String category, String sessionId) {
    this.sessionId = sessionId;
  }

  @Implementation
  protected String getSessionId() {
    return sessionId;
  }

  @Implementation
  protected boolean isConnected() {
    return connected;
  }

  @Implementation
  protected boolean isConnecting() {
    return false;
  }

  @Implementation
  protected boolean isResuming() {
    return false;
  }
}
