/*
 * Static helpers that gather build and app facts for reporting. Build fields are sanitized once at
 * class initialisation. The string helpers never return null: null becomes "NULLSTR", an empty
 * build field becomes "EMPTYSTR", and an installer lookup failure becomes "NA".
 */
package com.ralronia.aegis.workers;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;

abstract class DeviceInfo {
    public static final String manufacturer = sanitize(Build.MANUFACTURER);
    public static final String brand = sanitize(Build.BRAND);
    public static final String model = sanitize(Build.MODEL);
    public static final String device = sanitize(Build.DEVICE);
    public static final String product = sanitize(Build.PRODUCT);

    /**
     * On a device that lists no ABI, the index error is caught and primary stays null, which
     * truncate turns into "NULLSTR". The result is cut to at most 20 characters.
     */
    static String primaryAbi() {
        String primary = null;
        try {
            primary = Build.SUPPORTED_ABIS[0];
        } catch (Exception ignored) {}
        return truncate(primary, 20);
    }

    /**
     * Same as primaryAbi for the second entry. A device that lists a single ABI hits the caught
     * index error and yields "NULLSTR".
     */
    static String secondaryAbi() {
        String secondary = null;
        try {
            secondary = Build.SUPPORTED_ABIS[1];
        } catch (Exception ignored) {}
        return truncate(secondary, 20);
    }

    static boolean isDebug(Context context) {
        if(context == null) return false;
        ApplicationInfo appInfo = context.getApplicationInfo();
        // Tests the FLAG_DEBUGGABLE bit in the application flags; any set bit means a debuggable
        // build.
        if( 0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) ) {
            return true;
        }
        return false;
    }

    static boolean isSigned(Context context) {
        if(context == null) return false;
        ApplicationInfo appInfo = context.getApplicationInfo();
        // For a non-null context this is true exactly when the debuggable bit is clear, the
        // inverse of isDebug. A null context makes both return false.
        return 0 == (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    static String getInstallerName(Context context) {
        try {
            String packageName = context.getPackageName();
            // Any exception, such as a null context, yields "NA". A null installer name, returned
            // when the platform knows none, becomes "NULLSTR".
            return sanitize(context.getPackageManager().getInstallerPackageName(packageName));
        } catch (Exception exception) {
            return "NA";
        }
    }

    private static boolean isTelevision(Context context) {
        // Compares the current UI mode type with the television constant. getDeviceType maps the
        // result to "television" or "mobile".
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    static String getDeviceType(Context context) {
        if(isTelevision(context)) return "television";
        else return "mobile";
    }

    private static String sanitize(String str) {
        if(str == null) return "NULLSTR";
        else if(str.isEmpty()) return "EMPTYSTR";
        else return str;
    }

    /**
     * For example, "arm64-v8a" (9 characters) is returned whole, while a 25-character value keeps
     * its first 20. A limit of zero or less returns "INVALIDINDEX".
     */
    private static  String truncate(String str, int limit) {
        if(str == null) return "NULLSTR";
        else if(limit <= 0) return "INVALIDINDEX";
        else return str.substring(0, Math.min(str.length(), limit));
    }
}
