/*
 * Gathers device and app facts through static helpers: build identifiers, supported ABIs, screen
 * size, the debuggable flag, installer package, TV or mobile UI mode, boot time and a Widevine
 * offline key-set count. Many helpers map missing or failing values to fixed placeholder strings,
 * false or -1 instead of throwing, so callers can use the result directly. The log hooks accept
 * messages and discard them.
 */
package com.ralronia.aegis.core.device;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaDrm;
import android.os.Build;
import android.os.SystemClock;
import android.view.Display;
import android.view.WindowManager;

import androidx.media3.common.C;

import org.json.JSONObject;

public abstract class DeviceInfo {

    /**
     * Read once at class load; null becomes NULLSTR and an empty value becomes EMPTYSTR, so these
     * fields are never null or empty.
     */
    public static final String manufacturer = valueOrPlaceholder(Build.MANUFACTURER);
    public static final String brand = valueOrPlaceholder(Build.BRAND);
    public static final String model = valueOrPlaceholder(Build.MODEL);
    public static final String device = valueOrPlaceholder(Build.DEVICE);
    public static final String product = valueOrPlaceholder(Build.PRODUCT);

    // No-op log hooks
    public static void logDebug(String tag, String message) {}

    public static void logInfo(String tag, String message) {}

    public static void logError(String tag, String message) {}

    public static void logWarning(String tag, String message) {}

    static String getLibraryName() {
        return "streamguard";
    }

    /**
     * Returns the first entry in SUPPORTED_ABIS; if the array has no entry at this index, the
     * exception is caught and truncate reports NULLSTR.
     */
    public static String getPrimaryAbi() {
        String abi = null;
        try {
            abi = Build.SUPPORTED_ABIS[0];
        } catch (Exception e) {
            // no ABI at this index
        }
        // Caps the result at 20 characters; arm64-v8a, for example, has 9 and passes through
        // unchanged.
        return truncate(abi, 20);
    }

    public static String getSecondaryAbi() {
        String abi = null;
        try {
            // On a device listing a single ABI, index 1 throws ArrayIndexOutOfBoundsException,
            // which leaves abi null and yields NULLSTR.
            abi = Build.SUPPORTED_ABIS[1];
        } catch (Exception e) {
            // no ABI at this index
        }
        return truncate(abi, 20);
    }

    /**
     * Returns an object of the form {screen:{height,width}} in pixels, or an empty object if any
     * step throws.
     */
    static JSONObject getScreenInfo(Context context) {
        JSONObject screenInfo = new JSONObject();
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point screenSize = new Point();
            // getRealSize reports the full display size without subtracting system decorations.
            display.getRealSize(screenSize);
            JSONObject screenJson = new JSONObject().put("height", screenSize.y).put("width", screenSize.x);
            screenInfo.put("screen", screenJson);
        } catch (Exception ignored) {
        }
        return screenInfo;
    }

    public static boolean isDebuggable(Context context) {
        if (context == null) {
            return false;
        }
        // Tests the FLAG_DEBUGGABLE bit in the app's own ApplicationInfo flags; a null context
        // gives false.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isNotDebuggable(Context context) {
        // A null context yields false here as well as in isDebuggable.
        if (context == null) {
            return false;
        }
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    public static String getInstallerName(Context context) {
        try {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            // A null installer package becomes NULLSTR and an empty one EMPTYSTR; any exception,
            // including a null context, gives NA instead.
            return valueOrPlaceholder(packageManager.getInstallerPackageName(packageName));
        } catch (Exception ignored) {
            return "NA";
        }
    }

    private static boolean isTelevision(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Only the television UI mode type maps to television; any other mode type counts as mobile.
     */
    public static String getDeviceType(Context context) {
        return isTelevision(context) ? "television" : "mobile";
    }

    /**
     * Keeps null and empty distinct: null gives NULLSTR, an empty string EMPTYSTR, and anything
     * else is returned as is.
     */
    private static String valueOrPlaceholder(String value) {
        if (value == null) {
            return "NULLSTR";
        }
        if (value.isEmpty()) {
            return "EMPTYSTR";
        }
        return value;
    }

    /**
     * Checks null before len, so a null value reports NULLSTR even when len is invalid; otherwise
     * it keeps at most len leading characters, so a 25-character value with len 20 keeps its first
     * 20.
     */
    private static String truncate(String value, int len) {
        if (value == null) {
            return "NULLSTR";
        }
        if (len <= 0) {
            return "INVALIDINDEX";
        }
        return value.substring(0, Math.min(value.length(), len));
    }

    /**
     * Wall-clock now minus time since boot gives the boot instant: 10,000,000 ms now and 4,000,000
     * ms elapsed yield 6,000 seconds. Integer division drops the sub-second part, and a change to
     * the wall clock shifts the result.
     */
    public static long getBootTimeSeconds() {
        return (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000;
    }

    public static long getWidevineOfflineKeySetCount(boolean shouldUseLevel3) {
        // Stays -1 when MediaDrm cannot be created, the property cannot be set, or the API level
        // is below 29, where the offline key-set query is skipped.
        long count = -1;
        try {
            MediaDrm mediaDrm = new MediaDrm(C.WIDEVINE_UUID);
            if (shouldUseLevel3) {
                // Setting the L3 security level before the query makes the count come from that
                // level instead of the device default.
                mediaDrm.setPropertyString("securityLevel", "L3");
            }
            if (Build.VERSION.SDK_INT >= 29) {
                count = mediaDrm.getOfflineLicenseKeySetIds().size();
            }
        } catch (Exception ignored) {
        }
        return count;
    }

}
