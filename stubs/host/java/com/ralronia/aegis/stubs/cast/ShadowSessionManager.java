// Stand-in for the cast framework's SessionManager on the Robolectric host (no Play services, no
// cast device). A Robolectric shadow, registered only by tests; main code never names it.
//
// Holds at most one CastSession. startSession(deviceName) connects a session to a stand-in
// receiver (ShadowRemoteMediaClient) and tells the listeners, as the framework does when the
// user picks a device; endSession / endCurrentSession ends it and tells them again.
package com.ralronia.aegis.stubs.cast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(SessionManager.class)
public class ShadowSessionManager {
  private final Map<SessionManagerListener<?>, Class<?>> listeners = new ConcurrentHashMap<>();
  private Context context;
  private CastSession current;

  @Implementation
  protected void __constructor__(
      @ClassName("com.google.android.gms.cast.framework.zzay") Object discovery, Context context) {
    this.context = context;
  }

  @Implementation
  protected CastSession getCurrentCastSession() {
    return current;
  }

  @Implementation
  protected Session getCurrentSession() {
    return current;
  }

  @Implementation
  protected void addSessionManagerListener(SessionManagerListener<Session> listener) {
    listeners.put(listener, Session.class);
  }

  @Implementation
  protected void addSessionManagerListener(SessionManagerListener<?> listener, Class<?> type) {
    listeners.put(listener, type);
  }

  @Implementation
  protected void removeSessionManagerListener(SessionManagerListener<Session> listener) {
    listeners.remove(listener);
  }

  @Implementation
  protected void removeSessionManagerListener(SessionManagerListener<?> listener, Class<?> type) {
    listeners.remove(listener);
  }

  @Implementation
  protected void endCurrentSession(boolean stopCasting) {
    // The framework reports the end asynchronously, after the receiver has been told.
    new Handler(Looper.getMainLooper()).post(() -> endSession(stopCasting));
  }

  /**
   * Connects a new cast session to a stand-in receiver named deviceName and reports it started.
   * Listeners are called on the calling thread, the main thread in tests.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public CastSession startSession(String deviceName) {
    if (current != null) endSession(false);
    String sessionId = UUID.randomUUID().toString();
    CastSession session = ShadowCastContext.construct(CastSession.class, context, String.class,
        String.class, CastOptions.class, "com.google.android.gms.internal.cast.zzbf",
        "com.google.android.gms.cast.framework.media.internal.zzu");
    ShadowCastSession shadow = Shadow.extract(session);
    shadow.connect(sessionId, deviceName);
    for (Map.Entry<SessionManagerListener<?>, Class<?>> e : listeners.entrySet()) {
      if (e.getValue().isInstance(session)) ((SessionManagerListener) e.getKey()).onSessionStarting(session);
    }
    current = session;
    for (Map.Entry<SessionManagerListener<?>, Class<?>> e : listeners.entrySet()) {
      if (e.getValue().isInstance(session)) ((SessionManagerListener) e.getKey()).onSessionStarted(session, sessionId);
    }
    castContext().setCastState(CastState.CONNECTED);
    return session;
  }

  /** Ends the current session, stopping the receiver's media when stopCasting. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void endSession(boolean stopCasting) {
    CastSession session = current;
    if (session == null) return;
    for (Map.Entry<SessionManagerListener<?>, Class<?>> e : listeners.entrySet()) {
      if (e.getValue().isInstance(session)) ((SessionManagerListener) e.getKey()).onSessionEnding(session);
    }
    ShadowCastSession shadow = Shadow.extract(session);
    if (stopCasting) shadow.receiver().stopMedia();
    shadow.disconnect();
    current = null;
    for (Map.Entry<SessionManagerListener<?>, Class<?>> e : listeners.entrySet()) {
      if (e.getValue().isInstance(session)) ((SessionManagerListener) e.getKey()).onSessionEnded(session, 0);
    }
    castContext().setCastState(CastState.NOT_CONNECTED);
  }

  /** The stand-in receiver of the current session, or null without one. */
  public ShadowRemoteMediaClient receiver() {
    return current == null ? null : ((ShadowCastSession) Shadow.extract(current)).receiver();
  }

  private ShadowCastContext castContext() {
    return Shadow.extract(CastContext.getSharedInstance(context));
  }
}
