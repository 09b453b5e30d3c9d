/*
 * Builds a Widevine offline license helper wired to a DrmLicenseCallback, and holds the values
 * that callback writes back when a license response arrives. The constructor first resolves otp
 * and playbackInfo from an optional token payload and trims the license URL, then assembles a
 * DefaultDrmSessionManager around the callback. downloadLicense, getLicenseDurationRemaining,
 * releaseLicense and release all delegate to that one helper. The annotation, meta, session and
 * offline fields keep their defaults until LicenseCallback fills them, so read them only after
 * downloadLicense.
 */
package com.ralronia.aegis.core.database;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import com.ralronia.aegis.analytics.internal.AppAnalytics;
import com.ralronia.aegis.core.config.FallbackDataSource.FallbackDataSourceFactory;
import com.ralronia.aegis.core.integrity.IntegrityConfig;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.core.playback.DrmLicenseCallback;
import com.ralronia.aegis.core.playback.DrmLicenseCallback.RetryPolicy;
import com.ralronia.aegis.core.session.Token;
import com.ralronia.aegis.player.VdoInitParams;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseSession {

    /**
     * Assigned only if the whole session-manager setup in the constructor succeeds.
     */
    private OfflineLicenseHelper helper;
    /**
     * Package-private so LicenseCallback can write it directly.
     */
    String annotationCode;
    String metaInfo;
    /**
     * Stays false unless a response carries metaData with the expected flag character.
     */
    boolean offlinePermitted = false;
    String sessionId;

    public LicenseSession(Context context, FallbackDataSourceFactory dataSourceFactory,
               String licenseUrl, ArrayList selectedTracks, String tokenPayload, IntegrityConfig ip,
               boolean useL3Security, String userAgent) throws JSONException {

        String otp = null;
        String playbackInfo = null;
        // A non-null token payload switches on token-session mode, which also changes the license
        // URL that is used.
        boolean tokenSessionEnabled = tokenPayload != null;

        if (tokenSessionEnabled) {
            try {
                // Cuts the URL at the first "/wv", for example ".../v1/wv/x" becomes ".../v1". A
                // null URL throws here and is rewrapped below.
                licenseUrl = trimWidevinePath(licenseUrl);
            } catch (Exception e) {
                throw new IllegalArgumentException(e.getMessage());
            }
            JSONObject tokenJson = new JSONObject(tokenPayload);
            String token = tokenJson.getString("token");
            // JWT tokens are resolved together with the payload's videoId. Any other token is
            // treated as an OTP paired with the payload's playbackInfo. If either factory returns
            // null, otp and playbackInfo stay null.
            if (VdoUtils.isJwtToken(token)) {
                VdoInitParams params = VdoInitParams.createParamsWithToken(
                        tokenJson.getString("token"), tokenJson.getString("videoId"));
                if (params != null) {
                    otp = params.otp;
                    playbackInfo = params.playbackInfo;
                }
            } else {
                VdoInitParams params = VdoInitParams.createParamsWithOtp(tokenJson.getString("token"),
                        tokenJson.getString("playbackInfo"));
                if (params != null) {
                    otp = params.otp;
                    playbackInfo = params.playbackInfo;
                }
            }
        }

        String vdoApp = VdoUtils.getAppPackageName(context);

        AppAnalytics tokenAnalytics = new AppAnalytics();
        String analytics = tokenAnalytics.getEncodedFlags(context);

        try {
            DefaultDrmSessionManager.Builder dsmBuilder = new DefaultDrmSessionManager.Builder();

            // The HTTP callback targets the same, possibly trimmed, license URL.
            // LicenseCallback(this) is how response fields flow back into this object.
            DrmLicenseCallback licenseCallback = new DrmLicenseCallback(context, vdoApp, false,
                    tokenSessionEnabled, otp, playbackInfo, null, ip, licenseUrl, selectedTracks,
                    new HttpMediaDrmCallback(licenseUrl, false, dataSourceFactory),
                    new LicenseCallback(this), new Token(analytics), userAgent);

            // forces Widevine L3 when requested
            ExoMediaDrm.Provider exoMediaDrmProvider = !useL3Security ? FrameworkMediaDrm.DEFAULT_PROVIDER :
                    uuid -> {
                        try {
                            // The requested uuid is ignored, and Widevine is always created with
                            // its security level set to L3.
                            FrameworkMediaDrm mediaDrm = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
                            mediaDrm.setPropertyString("securityLevel", "L3");
                            return mediaDrm;
                        } catch (UnsupportedDrmException e) {
                            // If Widevine is unsupported on the device, this media3 placeholder
                            // provides no DRM instead of failing here.
                            return new DummyExoMediaDrm();
                        }
                    };
            dsmBuilder.setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, exoMediaDrmProvider)
                    .setLoadErrorHandlingPolicy(new RetryPolicy())
                    .setKeyRequestParameters(null);
            DefaultDrmSessionManager drmSessionManager = dsmBuilder.build(licenseCallback);
            helper = new OfflineLicenseHelper(drmSessionManager, new DrmSessionEventListener.EventDispatcher());
        } catch (Exception e) {
            // Setup failures are only logged, not rethrown, so the constructor still returns with
            // helper unset.
            Log.e(LicenseSession.class.getName(), Log.getStackTraceString(e));
        }
    }

    /**
     * Returns the input unchanged when "/wv" is absent. Otherwise it keeps only the text before
     * its first occurrence.
     */
    private static String trimWidevinePath(String licenseUrl) {
        int index = licenseUrl.indexOf("/wv");
        return index < 0 ? licenseUrl : licenseUrl.substring(0, index);
    }

    public byte[] downloadLicense(Format format) throws DrmSession.DrmSessionException {
        return helper.downloadLicense(format);
    }

    public String getAnnotationCode() {
        return annotationCode;
    }

    public String getMetaInfo() {
        return metaInfo;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isOfflinePermitted() {
        return offlinePermitted;
    }

    /**
     * The pair holds license seconds remaining first and playback seconds remaining second, read
     * from the given key set id.
     */
    public Pair<Long, Long> getLicenseDurationRemaining(byte[] offlineLicenseKeySetId) throws DrmSession.DrmSessionException {
        return helper.getLicenseDurationRemainingSec(offlineLicenseKeySetId);
    }

    public void releaseLicense(byte[] offlineLicenseKeySetId) throws DrmSession.DrmSessionException {
        helper.releaseLicense(offlineLicenseKeySetId);
    }

    /**
     * Frees the helper's DRM resources, so call it after the other helper-backed calls are done.
     */
    public void release() {
        helper.release();
    }
}
