// Stand-in for the SDK's native library "vdomain" (AppAnalytics' device integrity signals), which
// the Robolectric host cannot load; not the real library. A Robolectric shadow: tests and the
// example register it with @Config(shadows = ShadowAppAnalytics.class); main code never names it.
// It answers from the host itself: su binaries for "rooted", Robolectric's build fields for
// "emulated", the ADB setting and an attached debugger for the flag bits.
package com.ralronia.aegis.stubs;

import android.os.Build;
import android.os.Debug;
import android.provider.Settings;

import com.ralronia.aegis.analytics.internal.AppAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppAnalytics.class)
public class ShadowAppAnalytics {
  private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};

  /** Flag bits: 8 debugger attached, 16 su present, 32 ADB on, 128 emulated. */
  @Implementation
  protected static int r() {
    int flags = 0;
    if (Debug.isDebuggerConnected()) flags |= 8;
    if (d()) flags |= 16;
    if (Settings.Global.getInt(RuntimeEnvironment.getApplication().getContentResolver(),
        Settings.Global.ADB_ENABLED, 0) != 0) flags |= 32;
    if (e()) flags |= 128;
    return flags;
  }

  @Implementation
  protected static String t() {
    return "host";
  }

  /** No virtual-environment, hooking or root-manager package names are known to the host. */
  @Implementation
  protected static ArrayList<String> a() {
    return new ArrayList<>();
  }

  @Implementation
  protected static ArrayList<String> b() {
    return new ArrayList<>();
  }

  @Implementation
  protected static ArrayList<String> c() {
    return new ArrayList<>();
  }

  @Implementation
  protected static boolean d() {
    for (String path : SU_PATHS) {
      if (new File(path).exists()) return true;
    }
    return false;
  }

  @Implementation
  protected static boolean e() {
    return Build.FINGERPRINT.contains("generic") || Build.FINGERPRINT.contains("robolectric")
        || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
        || Build.HARDWARE.contains("robolectric");
  }

  @Implementation
  protected static ArrayList<String> f() {
    return new ArrayList<>(List.of("/system", "/system/bin", "/system/xbin", "/vendor/bin", "/sbin", "/etc"));
  }
}
