/*
 * Builds and caches a Widevine DefaultDrmSessionManager for each media item's DRM configuration,
 * and reuses it while the configuration stays equal. createDrmSessionManager reads playback and
 * license options from the configuration's license request headers, which serve as an option
 * carrier. It also resolves the security level of any stored offline key set and wraps an
 * HttpMediaDrmCallback in a DrmLicenseCallback. License outcomes return through eventListener,
 * which stores annotations, reports session events, and sends metadata and errors as local
 * broadcasts. The analytics id is computed once per provider and passed to every license callback
 * as a Token.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import com.ralronia.aegis.analytics.internal.AppAnalytics;
import com.ralronia.aegis.core.config.PlayerUtils.SecurityLevel;
import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.device.PlaybackSessionManager;
import com.ralronia.aegis.core.device.Session2;
import com.ralronia.aegis.core.integrity.IntegrityConfig;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.core.session.Token;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VdoDrmSessionManagerProvider implements DrmSessionManagerProvider {
    private static final String TAG = "VdoDrmSessionManagerProvider";

    private final Context context;
    /**
     * Guards drmConfig and sessionManager, so concurrent get calls build at most one manager per
     * configuration change.
     */
    private final Object lock;

    /**
     * The configuration the cached sessionManager was built for, compared by equality in get.
     */
    private MediaItem.DrmConfiguration drmConfig;

    private DrmSessionManager sessionManager;

    private String analyticsId;

    /**
     * Receives license results from DrmLicenseCallback and passes them on as local broadcasts
     * and session events. Renewals skip the one-time steps: storing the annotation, tags, the
     * annotation broadcast, and the time and local events.
     */
    private final DrmLicenseCallback.LicenseListener eventListener = new DrmLicenseCallback.LicenseListener() {
        @Override
        public void onLicenseSuccess(boolean new_active_session, String sessionId,
                                     String playerId, String response,
                                     long server_timestamp, String local_event_code,
                                     boolean isRenewal) {
            // The playback session is looked up by the license session id, and new_active_session
            // is passed on to the session manager.
            Session2 session = getLicenseSession(sessionId, new_active_session);
            String annotationCode = null;
            try {
                // A response that is not JSON, or that lacks annotationCode, leaves the code null;
                // the error is logged and the remaining steps still run.
                annotationCode = getAnnotationCode(response);
            } catch (Exception e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
            if (!isRenewal)
                DbAdapter.getInstance(context).updateAnnotations(sessionId, annotationCode);

            // package response data - metadata & tags
            try {
                // Parsed separately from getAnnotationCode, so a failure here skips only the tags
                // and the metadata broadcast, not the later broadcasts and events.
                JSONObject json = new JSONObject(response);
                if (json.has("tags") && !isRenewal)
                    EventReporter.reportTags(session, json.getString("tags"));
                // The metadata broadcast is also sent on renewals, carrying the renewal flag so
                // receivers can tell the two cases apart.
                if (json.has("metaData")) {
                    String metaData = json.getString("metaData");
                    Intent licenseIntent = new Intent("action_license_play_protocol");
                    licenseIntent.putExtra("enf_blocked",
                            VdoUtils.hasFlagBit(metaData));
                    licenseIntent.putExtra("sec_level",
                            VdoUtils.getSecurityLevel(metaData));
                    licenseIntent.putExtra("vdo_license_was_renewal_request", isRenewal);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(licenseIntent);
                }
            } catch (Exception e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
            // Needs a non-empty player view id to address the broadcast; a null annotation is sent
            // as an empty string.
            if (!isRenewal && playerId != null && !playerId.isEmpty()) {
                Intent intent = new Intent("vdo_player_annotation_filter");
                intent.putExtra("vdo_player_view_id", playerId);
                intent.putExtra("vdo_player_annotation",
                        annotationCode != null ? annotationCode : "");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            if (!isRenewal) {
                EventReporter.reportTime(session, server_timestamp);
            }
            if (!isRenewal && local_event_code != null && !local_event_code.isEmpty()) {
                EventReporter.reportLocal(session, local_event_code);
            }
        }

        @Override
        public void onLicenseFailure(String sessionId, String errorMsg, int errorCode,
                                     boolean isRenewal) {
            // Failures are broadcast for both first requests and renewals, carrying the message,
            // the numeric code and the renewal flag.
            Intent licenseIntent = new Intent("action_license_error_response");
            licenseIntent.putExtra("vdo_license_error_msg", errorMsg);
            licenseIntent.putExtra("vdo_license_error_code", errorCode);
            licenseIntent.putExtra("vdo_license_was_renewal_request", isRenewal);
            LocalBroadcastManager.getInstance(context).sendBroadcast(licenseIntent);
        }
    };

    /**
     * Only a DrmSessionException moves the probe to the next level, and failing at both levels
     * yields NOT_SET. The probe makes license calls on the caller's thread, which in get means
     * while holding the lock.
     */
    private SecurityLevel resolveSecurityLevel(byte[] keySetId) {
        DefaultHttpDataSource.Factory upstreamFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("VdoDrmSessionManagerProvider");
        // try L1 first, then fall back to L3
        try {
            VdoUtils.getOfflineLicenseRemaining(upstreamFactory, keySetId, SecurityLevel.L1);
            return SecurityLevel.L1;
        } catch (DrmSession.DrmSessionException e) {
            try {
                VdoUtils.getOfflineLicenseRemaining(upstreamFactory, keySetId, SecurityLevel.L3);
                return SecurityLevel.L3;
            } catch (DrmSession.DrmSessionException ex) { // failure at SecurityLevel.L3
                return SecurityLevel.NOT_SET;
            }
        }
    }

    private DrmSessionManager createDrmSessionManager(MediaItem.DrmConfiguration drmConfiguration) {
        // A missing header key gives null, except for enforceHardwareAttestation and
        // l3EnforcementValue, which default to "false".
        String packageName = (String) drmConfiguration
                .licenseRequestHeaders.getOrDefault("packageName", null);
        String expiryStr = (String) drmConfiguration
                .licenseRequestHeaders.getOrDefault("failOnKeyRequestWithExpiry", null);
        String otpWithMetaStr = (String) drmConfiguration
                .licenseRequestHeaders.getOrDefault("wrapped", null);
        String otp = (String) drmConfiguration
                .licenseRequestHeaders.getOrDefault("otp", null);
        String playbackInfo = (String) drmConfiguration
                .licenseRequestHeaders.getOrDefault("playbackInfo", null);
        String videoId = (String) drmConfiguration.licenseRequestHeaders.getOrDefault("videoId", null);
        String languageCode = (String) drmConfiguration.licenseRequestHeaders.getOrDefault("languageCode", null);
        String licenseUrl = null;
        if (drmConfiguration.licenseUri != null) {
            licenseUrl = drmConfiguration.licenseUri.toString();
        }
        String cloudProjectNumber = (String) drmConfiguration.licenseRequestHeaders.getOrDefault("integrityCloudId", null);
        String enforceHwStr = (String) drmConfiguration.licenseRequestHeaders.getOrDefault("enforceHardwareAttestation", "false");
        String serviceAccountCredential = (String) drmConfiguration.licenseRequestHeaders.getOrDefault("appGalleryAppId", null);
        String urlArrayJson = (String) drmConfiguration.licenseRequestHeaders.getOrDefault("fallbackLicenseServerArray", null);
        String href = (String) drmConfiguration.licenseRequestHeaders.getOrDefault("href", null);
        String userAgent = (String) drmConfiguration.licenseRequestHeaders.getOrDefault("userAgent", null);
        String offlinePlaybackStr = (String) drmConfiguration.licenseRequestHeaders.getOrDefault("offlinePlayback", null);
        String playerId = (String) drmConfiguration.licenseRequestHeaders.getOrDefault("playerViewId", null);
        String l3OnlyStr = (String) drmConfiguration.licenseRequestHeaders.getOrDefault("l3EnforcementValue", "false");
        // Only the exact string "true" enables L3 enforcement; "TRUE" or "1" leave it off.
        int l3Only = (l3OnlyStr != null && l3OnlyStr.equals("true")) ? 1 : 0;
        boolean enforceHwAttestation = enforceHwStr != null && enforceHwStr.equals("true");
        IntegrityConfig integrityConfig = new IntegrityConfig(context, otp, cloudProjectNumber,
                serviceAccountCredential, enforceHwAttestation);
        // These flags are set only when the header value matches the expected token, e.g.
        // offlinePlayback must be "offlinePlayback"; a value of "true" leaves offline playback
        // off.
        boolean otpWithMeta = otpWithMetaStr != null && otpWithMetaStr.equals("wrapped");
        boolean enableOfflinePlayback = offlinePlaybackStr != null
                && offlinePlaybackStr.equals("offlinePlayback");
        boolean failOnKeyRequestWithExpiry = (expiryStr != null && expiryStr.equals("failOnKeyRequestWithExpiry"));
        byte[] keySetId = drmConfiguration.getKeySetId();
        // Streaming items have no key set id and skip the probe; items with a stored offline
        // license get their level resolved first.
        final SecurityLevel securityLevel = keySetId != null
                ? resolveSecurityLevel(keySetId)
                : SecurityLevel.NOT_SET;
        // A custom DRM provider is used when L3 is enforced or the stored keys resolved at L3. For
        // example, enforced L3 with keys that resolved at L1 still takes the custom provider, but
        // isL3 is false there, so no L3 property is set.
        boolean overridePlugin = (l3Only == 1) || (securityLevel == SecurityLevel.L3);
        ArrayList<String> urls = new ArrayList<>();
        if (urlArrayJson != null) {
            try {
                // If the fallback server list fails to parse, the error is logged and the list
                // stays empty.
                urls = VdoUtils.parseStringList(urlArrayJson);
            } catch (JSONException e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
        }

        // The user agent comes from the userAgent header and is null when that header is absent.
        DefaultHttpDataSource.Factory upstreamFactory =
                new DefaultHttpDataSource.Factory().setUserAgent(userAgent);

        // The true flag makes the callback use licenseUrl even when a key request carries its own
        // URL.
        HttpMediaDrmCallback defaultCallback = new HttpMediaDrmCallback(licenseUrl,
                true, upstreamFactory);
        DrmLicenseCallback licenseCallback = new DrmLicenseCallback(context, packageName,
                failOnKeyRequestWithExpiry, otpWithMeta, otp, playbackInfo, videoId,
                integrityConfig, licenseUrl, urls, defaultCallback, eventListener, href, playerId,
                new Token(analyticsId), languageCode);
        // The header is set on defaultCallback after DrmLicenseCallback takes it, and applies to
        // every key request defaultCallback sends afterwards.
        defaultCallback.setKeyRequestProperty("vdo-sdk", "Aegis/1.29.10");
        DefaultDrmSessionManager.Builder builder = new DefaultDrmSessionManager.Builder();
        ExoMediaDrm.Provider providerForUuid = overridePlugin ?
                uuid -> {
                    try {
                        // force L3 unless the stored license resolved at L1
                        boolean isL3 = (securityLevel != SecurityLevel.L1);
                        FrameworkMediaDrm mediaDrm = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
                        if (isL3) {
                            mediaDrm.setPropertyString("securityLevel", "L3");
                        }
                        return mediaDrm;
                    } catch (UnsupportedDrmException e) {
                        return new DummyExoMediaDrm();
                    }
                } :
                FrameworkMediaDrm.DEFAULT_PROVIDER;

        builder.setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, providerForUuid);
        // The license retry policy is installed only for online playback; offline playback keeps
        // the builder's default policy.
        if (!enableOfflinePlayback) {
            builder.setLoadErrorHandlingPolicy(new DrmLicenseCallback.RetryPolicy());
        }
        // DrmLicenseCallback is the media DRM callback, so every key request passes through it and
        // reports to eventListener.
        DefaultDrmSessionManager result = builder.build(licenseCallback);
        // With a stored key set id, the manager starts in playback mode and uses those offline
        // keys instead of acquiring new ones.
        if (drmConfiguration.getKeySetId() != null) {
            result.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, drmConfiguration.getKeySetId());
        }
        return result;
    }

    /**
     * Throws JSONException for a non-JSON response and returns null when annotationCode is absent.
     */
    private String getAnnotationCode(String response) throws JSONException {
        String annotationCode = null;
        JSONObject json = new JSONObject(response);
        if (json.has("annotationCode")) {
            annotationCode = json.getString("annotationCode");
        }
        return annotationCode;
    }

    @Override
    public DrmSessionManager get(MediaItem mediaItem) {
        // An item without local configuration fails here before any DRM work is done.
        Assertions.checkNotNull(mediaItem.localConfiguration);

        MediaItem.DrmConfiguration drmConfiguration =
                mediaItem.localConfiguration.drmConfiguration;
        // Items without DRM get the shared DRM_UNSUPPORTED manager and are never cached.
        if (drmConfiguration == null) {
            return DrmSessionManager.DRM_UNSUPPORTED;
        }

        synchronized (lock) {
            // Util.areEqual treats a null cached config as different, so the first DRM item always
            // builds a manager; later items with an equal config reuse it.
            if (!Util.areEqual(drmConfiguration, drmConfig)) {
                drmConfig = drmConfiguration;
                sessionManager = createDrmSessionManager(drmConfiguration);
            }
            return Assertions.checkNotNull(sessionManager);
        }
    }

    public VdoDrmSessionManagerProvider(Context context) {
        this.context = context;
        lock = new Object();
        if (analyticsId == null) {
            // The encoded analytics flags are computed once here and reused for every license
            // callback this provider creates.
            AppAnalytics analytics = new AppAnalytics();
            analyticsId = analytics.getEncodedFlags(context);
        }
    }

    /** Gets the playback session for this license request. */
    private Session2 getLicenseSession(String start, boolean new_active_session) {
        // get session from Session Manager.
        return PlaybackSessionManager.getInstance().getSession(start, new_active_session);
    }
}
