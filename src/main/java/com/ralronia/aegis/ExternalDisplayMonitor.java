/*
 * Tracks displays other than the built-in one and tells the app, through local broadcasts with
 * action ACTION_PLAY_PROTOCOL, when an external screen could show playback. init must run first:
 * it stores the application context used for every broadcast, scans the current displays into a
 * shared JSON array, and registers a listener whose add callback sends the new display's
 * description and whose remove callback rescans. The environment counts as secure when no external
 * display is found or the scan fails, and isSecureEnvironment reports true only when blocking is
 * also enabled.
 */
package com.ralronia.aegis;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.view.Display;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ExternalDisplayMonitor {
    public final static String ACTION_PLAY_PROTOCOL = "action_play_protocol";
    public final static String VDO_EXTERNAL_DISPLAY_EVENTS = "external_display_events";
    public final static String VDO_EXTERNAL_DISPLAY_SCANNER = "display_scanner";


    /**
     * Volatile so that a write made in a listener callback is seen by readers on other threads.
     */
    private static volatile boolean isSecureEnvironment = false;
    private static boolean isExternalDisplayBlockingEnabled = false;

    private static DisplayManager displayManager;
    private static Context appContext;
    private static DisplayManager.DisplayListener displayListener;
    /**
     * Filled during init and refreshed when a display is removed. Later additions are broadcast
     * instead.
     */
    private static final JSONArray jsonArrayExternalDisplayInfo = new JSONArray();


    private ExternalDisplayMonitor() {}

    /**
     * Scans the displays and registers the listener. A later call replaces the listener and the
     * stored displays.
     */
    public static void init(Context context) {
        // Unregistering the previous listener before replacing it keeps repeated init calls from
        // leaving several listeners active.
        if (displayListener != null && displayManager != null) displayManager.unregisterDisplayListener(displayListener);
        appContext = context;
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        detectExistingDisplays();
        registerListener();
    }

    /**
     * Records info of all currently connected external displays at initialization
     */
    private static void detectExistingDisplays() {
        if (displayManager == null) {
            // Without a display manager nothing is scanned and the environment is treated as
            // secure.
            isSecureEnvironment = true;
            return;
        }
        try {
            // Removing from the last index down empties the shared array in place, so the object
            // handed out by getJsonArrayExternalDisplayInfo stays the same; forward removal would
            // shift later entries onto skipped indices.
            for (int i = jsonArrayExternalDisplayInfo.length() - 1; i >= 0; i--) jsonArrayExternalDisplayInfo.remove(i);
            Display[] displays = displayManager.getDisplays();
            if (displays == null || displays.length == 0) {
                isSecureEnvironment = true;
                sendBroadcastOnScreenUpdate();
                return;
            }
            for (Display display : displays) {
                if (display == null || display.getDisplayId() == Display.DEFAULT_DISPLAY) continue;
                jsonArrayExternalDisplayInfo.put(composeDisplayInfo(display));
            }

            // Secure only when no non-default display was recorded: the built-in screen plus one
            // external display leaves one entry and makes this false.
            isSecureEnvironment = jsonArrayExternalDisplayInfo.length() == 0;
            sendBroadcastOnScreenUpdate();
        } catch (Exception e) {
            // Any failure during the scan, such as a JSON error, counts as secure and keeps
            // whatever entries were already added.
            isSecureEnvironment = true;
        }
    }

    /**
     * Registers display event listener
     */
    private static void registerListener() {
        displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                Display secondaryDisplay = displayManager.getDisplay(displayId);
                // Events for the built-in display, or for an id that no longer resolves, are
                // ignored.
                if (secondaryDisplay == null || secondaryDisplay.getDisplayId() == Display.DEFAULT_DISPLAY)
                    return;
                // Cleared here; the removal callback rescans the displays and re-evaluates it.
                isSecureEnvironment = false;
                Intent intent = new Intent(ACTION_PLAY_PROTOCOL);
                intent.putExtra(VDO_EXTERNAL_DISPLAY_EVENTS, composeDisplayInfo(secondaryDisplay).toString());
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                sendBroadcastOnScreenUpdate();
            }

            @Override
            public void onDisplayRemoved(int displayId) {
                Display secondaryDisplay = displayManager.getDisplay(displayId);
                if(secondaryDisplay != null)
                secondaryDisplay.getDisplayId();
                detectExistingDisplays();
            }

            @Override
            public void onDisplayChanged(int displayId) { }
        };

        // A null handler delivers the callbacks on the looper of the thread that called init.
        displayManager.registerDisplayListener(displayListener, null);
    }

    /**
     * Broadcasts the scanner state when blocking is enabled and the environment is not secure
     */
    private static void sendBroadcastOnScreenUpdate() {
        // Nothing is sent unless blocking is on and an external display is present, so the scanner
        // extra, when sent, always carries false.
        if(!isExternalDisplayBlockingEnabled || isSecureEnvironment) {
            return;
        }
        Intent intent = new Intent(ACTION_PLAY_PROTOCOL);
        intent.putExtra(VDO_EXTERNAL_DISPLAY_SCANNER, isSecureEnvironment);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * Returns whether the environment is secure and external display blocking is enabled
     */
    public static boolean isSecureEnvironment() {
        if (isSecureEnvironment && isExternalDisplayBlockingEnabled) return true;
        return false;
    }

    public static void setExternalDisplayBlockingEnabled(boolean externalDisplayBlocking) {
        isExternalDisplayBlockingEnabled = externalDisplayBlocking;
        // Turning blocking on while an external display is already recorded sends the scanner
        // broadcast at once.
        sendBroadcastOnScreenUpdate();
    }

    /**
     *  Creates JSON description of the given display
     */
    public static JSONObject composeDisplayInfo(Display display) {
        JSONObject deviceDesc = new JSONObject();
        if (display == null) return deviceDesc;

        try {
            int flags = display.getFlags();

            deviceDesc.put("displayId", display.getDisplayId());
            deviceDesc.put("name", display.getName());
            deviceDesc.put("state", display.getState());
            deviceDesc.put("rotation", display.getRotation());
            // The refresh rate is truncated, so 59.94 Hz is stored as 59.
            deviceDesc.put("refreshRate", (int) display.getRefreshRate());
            deviceDesc.put("isValid", display.isValid());
            deviceDesc.put("flags", flags);
            deviceDesc.put("isSecure", (flags & Display.FLAG_SECURE) != 0);
            deviceDesc.put("isPresentation", (flags & Display.FLAG_PRESENTATION) != 0);
            deviceDesc.put("isPrivate", (flags & Display.FLAG_PRIVATE) != 0);

            Display.Mode mode = display.getMode();
            // A display without a mode keeps every field except width and height; a JSONException
            // likewise returns whatever was put before it.
            if (mode == null) return deviceDesc;
            deviceDesc.put("width", mode.getPhysicalWidth());
            deviceDesc.put("height", mode.getPhysicalHeight());

        } catch (JSONException e) {}
        return deviceDesc;
    }

    /**
     * Returns the live shared array, not a copy, so its contents change whenever the displays are
     * rescanned.
     */
    public static JSONArray getJsonArrayExternalDisplayInfo(){
        return jsonArrayExternalDisplayInfo;
    }
}
