/*
 * Abstract base for a reporting session. The constructor records the start time, picks a session
 * id, and assembles a JSON payload describing the embed parameters, screen, app, device, SDK,
 * viewer and languages, plus empty beats, events and traces arrays. All recording and finishing
 * behaviour comes from subclasses through the abstract methods, while the few concrete helpers
 * send fixed metric names through addMetric. buildBeat packs one heartbeat's values under short
 * keys.
 */
package com.ralronia.aegis.core.device;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ralronia.aegis.core.config.PlayerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Session2 {
    //data fields
    protected final JSONObject data;
    /**
     * Wall-clock milliseconds at construction, used by getElapsedMs.
     */
    protected final long startTime;
    /**
     * Holds the constructor's isOffline argument as passed.
     */
    protected boolean streaming;
    protected String mediaId;
    /**
     * Public and mutable; hasSessionId reports whether it is non-null.
     */
    public String sessionId;
    protected String tech;

    Session2(Context context, JSONObject params, String mediaId, JSONObject screenInfo, String appId, String version, String viewer, boolean isOffline, String sdkSessionId) throws SessionException {
        this.mediaId = mediaId;
        this.streaming = isOffline;
        startTime = System.currentTimeMillis();

        // Without a supplied id, a fresh random id is generated on ClientIdentity and then read
        // back as this session's id; otherwise the given id is used as is.
        if(sdkSessionId == null) {
            ClientIdentity.getInstance().generateRandomId();
            sessionId = SessionFactory.getSessionId();
        }else {
            sessionId = sdkSessionId;
        }

        data = new JSONObject();
        try {
            data.put("sessionInitTime", startTime);
            data.put("embedInfo", params);
            // buildPlaybackParams with a null playbackInfo leaves no such key, because org.json
            // put with null removes the mapping, so the media id is added here instead.
            if (!params.has("playbackInfo"))
                data.put("media", new JSONObject().put("id", mediaId));
            data.put("dimensions", screenInfo);
            data.put("refUrl", appId);
            data.put("refVersion", version);
            data.put("platform", DeviceInfo.getLibraryName());
            data.put("tech", tech);
            data.put("viewer", viewer);
            data.put("device", buildDeviceInfo(context));
            data.put("sdk", buildSdkInfo());
            data.put("sdkSessionId", SessionFactory.getSdkSessionId());
            data.put("languages", SessionFactory.getLanguages());
            data.put("session", sessionId);

            // Toolkit info is optional and omitted when absent.
            JSONObject toolkitInfo = PlayerUtils.INSTANCE.getFrameworkInfoJson();
            if (toolkitInfo != null) {
                data.put("toolkit", toolkitInfo);
            }

            data.put("beats", new JSONArray());
            data.put("events", new JSONArray());
            data.put("traces", new JSONArray());
        } catch (JSONException e) {
            DeviceInfo.logDebug("CSH", Log.getStackTraceString(e));
            // Any JSON failure aborts construction, so callers never receive a session with a
            // half-built payload.
            throw new SessionException("err", e);
        }
    }

    /**
     * Wraps the device fields under an android key; a put failure propagates to the constructor's
     * catch.
     */
    private static JSONObject buildDeviceInfo(Context context) throws JSONException {
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put("apiLevel", Build.VERSION.SDK_INT);
        deviceInfo.put("sdkVersion", "1.29.10");
        deviceInfo.put("dev", DeviceInfo.device);
        deviceInfo.put("man", DeviceInfo.manufacturer);
        deviceInfo.put("model", DeviceInfo.model);
        deviceInfo.put("brand", DeviceInfo.brand);
        deviceInfo.put("prod", DeviceInfo.product);
        deviceInfo.put("type", DeviceInfo.getDeviceType(context));
        deviceInfo.put("primaryAbi", DeviceInfo.getPrimaryAbi());
        deviceInfo.put("secondaryAbi", DeviceInfo.getSecondaryAbi());
        deviceInfo.put("isDebug", DeviceInfo.isDebuggable(context));
        deviceInfo.put("isSigned", DeviceInfo.isNotDebuggable(context));
        deviceInfo.put("vendor", DeviceInfo.getInstallerName(context));
        deviceInfo.put("lastBootTime", DeviceInfo.getBootTimeSeconds());
        // Build.TIME is the OS build time in milliseconds.
        deviceInfo.put("lastOSUpdateTime", Build.TIME);
        // The offline key count is read twice, with the flag false and then true for the L3
        // figure.
        deviceInfo.put("offlineKeyCount", DeviceInfo.getWidevineOfflineKeySetCount(false));
        deviceInfo.put("offlineKeyCountL3", DeviceInfo.getWidevineOfflineKeySetCount(true));
        return new JSONObject().put("android", deviceInfo);
    }

    /**
     * Maps each argument to a fixed short key in argument order, for example positionMs to pt and
     * playbackRate to vo; renaming a key changes the reported format.
     */
    public static JSONObject buildBeat(int timestamp, int positionMs, int bufferLevel, int state, int timeSeekedMs, int destinationTimeMs, double playbackRate, boolean backgroundPlayback,
                                       boolean adAlreadyAtPosition, int adDurationMs, int visiblePercentageOnScreen, boolean inAdControlsEnabled, boolean outAdControlsEnabled, boolean isSkippable, String adTagUrl, int totalAds, String vpaidControlMode) throws JSONException {
        JSONObject beatData = new JSONObject();
        beatData
                .put("t", timestamp)
                .put("pt", positionMs)
                .put("bl", bufferLevel)
                .put("st", state)
                .put("tp", timeSeekedMs)
                .put("tc", destinationTimeMs)
                .put("vo", playbackRate)
                .put("ib", backgroundPlayback)
                .put("is", adAlreadyAtPosition)
                .put("bw", adDurationMs)
                .put("fs", visiblePercentageOnScreen)
                .put("isInView", inAdControlsEnabled)
                .put("isWindowInFocus", outAdControlsEnabled)
                .put("isVideoInFocus", isSkippable)
                .put("qp", adTagUrl)
                .put("qb", totalAds)
                .put("cc", vpaidControlMode);
        return beatData;
    }

    /**
     * The version string repeats the sdkVersion written in buildDeviceInfo, so the two must change
     * together.
     */
    private static JSONObject buildSdkInfo() throws JSONException {
        JSONObject sdkInfo = new JSONObject();
        sdkInfo
                .put("name", "android")
                .put("version", "1.29.10")
                .put("versionCode", 147);
        return sdkInfo;
    }

    public abstract void addSessionInfo(JSONObject info);

    public abstract void addBeats(JSONArray beats);

    public abstract void addEvent(JSONObject event);

    public abstract void setPlayerTime(long time);

    public abstract void setPosition(long startPosition);

    public abstract void addTrace(JSONObject manifestFetch);

    public abstract void addTrackInfo(String text, String codecs, int inCritical, String[] source);

    public abstract void setMediaUrl(String containerSource);

    public abstract void addEventParams(String eventName, String[] data);

    public abstract void addEventData(JSONObject drmError, String err, String errorName);

    public abstract void addErrorEvent(Integer errorCode, String curPlayerPosition, String playerError);

    public abstract void setQuality(int roundedCdnIdx);

    public abstract void setViewer(String rawViewerId);

    public abstract void setLicenseInfo(String licenseError);

    public abstract void setOfflineId(String offlineItemId);

    public abstract void setSessionState(String intentSessionId);

    public abstract void setMetaUrl(String videoUrl);

    public abstract void setAppInfo(String buttonDesc);

    public abstract void setCdnHost(String buttonId);

    public abstract void addMetric(String eventName, String mediaId);

    public abstract void finish();

    /**
     * These helpers record under fixed metric names and pass the given string through unchanged.
     */
    public void logExternalDisplay(String displayInfo) {
        addMetric("externalDisplay", displayInfo);
    }

    public void logResumeSource(String source) {
        addMetric("resumeSource", source);
    }

    public void logTrackSupport(String trackInfo) {
        addMetric("trackSupport", trackInfo);
    }

    /**
     * Checked exception used to wrap JSON and send failures during session setup.
     */
    public static class SessionException extends Exception {
        public SessionException(String reason, Throwable cause) {
            super(reason, cause);
        }
    }

    public boolean hasSessionId() {
        return sessionId != null;
    }

    /**
     * The cast to int overflows once about 24.8 days (2^31 ms) have passed since the start.
     */
    public int getElapsedMs() {
        return (int)(System.currentTimeMillis() - startTime);
    }
}
