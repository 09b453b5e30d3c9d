/*
 * Static helpers that build sessions and the values fed into them. The create methods assemble the
 * embed parameters (playback info, OTP or JWT token, source type and theme) and pass them,
 * together with app id, app version and viewer, to PlaybackSession or DownloadSessionHandler. The
 * viewer id is a persisted 32-character hex UUID that is regenerated whenever the stored value is
 * missing or has the wrong length. Session ids and the SDK session id come from ClientIdentity.
 */
package com.ralronia.aegis.core.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.LocaleList;
import android.util.Log;

import com.ralronia.aegis.core.media.AegisPrefs;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.offline.DownloadRequest;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SessionFactory {

    /**
     * Receives the session id from an async PUT, or null on failure.
     */
    interface SessionCallback {
        void onResult(String sessionId);
    }

    public static Session2 createSession(Context context, String mediaId, String playbackInfo, String otpOrToken, boolean isAdaptive, String viewer, String theme, boolean streaming, String sessionId) throws Session2.SessionException {
        return new PlaybackSession(context, buildPlaybackParams(playbackInfo, otpOrToken, isAdaptive, theme), mediaId, DeviceInfo.getScreenInfo(context), getAppId(context), getAppVersion(context), viewer, streaming, sessionId);
    }

    public static Session2 createDownloadSession(Context context, String mediaId, String playbackInfo, String otpOrToken, String viewer, DownloadRequest downloadRequest, String localStorageFolder, String theme, boolean streaming) throws Session2.SessionException {
        // Download sessions always use the offline source type and pass null screen info.
        return new DownloadSessionHandler(context, buildPlaybackParams(playbackInfo, otpOrToken, false, theme), mediaId, null, getAppId(context), getAppVersion(context), viewer, downloadRequest, localStorageFolder, streaming);
    }

    public static String getViewerId(Context context) {
        if (context == null) {
            throw new NullPointerException("Context cannot be null");
        }
        AegisPrefs aegisPrefs = AegisPrefs.getInstance(context);
        String viewer = aegisPrefs.getValue("clipstat_viewer");
        // Only the length is checked: any stored 32-character value is kept, and anything else is
        // replaced and saved.
        if (viewer == null || viewer.length() != 32) {
            viewer = generateUuid();
            aegisPrefs.setValue("clipstat_viewer", viewer);
        }
        return viewer;
    }

    private static JSONObject buildPlaybackParams(String playbackInfo, String otpOrToken, boolean isAdaptive, String theme) {
        JSONObject params = new JSONObject();
        // isAdaptive true gives sourceType streaming and false gives offline; a null token adds no
        // auth fields.
        String sourceType = isAdaptive? "streaming" : "offline";
        try {
            params.put("playbackInfo", playbackInfo);
            if (otpOrToken != null) {
                // JWT-shaped values go under token and anything else under otp, with authType
                // recording which one was used.
                if (VdoUtils.isJwtToken(otpOrToken)) {
                    params.put("token", otpOrToken);
                    params.put("authType", "token");
                } else {
                    params.put("otp", otpOrToken);
                    params.put("authType", "otp");
                }
            }
            params.put("sourceType", sourceType);
            params.put("theme", theme);
        } catch (JSONException e) {
            // On a JSON error the params built so far are still returned.
            DeviceInfo.logDebug("CSEI", Log.getStackTraceString(e));
        }
        return params;
    }

    public static String getAppId(Context context) {
        if (context == null) {
            return "android:NA";
        }
        // Yields android:<package name>, or android:NA when the context or name is null.
        String appId = context.getPackageName();
        return "android:" + (appId==null? "NA": appId);
    }

    public static String getAppVersion(Context context) {
        if (context == null) {
            return "";
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(SessionFactory.class.getName(), Log.getStackTraceString(e));
        }
        // Empty string when the context is null or the package is not found.
        return packageInfo == null ? "" : packageInfo.versionName;
    }

    private static String generateUuid() {
        // Removing the dashes turns 36 characters into 32, matching the viewer-id length check.
        return UUID.randomUUID().toString().replace("-","");
    }

    public static String getSdkSessionId() {
        return ClientIdentity.getInstance().getShortUuid();
    }

    public static String getSessionId() {
        return ClientIdentity.getInstance().getRandomId();
    }

    public static JSONObject getLanguages() {
        // Reads system locales rather than app resources; LocaleList requires API 24.
        LocaleList localeList = Resources.getSystem().getConfiguration().getLocales();
        JSONArray langs = new JSONArray();
        for (int i=0; i<localeList.size(); i++) {
            langs.put(localeList.get(i).toLanguageTag());
        }
        JSONObject languages = new JSONObject();
        try {
            // preferred is the first locale, set only when the list is non-empty, while known
            // lists every locale in order; a JSON error keeps whatever was already added.
            if (!localeList.isEmpty()) {
                languages.put("preferred", localeList.get(0).toLanguageTag());
            }
            languages.put("known", langs);
        } catch (JSONException e) {
            // ignore any error
        }
        return languages;
    }
}
