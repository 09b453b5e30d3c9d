/*
 * Receives the outcome of a license request and copies fields from the JSON response into the
 * owning LicenseSession, whose getters expose them to the downloader. Only success is handled;
 * failure callbacks are ignored here.
 */
package com.ralronia.aegis.core.database;

import android.util.Log;

import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.core.playback.DrmLicenseCallback;

import org.json.JSONException;
import org.json.JSONObject;

class LicenseCallback implements DrmLicenseCallback.LicenseListener {

    final LicenseSession session;

    LicenseCallback(LicenseSession session) {
        this.session = session;
    }

    @Override
    public void onLicenseSuccess(boolean successful, String ralroniaResponse, String playbackInfo, String drmResponse, long drmLicenseKeySetId, String sessionId, boolean isPlaybackSession) {
        try {
            // Malformed JSON is logged and rethrown unchecked. In that case sessionId is never
            // assigned.
            JSONObject versionJson = new JSONObject(drmResponse);
            if (versionJson.has("annotationCode")) {
                session.annotationCode = versionJson.getString("annotationCode");
            }
            if (versionJson.has("metaData")) {
                session.metaInfo = VdoUtils.getSecurityLevel(versionJson.getString("metaData"));
                String metaDataBinary = VdoUtils.decodeToBinary(versionJson.getString("metaData"));
                // Only the eleventh character (index 10) of the decoded string is checked. A
                // decoded string shorter than eleven characters yields false.
                session.offlinePermitted = metaDataBinary.startsWith("1", 10);
            }
            session.sessionId = sessionId;
        } catch (JSONException e) {
            VdoUtils.logError("OfflineLicenseDownloader", Log.getStackTraceString(e));
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void onLicenseFailure(String drmResponse, String playbackInfo, int errorCode, boolean errorRetryable) {}
}
