package com.ralronia.aegis.core.adb;

import android.content.Context;
import android.provider.Settings;

/**
 * Reads whether USB debugging (ADB) is switched on in the device's settings.
 */
public final class AdbChecker {
    private AdbChecker() {
    }

    public static boolean isAdbEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0;
    }
}
