// Stand-in for Google Play services' availability check on the Robolectric host, which has no
// Play services: the cast tests register it so that the SDK sees Play services as present.
// A Robolectric shadow, registered only by tests; main code never names it.
package com.ralronia.aegis.stubs.cast;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

  @Implementation
  protected int isGooglePlayServicesAvailable(Context context) {
    return ConnectionResult.SUCCESS;
  }
}
