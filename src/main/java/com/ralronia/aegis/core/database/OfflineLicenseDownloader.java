/*
 * Offers static entry points for fetching and releasing an offline Widevine license for DASH
 * content. buildLicenseParams turns a request's token payload into an IntegrityConfig, which
 * downloadLicense passes to fetchLicense. fetchLicense loads the manifest, reads the DRM format of
 * its first period, downloads the license through a LicenseSession, and packages the key set id
 * with the values the session collected. downloadLicense converts each Exception into an
 * OptionsException that carries an error code and an HTTP code. releaseOfflineLicense builds a
 * fresh session with no integrity parameters and releases a stored key set.
 */
package com.ralronia.aegis.core.database;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import androidx.media3.common.Format;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.dash.DashUtil;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.dash.manifest.Period;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import com.ralronia.aegis.core.config.CronetProvider;
import com.ralronia.aegis.core.config.FallbackDataSource.FallbackDataSourceFactory;
import com.ralronia.aegis.core.integrity.IntegrityConfig;
import com.ralronia.aegis.core.integrity.IntegrityTokenCache;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.core.playback.DrmLicenseCallback.LicenseException;

import java.io.File;

import org.chromium.net.CronetEngine;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class OfflineLicenseDownloader {

    /**
     * The token is used only when the payload has a "token" key, otherwise it stays null.
     * Unparseable payload JSON becomes error 1050.
     */
    public static IntegrityConfig buildLicenseParams(Context context, OfflineRequest request) throws OptionsException {
        String token = null;
        if (request.tokenPayload != null) {
            try {
                JSONObject tokenJson = new JSONObject(request.tokenPayload);
                if (tokenJson.has("token")) {
                    token = tokenJson.getString("token");
                }
            } catch (JSONException e) {
                throw new OptionsException(1050, -1, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
            }
        }
        return new IntegrityConfig(context, token, request.otp, request.playbackInfo, request.persistentLicense);
    }

    public static LicenseInfo downloadLicense(Context context, OfflineRequest request, IntegrityConfig licenseIntParams) throws OptionsException {
        try {
            return fetchLicense(context, request, licenseIntParams);
        } catch (DrmSession.DrmSessionException e) {
            // These are the defaults used when no more specific cause is recognised: 1060, no HTTP
            // code, and the exception's class name and message.
            String errorMsg = e.getClass().getSimpleName() + ": " + e.getMessage();
            int errorCode = 1060;
            int httpCode = -1;
            // Looks through the cause chain, so a LicenseException wrapped several levels deep is
            // still found.
            LicenseException licenseException = findLicenseError(e);
            if (licenseException != null) {
                // Of the codes in 2029..2039, only 2036 and 2039 clear the cached integrity token
                // before the error is reported.
                if (licenseException.errorCode >= 2029 && licenseException.errorCode <= 2039) {
                    // these license errors invalidate the cached integrity token
                    if (licenseException.errorCode == 2036 || licenseException.errorCode == 2039) {
                        IntegrityTokenCache.getInstance(context).clear();
                    }
                }

                // A TLS handshake failure gets 1052 when caused by a certificate problem and 1053
                // otherwise, along with a generic message.
                if (licenseException.getCause() instanceof javax.net.ssl.SSLHandshakeException) {
                    if (licenseException.getCause().getCause() instanceof java.security.cert.CertificateException) {
                        errorCode = 1052;
                    } else {
                        errorCode = 1053;
                    }
                    httpCode = licenseException.httpCode;
                    errorMsg = "Unable to establish a secure connection";
                } else {
                    // Otherwise the license error's own code and HTTP code are used. Its message
                    // is used too, or its class name when the message is null.
                    errorCode = licenseException.errorCode;
                    httpCode = licenseException.httpCode;
                    errorMsg = (licenseException.message != null ? licenseException.message : licenseException.getClass().getSimpleName());
                }
            } else if (e.getCause() instanceof HttpDataSource.HttpDataSourceException) {
                errorCode = 1050;
                if (e.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
                    httpCode = ((HttpDataSource.InvalidResponseCodeException) e.getCause()).responseCode;
                    errorMsg = "License denied: " + httpCode;
                }
            }
            // The cause is the LicenseException when one was found, so callers can inspect it, and
            // the original exception otherwise.
            throw new OptionsException(errorCode, httpCode, errorMsg, licenseException != null ? licenseException : e);
        } catch (UnsupportedDrmException | IllegalStateException e) {
            String errorMsg = e.getClass().getSimpleName() + ": " + e.getMessage();
            throw new OptionsException(1060, -1, errorMsg, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new OptionsException(1050, -1, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        } catch (Exception e) {
            throw new OptionsException(1050, -1, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    private static LicenseSession createLicenseSession(Context context, FallbackDataSourceFactory dataSourceFactory, OfflineRequest request, IntegrityConfig licenseIntParams) throws JSONException {
        // L3 is forced only when a device model is given and VdoUtils.isLicenseValid accepts it.
        boolean useL3Security = request.deviceModel != null && VdoUtils.isLicenseValid(request.deviceModel);
        return new LicenseSession(context, dataSourceFactory, request.licenseUrl, request.selectedTracks, request.tokenPayload, licenseIntParams, useL3Security, request.userAgent);
    }

    /**
     * Exceptions here propagate unwrapped, unlike downloadLicense. The session is built with null
     * integrity parameters.
     */
    public static void releaseOfflineLicense(Context context, byte[] keySetId, OfflineRequest request) throws JSONException, DrmSession.DrmSessionException {
        String defaultUserAgent = VdoUtils.getUserAgent();
        CronetProvider cronetProvider = new CronetProvider(context);
        CronetEngine cronetEngine = cronetProvider.getCronetEngine();
        FallbackDataSourceFactory fallbackDataSourceFactory = new FallbackDataSourceFactory(cronetEngine).setUserAgent(defaultUserAgent);
        LicenseSession licenseSession = createLicenseSession(context, fallbackDataSourceFactory, request, null);
        licenseSession.releaseLicense(keySetId);
    }

    private static LicenseInfo fetchLicense(Context context, OfflineRequest request, IntegrityConfig licenseIntParams) throws Exception {
        String defaultUserAgent = VdoUtils.getUserAgent();
        CronetProvider cronetProvider = new CronetProvider(context);
        CronetEngine cronetEngine = cronetProvider.getCronetEngine();
        FallbackDataSourceFactory fallbackDataSourceFactory = new FallbackDataSourceFactory(cronetEngine).setUserAgent(defaultUserAgent);

        DashManifest manifest;
        if (request.manifestUrl.startsWith("http")) {
            manifest = DashUtil.loadManifest(
                    fallbackDataSourceFactory.build(),
                    Uri.parse(request.manifestUrl)
            );
        } else {
            String linkURL = request.manifestUrl.replace("file://", "");
            Uri fileUri = Uri.fromFile(new File(linkURL));
            manifest = DashUtil.loadManifest(
                    fallbackDataSourceFactory.build(),
                    fileUri
            );
        }

        // Only the first period is examined. Its format carrying DRM init data drives the license
        // request.
        Period period = manifest.getPeriod(0);
        Format format = DashUtil.loadFormatWithDrmInitData(fallbackDataSourceFactory.build(), period);

        LicenseSession licenseSession;
        byte[] ks;
        try {
            licenseSession = createLicenseSession(context, fallbackDataSourceFactory, request, licenseIntParams);
            ks = licenseSession.downloadLicense(format);
        } catch (Exception e) {
            Log.e("OffLicDlStep", Log.getStackTraceString(e));
            throw e;
        }
        if (ks != null) {
            try {
                VdoUtils.logDebug("OffLicDlStep", "ksid " + ks.length + " bytes");
                String metaInfo = licenseSession.getMetaInfo();
                VdoUtils.logDebug("OffLicDlStep", "sl " + metaInfo);
                boolean offlinePermitted = licenseSession.isOfflinePermitted();
                String drmAnnotationCode = licenseSession.getAnnotationCode();
                VdoUtils.logDebug("OffLicDlStep", "ac " + drmAnnotationCode);
                // The remaining durations are queried on the new key set before the helper is
                // released.
                Pair<Long, Long> licenseDuration = licenseSession.getLicenseDurationRemaining(ks);
                long licenseDurationSec = licenseDuration.first;
                long playbackDurationSec = licenseDuration.second;
                String sessionId = licenseSession.getSessionId();
                VdoUtils.logDebug("OffLicDlStep", "duration license " + licenseDuration.first + ", playback " + licenseDuration.second);
                // Release happens only on this success path, after every value has been read from
                // the session.
                licenseSession.release();
                return new LicenseInfo(ks, drmAnnotationCode, metaInfo, licenseDurationSec, playbackDurationSec, sessionId, offlinePermitted);
            } catch (Exception e) {
                Log.e("OffLicDlStep", Log.getStackTraceString(e));
                throw e;
            }
        }
        // A null key set id becomes an IllegalStateException, which downloadLicense maps to 1060.
        throw new IllegalStateException("null ks");
    }

    /**
     * Starts at the cause, not the exception itself, and returns the first LicenseException found,
     * or null when the chain has none.
     */
    public static LicenseException findLicenseError(DrmSession.DrmSessionException exception) {
        Throwable t = exception.getCause();
        while (t != null) {
            if (t instanceof LicenseException) return (LicenseException) t;
            t = t.getCause();
        }
        return null;
    }
}
