/*
 * Wraps ExoPlayer DASH playback with Widevine DRM for online streams and downloaded media.
 * loadMedia parses the remote metadata and resolves the manifest location, license URL and, where
 * present, offline keys, then posts message 2 on success or a LoadError as message 1 to
 * mainHandler. buildMediaItem and prepareSource later read the fields that loadMedia filled, and
 * stop clears them. toPlaybackError turns player exceptions into numeric codes through
 * mapDrmException, mapCryptoError and mapDataSourceError. Every instance shares one static
 * CookieManager, which becomes the process-wide cookie handler only when none is installed yet.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.media.DeniedByServerException;
import android.media.MediaCodec;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.MediaDrmResetException;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.KeysExpiredException;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.offline.DownloadRequest;

import com.ralronia.aegis.core.config.PlayerUtils;
import com.ralronia.aegis.core.device.Session2;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.integrity.IntegrityTokenCache;
import com.ralronia.aegis.core.media.MpdXmlConverter;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.offline.DownloadStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class over data sources, drm keys, manifest and player creation using ExoPlayer library.
 */
public final class DashPlayer extends ExoPlayerBase {

    /**
     * Log tag for every message this class logs.
     */
    private static final String TAG = "VdoDash";

    /**
     * Accepts cookies only from the server that set them, and is shared by all instances because
     * it is static.
     */
    private static final CookieManager cookieManager;

    static {
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Holds a local file path in the isReadyToPlay case, read from "ext_manf", or a remote URL
     * otherwise; buildMediaItem turns it into a file URI or a parsed URI to match.
     */
    private String manifestUrl;
    private String licenseUrl;
    /**
     * Widevine key set id Base64-decoded from "ext_k"; buildOfflineDrmConfig passes it as the key
     * set, and prepareSource asks for its remaining duration.
     */
    private byte[] offlineKeys;
    /**
     * Set only when the source params carry a download; buildMediaItem turns it into the offline
     * MediaItem.
     */
    private DownloadRequest downloadRequest;

    public DashPlayer(Context context, Player exoPlayer, SurfaceView surfaceView, Session2 session2) {
        super(context, exoPlayer, surfaceView, session2);
    }

    /**
     * Returns the first throwable of the given type within the first five links of the cause chain.
     */
    private Throwable findCause(Throwable throwable, Class<? extends Throwable> type) {
        int depth = 5;
        for (; throwable != null; throwable = throwable.getCause()) {
            if (depth-- <= 0) {
                break;
            }
            if (type.isInstance(throwable)) {
                return type.cast(throwable);
            }
        }
        return null;
    }

    /**
     * Maps an offline source error, telling a missing local file apart from other failures
     */
    private int mapDataSourceError(Exception exception) {
        Throwable throwable = exception;
        if (throwable instanceof FileDataSource.FileDataSourceException) {
            for (; throwable != null; throwable = throwable.getCause()) {
                if (throwable instanceof FileNotFoundException) {
                    return 5161;
                }
            }
        } else if ("PlaceholderDataSource cannot be opened".equals(throwable.getMessage())) {
            return 5161;
        }
        return 5160;
    }

    /**
     * Returns null when no "href" was stored, and buildOnlineDrmConfig then leaves out the "href"
     * header.
     */
    private String getStoredHref() {
        return context.getSharedPreferences("VdoZenPlayerSharedPreference", Context.MODE_PRIVATE).getString("href", null);
    }

    @Override
    public void release3() {
        super.release3();
    }

    /**
     * Clears the per-media state after the base stop, so a later load can't reuse the previous
     * media's manifest, license URL, keys or download.
     */
    @Override
    public void stop() {
        super.stop();
        manifestUrl = null;
        licenseUrl = null;
        offlineKeys = null;
        downloadRequest = null;
    }

    @Override
    public PlayerOption getPlayerOptions() {
        return playerOption;
    }

    /**
     * Fetches the media details for the given mediaId
     *
     * @param sourceParams source parameters specified to Player
     */
    @Override
    protected void loadMedia(VdoPlayerApi.SourceParams sourceParams) {
        MetaParser mediaDetails;
        String licenseUrl;
        try {
            // try loading meta
            mediaDetails = new MetaParser(sourceParams.url);
            // Stored at once, so buildOnlineDrmConfig can read the fallback servers and the
            // attestation flag later.
            this.mediaDetails = mediaDetails;

            // update caption url, offline token before the load result
            applyManifestInfo(mediaDetails);

            // Caption errors are logged and swallowed, so a bad caption list never fails the load;
            // captions is cleared first so earlier entries don't carry over.
            try {
                captions.clear();
                if (sourceParams.status.isBlocked()) { // populate captions from the remote metadata
                    mediaDetails.fillCaptions(captions);
                }
            } catch (Exception e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }

            // Only the isBlocked case takes the manifest from the metadata; the ready-to-play
            // branch below sets manifestUrl in its own way.
            if (sourceParams.status.isBlocked()) { // populate manifest obtained from remote source
                manifestUrl = mediaDetails.getDashManifest();
            }
            licenseUrl = mediaDetails.getDashLicenseServers();
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
            String errorMessage = ErrorMessages.getErrorMessage(3100);
            ErrorInfo errorInfo = new ErrorInfo(e.getClass().getSimpleName(), -1, null, e.getMessage());
            mainHandler.obtainMessage(1, new LoadError(3100, errorMessage, errorInfo)).sendToTarget();
            return;
        }

        if (sourceParams.status.isReadyToPlay()) {
            // retrieve local manifest and keys
            try {
                mediaId = sourceParams.initParams.mediaId;
                // In the isLoading case the "/wv" suffix is removed and the manifest is left
                // empty. No offline keys are decoded, which sends buildDrmConfig down the online
                // path.
                licenseUrl = sourceParams.status.isLoading() ? stripWvSuffix(licenseUrl) : licenseUrl;
                this.licenseUrl = licenseUrl;
                // The signature is parsed as JSON here and again for "ext_k", so both keys must be
                // present unless isLoading holds.
                manifestUrl = sourceParams.status.isLoading() ? "" : new JSONObject(sourceParams.signature).getString("ext_manf");
                if (sourceParams.download != null) {
                    downloadRequest = sourceParams.download.request;
                }
                if (!sourceParams.status.isLoading()) {
                    offlineKeys = Base64.decode(new JSONObject(sourceParams.signature).getString("ext_k"), Base64.DEFAULT);
                }
            } catch (JSONException | IllegalArgumentException | NullPointerException ex) {
                VdoUtils.logError(TAG, Log.getStackTraceString(ex));
                String errorMessage = ErrorMessages.getErrorMessage(4101);
                ErrorInfo errorInfo = new ErrorInfo(ex.getClass().getSimpleName(), -1, null, ex.getMessage());
                mainHandler.obtainMessage(1, new LoadError(4101, errorMessage, errorInfo)).sendToTarget();
                return;
            }
        } else {
            // extract video id
            try {
                // Without a ready-to-play status the media id is decoded from playbackInfo, and
                // the license URL is always stripped of its "/wv" suffix.
                mediaId = VdoUtils.decodeVideoId(sourceParams.initParams.playbackInfo);
                this.licenseUrl = stripWvSuffix(licenseUrl);
            } catch (Exception ex) { // decodeVideoId throws JSON and encoding errors undeclared
                VdoUtils.logError(TAG, Log.getStackTraceString(ex));
                String errorMessage = ErrorMessages.getErrorMessage(4101);
                ErrorInfo errorInfo = new ErrorInfo(ex.getClass().getSimpleName(), -1, null, ex.getMessage());
                mainHandler.obtainMessage(1, new LoadError(4101, errorMessage, errorInfo)).sendToTarget();
                return;
            }
        }
        VdoUtils.logDebug(TAG, "[" + manifestUrl + ", " + this.licenseUrl + "]");

        // set media info: 2 for offline, 1 for online
        int mediaType = sourceParams.status.isReadyToPlay() ? 2 : 1;
        currentMedia = new MediaInfo(mediaType, mediaId, captionUrl, offlineToken, durationMs);

        // install cookie handler if not set
        installCookieHandler();
        // The scrubbing preview URL is looked up only for downloads and stays empty otherwise.
        try {
            String previewUrl = "";
            if (sourceParams.download != null) {
                previewUrl = DownloadStatus.getOfflineScrubbingPreviewUrl(sourceParams.download);
            }

            // create player option
            playerOption = mediaDetails.createPlayerOption(sourceParams.initParams.mediaId, sourceParams.initParams.configMap, previewUrl);
        } catch (Exception e) {
            // Any failure falls back to a default PlayerOption, so this step never stops the load.
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
            playerOption = new PlayerOption(); // default values
        }

        // post load success message
        mainHandler.obtainMessage(2).sendToTarget();
    }

    /**
     * Creates a {@link MediaItem} using media details and player options fetched by the player
     */
    @Override
    protected MediaItem buildMediaItem(Handler handler, String userAgent, PlayerUtils.SecurityLevel level) {
        Uri mpdUri;
        if (playbackRequest.status.isReadyToPlay()) {
            mpdUri = Uri.fromFile(new File(manifestUrl));
        } else {
            mpdUri = Uri.parse(manifestUrl);
        }

        MediaItem.DrmConfiguration drmConfiguration = buildDrmConfig(userAgent, level);

        // build media item
        MediaItem mediaItem;
        if (playbackRequest.status.isReadyToPlay() && playbackRequest.download != null) {
            // offline playback from the downloaded request
            mediaItem = downloadRequest.toMediaItem().buildUpon().setMediaId(playbackRequest.initParams.mediaId).setDrmConfiguration(drmConfiguration).build();

            // populate local captions
            for (Pair<String, Caption> captionPair : DownloadUtil.getCaptionPairs(downloadRequest)) {
                Caption captionOld = captionPair.second;
                // Rebuilds each caption with its local file path as the URL and copies the
                // language, label, default flag and name from the stored caption.
                Caption captionLocal = new Caption(captionPair.first, captionOld.getLang(), captionOld.getLabel(), captionOld.isDefault(), captionOld.getCaptionName());

                // check if file existing before adding to caption set
                if (new File(captionPair.first).exists()) {
                    captions.add(captionLocal);
                }
            }
        } else {
            // online playback, or offline playback without a download
            try { // prefer a locally saved manifest, else the remote one
                // saveMpd returning null falls back to the manifest URL from the metadata, and an
                // exception keeps the URI built from manifestUrl above.
                Uri localManifestUri = MpdXmlConverter.saveMpd(context, mediaId, playbackRequest.url);
                if (localManifestUri != null) {
                    mpdUri = localManifestUri;
                } else {
                    mpdUri = Uri.parse(mediaDetails.getDashManifest());
                }
            } catch (Exception ignored) {
            }

            // The MIME type is set explicitly, so ExoPlayer treats the source as DASH whatever the
            // URI looks like.
            mediaItem = new MediaItem.Builder().setMediaId(playbackRequest.status.getTag()).setUri(mpdUri).setMimeType("application/dash+xml").setDrmConfiguration(drmConfiguration).build();
        }

        // add captions
        if (captions.isEmpty()) {
            return mediaItem;
        }
        try {
            List<MediaItem.SubtitleConfiguration> subtitleConfigurations = new ArrayList<>();
            MediaItem.SubtitleConfiguration.Builder subtitleBuilder;
            MediaItem.SubtitleConfiguration subtitleConfiguration;
            for (Caption caption : captions) {
                // Every caption is declared as WebVTT. A failure on any caption leaves the item
                // with no subtitles at all, because the list is only applied after the loop.
                subtitleBuilder = new MediaItem.SubtitleConfiguration.Builder(Uri.parse(caption.getUrl()))
                        .setMimeType("text/vtt")
                        .setLanguage(caption.getLang())
                        .setLabel(caption.getLabel());
                subtitleConfiguration = subtitleBuilder.build();
                subtitleConfigurations.add(subtitleConfiguration);
            }
            mediaItem = mediaItem.buildUpon().setSubtitleConfigurations(subtitleConfigurations).build();
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }

        return mediaItem;
    }

    /**
     * Checking local keys if any for remaining time validity
     */
    @Override
    protected void prepareSource() {
        long licenseDuration = -1;
        long playbackDuration = -1;
        try {
            OfflineLicenseHelper offlineLicenseHelper = OfflineLicenseHelper.newWidevineInstance(licenseUrl, new DefaultHttpDataSource.Factory().setUserAgent("VdoDash"), new DrmSessionEventListener.EventDispatcher());
            try {
                // The pair's first value is the remaining license time and the second the
                // remaining playback time, both in seconds.
                Pair<Long, Long> pairLicense = offlineLicenseHelper.getLicenseDurationRemainingSec(offlineKeys);
                licenseDuration = pairLicense.first;
                playbackDuration = pairLicense.second;
                VdoUtils.logDebug(TAG, "lic rem " + licenseDuration + ", playback " + playbackDuration);
            } finally {
                offlineLicenseHelper.release();
            }
        } catch (Exception ex) {
            VdoUtils.logError(TAG, Log.getStackTraceString(ex));
        }

        try {
            EventReporter.reportLicenseDuration(eventLogger, licenseDuration, playbackDuration);
        } catch (Exception ex) {
            VdoUtils.logError(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * Parses the ExoPlaybackException from ExoPlayer and pulls out a suitable ErrorInfo to be sent to the outer layers
     *
     * @param playbackException error object
     * @return {@link LoadError}
     */
    @Override
    protected LoadError toPlaybackError(PlaybackException playbackException) {
        Throwable cause;
        String url = null;
        String desc;
        String entity;
        int chosenErrorCode;

        String requestHeaderJson = null;
        String requestBody = null;
        int responseStatusCode = -1;

        if (playbackException instanceof ExoPlaybackException) {
            ExoPlaybackException epException = (ExoPlaybackException) playbackException;

            // The entity label is "unexpected" unless the type is TYPE_SOURCE or TYPE_RENDERER.
            entity = "unexpected";
            if (epException.type == ExoPlaybackException.TYPE_SOURCE) {
                entity = "source";
            } else if (epException.type == ExoPlaybackException.TYPE_RENDERER) {
                entity = "renderer";
            }

            String customErrorMessage = null;
            if (epException.type == ExoPlaybackException.TYPE_SOURCE) {
                cause = epException.getSourceException();
                if (cause instanceof DrmSession.DrmSessionException) {
                    Pair<Integer, String> codeMsgPair = mapDrmException((DrmSession.DrmSessionException) cause);
                    chosenErrorCode = codeMsgPair.first;
                    customErrorMessage = codeMsgPair.second;
                } else if (cause instanceof HttpDataSource.HttpDataSourceException) {
                    // url stays null when the data spec or its URI is missing, and the
                    // NullPointerException that this raises is ignored.
                    HttpDataSource.HttpDataSourceException http = (HttpDataSource.HttpDataSourceException) cause;
                    try {
                        url = http.dataSpec.uri.toString();
                    } catch (NullPointerException ignored) {
                    }

                    if (http instanceof HttpDataSource.InvalidResponseCodeException) {
                        HttpDataSource.InvalidResponseCodeException icode = (HttpDataSource.InvalidResponseCodeException) http;
                        responseStatusCode = icode.responseCode;
                    }
                    // A URL containing "mpd" counts as a manifest request. For example, a 404
                    // there gives 5132 and a 503 on any other URL gives 5113. A non-response-code
                    // failure leaves the status at -1, which gives 5130 or 5114.
                    if (url != null && url.contains("mpd")) {
                        if (responseStatusCode >= 400 && responseStatusCode < 500) {
                            chosenErrorCode = 5132;
                        } else if (responseStatusCode >= 500 && responseStatusCode < 600) {
                            chosenErrorCode = 5133;
                        } else {
                            chosenErrorCode = 5130;
                        }
                    } else {
                        if (responseStatusCode >= 400 && responseStatusCode < 500) {
                            chosenErrorCode = 5112;
                        } else if (responseStatusCode >= 500 && responseStatusCode < 600) {
                            chosenErrorCode = 5113;
                        } else {
                            chosenErrorCode = 5114;
                        }

                        // Request headers and the response body are only recorded for non-manifest
                        // URLs that returned an error status.
                        if (http instanceof HttpDataSource.InvalidResponseCodeException) {
                            requestHeaderJson = VdoUtils.headersToJson((HttpDataSource.InvalidResponseCodeException) http);
                            requestBody = VdoUtils.getResponseBodyText((HttpDataSource.InvalidResponseCodeException) http);
                        }
                    }
                } else if (cause instanceof ParserException) {
                    chosenErrorCode = 6130;
                } else {
                    // On the ready-to-play path a source failure can be a missing local file, so
                    // mapDataSourceError tells 5161 apart from 5160.
                    if (playbackRequest.status.isReadyToPlay()) { // for offline playback, can be file not found!
                        chosenErrorCode = mapDataSourceError((Exception) cause);
                    } else {
                        chosenErrorCode = 5110;
                    }
                }
            } else if (epException.type == ExoPlaybackException.TYPE_RENDERER) {
                cause = epException.getRendererException();
                if (cause instanceof DrmSession.DrmSessionException) {
                    Pair<Integer, String> codeMsgPair = mapDrmException((DrmSession.DrmSessionException) cause);
                    chosenErrorCode = codeMsgPair.first;
                    customErrorMessage = codeMsgPair.second;
                } else if (cause instanceof MediaCodec.CryptoException) {
                    chosenErrorCode = mapCryptoError((MediaCodec.CryptoException) cause);
                    // A missing-key error (6190) gives way to a stored service license error when
                    // that code is above 2000 and licenseRenewal is set. The stored code and
                    // message are then reset, so they are reported only once.
                    if (chosenErrorCode == 6190) {
                        if (licenseErrorCode > 2000 && licenseRenewal) { // service license error
                            chosenErrorCode = licenseErrorCode;
                            customErrorMessage = licenseErrorMsg;

                            licenseErrorCode = 0;
                            licenseErrorMsg = "";
                        }
                    }
                } else if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    chosenErrorCode = 6122;
                } else {
                    chosenErrorCode = 6120;
                }
            } else {
                // Code 1204 is passed through unchanged. Other unexpected errors become 6121 when
                // hasSurfaceError matches, and 6101 otherwise.
                if (epException.errorCode == 1204) {
                    cause = epException.getUnexpectedException();
                    chosenErrorCode = 1204;
                } else {
                    cause = epException.getUnexpectedException();
                    if (hasSurfaceError(epException.getUnexpectedException())) {
                        chosenErrorCode = 6121;
                    } else {
                        chosenErrorCode = 6101;
                    }
                }
            }

            // Only the DRM mappings and the license renewal case supply a message; the other codes
            // get theirs from ErrorMessages below.
            desc = customErrorMessage;
        } else {
            // For non-ExoPlayer exceptions the cause chain is searched up to five links. A DRM
            // cause outranks an HTTP cause, so a DRM error wrapped with an HTTP failure still gets
            // a DRM code.
            HttpDataSource.HttpDataSourceException http = (HttpDataSource.HttpDataSourceException) findCause(playbackException, HttpDataSource.HttpDataSourceException.class);
            DrmSession.DrmSessionException drm = (DrmSession.DrmSessionException) findCause(playbackException, DrmSession.DrmSessionException.class);

            // override default entity and cause
            entity = "unexpected";
            cause = playbackException;

            if (http != null) {
                if (http.dataSpec != null && http.dataSpec.uri != null) {
                    url = http.dataSpec.uri.toString();
                }

                if (http instanceof HttpDataSource.InvalidResponseCodeException) {
                    HttpDataSource.InvalidResponseCodeException icode = (HttpDataSource.InvalidResponseCodeException) http;
                    responseStatusCode = icode.responseCode;
                    requestHeaderJson = VdoUtils.headersToJson((HttpDataSource.InvalidResponseCodeException) http);
                    requestBody = VdoUtils.getResponseBodyText((HttpDataSource.InvalidResponseCodeException) http);
                }
            }

            String customErrorMessage = null;
            if (drm != null) {
                Pair<Integer, String> codeMsgPair = mapDrmException(drm);
                chosenErrorCode = codeMsgPair.first;
                customErrorMessage = codeMsgPair.second;
            } else if (http != null) {
                chosenErrorCode = 5114;
            } else {
                chosenErrorCode = 6101;
            }
            desc = customErrorMessage;
        }

        String errorSource;
        if (cause != null) {
            errorSource = Log.getStackTraceString(cause);
        } else {
            errorSource = null;
        }

        ErrorInfo errorInfo = new ErrorInfo(entity, responseStatusCode, url, errorSource, requestHeaderJson, requestBody);
        VdoUtils.logError(TAG, "epError: " + errorInfo + "--" + Log.getStackTraceString(cause));

        // Codes 2036 and 2039 can only come from a service license error
        // (licenseException.errorCode or licenseErrorCode), and they empty the integrity token
        // cache.
        if (chosenErrorCode == 2036 || chosenErrorCode == 2039) {
            IntegrityTokenCache.getInstance(context).clear();
        }

        if (desc == null) {
            desc = ErrorMessages.getErrorMessage(chosenErrorCode);
        }
        return new LoadError(chosenErrorCode, desc, errorInfo);
    }

    /**
     * Creates {@link MediaItem.DrmConfiguration} for online or offline playback
     *
     * @return a valid {@link MediaItem.DrmConfiguration}
     */
    private MediaItem.DrmConfiguration buildDrmConfig(String userAgent, PlayerUtils.SecurityLevel securityLevel) {
        MediaItem.DrmConfiguration drmConfig;
        if (!playbackRequest.status.isReadyToPlay() || playbackRequest.status.isLoading()) {
            // license server request for online playback or for offline playback with an online license
            drmConfig = buildOnlineDrmConfig(userAgent, licenseUrl, playbackRequest, securityLevel);
        } else { // stored offline keys
            drmConfig = buildOfflineDrmConfig(offlineKeys, licenseUrl, securityLevel);
        }
        return drmConfig;
    }

    /**
     * Creates DRM configuration for online playback
     *
     * @return a valid {@link MediaItem.DrmConfiguration}
     */
    private MediaItem.DrmConfiguration buildOnlineDrmConfig(String userAgent, String licenseUrl, VdoPlayerApi.SourceParams sourceParams, PlayerUtils.SecurityLevel securityLevel) {

        String appPackageName = VdoUtils.getAppPackageName(context);
        String href = getStoredHref();
        boolean forceL3Support = false;

        // decide forceL3Support value to pass
        if (securityLevel == PlayerUtils.SecurityLevel.L3 || (sourceParams.url != null && VdoUtils.isLicenseValid(sourceParams.url))) {
            forceL3Support = true;
        }

        // fetch fallback license servers
        String l3Exception = null;
        // Failing to read the fallback servers is logged, and the "fallbackLicenseServerArray"
        // header is then left out.
        if (sourceParams != null) {
            try {
                l3Exception = mediaDetails.getFallbackLicenseServers();
            } catch (Exception e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
        }

        Map<String, String> keyValues = new HashMap<>();
        if (appPackageName != null) {
            keyValues.put("packageName", appPackageName);
        }
        // Marker header sent on every online license request, with its own name as the value.
        keyValues.put("wrapped", "wrapped");

        String otp = sourceParams.initParams.otp;
        if (otp != null) {
            keyValues.put("otp", otp);
        }

        String playbackInfo = sourceParams.initParams.playbackInfo;
        if (playbackInfo != null) {
            keyValues.put("playbackInfo", playbackInfo);
        }

        String playerViewId = sourceParams.scrubbingUrl;
        if (playerViewId != null) {
            keyValues.put("playerViewId", playerViewId);
        }

        String videoId = sourceParams.initParams.mediaId;
        if (videoId != null) {
            keyValues.put("videoId", videoId);
        }

        String languageCode = sourceParams.initParams.languageCode;
        if (languageCode != null) {
            keyValues.put("languageCode", languageCode);
        }

        // Always sent, as the string "true" or "false".
        keyValues.put("l3EnforcementValue", forceL3Support ? "true" : "false");

        String integrityCloudId = sourceParams.playerTag;
        if (integrityCloudId != null) {
            keyValues.put("integrityCloudId", integrityCloudId);
        }

        if (mediaDetails != null) {
            keyValues.put("enforceHardwareAttestation", mediaDetails.getEnforceHardwareAttestation2() ? "true" : "false");
        }

        if (href != null) {
            keyValues.put("href", href);
        }

        if (userAgent != null) {
            keyValues.put("userAgent", userAgent);
        }

        if (l3Exception != null) {
            keyValues.put("fallbackLicenseServerArray", l3Exception);
        }

        // All headers go with every Widevine request to the given license URL.
        return new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID).setLicenseUri(licenseUrl).setLicenseRequestHeaders(keyValues).build();
    }

    /**
     * Creates DRM configuration for offline playback
     *
     * @return a valid {@link MediaItem.DrmConfiguration}
     */
    private MediaItem.DrmConfiguration buildOfflineDrmConfig(byte[] offlineKeys, String proxyUrl, PlayerUtils.SecurityLevel securityLevel) {
        UUID drmUUID = C.WIDEVINE_UUID;
        String appPackageName = VdoUtils.getAppPackageName(context);
        boolean forceL3Support = false;

        // decide forceL3Support value to pass
        if (securityLevel == PlayerUtils.SecurityLevel.L3 || (playbackRequest.url != null && VdoUtils.isLicenseValid(playbackRequest.url))) {
            forceL3Support = true;
        }

        Map<String, String> keyValues = new HashMap<>();
        if (appPackageName != null) {
            keyValues.put("packageName", appPackageName);
        }
        keyValues.put("failOnKeyRequestWithExpiry", "failOnKeyRequestWithExpiry");
        keyValues.put("wrapped", "wrapped");

        String otp = playbackRequest.initParams.otp;
        if (otp != null) {
            keyValues.put("otp", otp);
        }

        String playbackInfo = playbackRequest.initParams.playbackInfo;
        if (playbackInfo != null) {
            keyValues.put("playbackInfo", playbackInfo);
        }

        String playerViewId = playbackRequest.scrubbingUrl;
        if (playerViewId != null) {
            keyValues.put("playerViewId", playerViewId);
        }

        String videoId = playbackRequest.initParams.mediaId;
        if (videoId != null) {
            keyValues.put("videoId", videoId);
        }

        String languageCode = playbackRequest.initParams.languageCode;
        if (languageCode != null) {
            keyValues.put("languageCode", languageCode);
        }

        if (mediaDetails != null) {
            keyValues.put("enforceHardwareAttestation", mediaDetails.getEnforceHardwareAttestation2() ? "true" : "false");
        }

        keyValues.put("l3EnforcementValue", forceL3Support ? "true" : "false");

        keyValues.put("userAgent", "VdoDash");
        keyValues.put("offlinePlayback", "offlinePlayback");

        return new MediaItem.DrmConfiguration.Builder(drmUUID).setLicenseUri(proxyUrl).setLicenseRequestHeaders(keyValues).setKeySetId(offlineKeys).build();
    }

    /**
     * Never replaces a handler that is already installed; the check and the set are not atomic.
     */
    private void installCookieHandler() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(cookieManager);
        }
    }

    /**
     * Checks the direct cause in a fixed order: missing cause, provisioning, busy resource,
     * license callback, then MediaDrm failures. For example, a KEY request answered with 403 gives
     * 2005, while the same status on another request type gives 6178.
     */
    private static Pair<Integer, String> mapDrmException(DrmSession.DrmSessionException exception) {
        Throwable cause = exception.getCause();
        if (cause == null) {
            return errorForCode(1250);
        }

        if (cause instanceof NotProvisionedException) {
            return errorForCode(1253);
        }

        if (cause instanceof ResourceBusyException) {
            return errorForCode(6161);
        }

        if (cause instanceof MediaDrmCallbackException) {
            Throwable callbackCause = cause.getCause();
            if (callbackCause instanceof KeysExpiredException) { // keys expired
                return errorForCode(6187);
            } else if (callbackCause instanceof DrmLicenseCallback.LicenseException) {
                DrmLicenseCallback.LicenseException licenseException = (DrmLicenseCallback.LicenseException) callbackCause;
                boolean isKeyRequest = licenseException.type == DrmLicenseCallback.RequestType.KEY;

                // SSLHandshakeException is tested before IOException because it is a subclass and
                // would otherwise fall into the general I/O codes.
                Throwable httpCause = callbackCause.getCause();
                if (httpCause instanceof HttpDataSource.InvalidResponseCodeException) { // invalid code

                    HttpDataSource.InvalidResponseCodeException icodeException = (HttpDataSource.InvalidResponseCodeException) httpCause;
                    int responseStatus = icodeException.responseCode;
                    if (responseStatus >= 400 && responseStatus < 500) { // 4xx error
                        if (isKeyRequest) {
                            return errorForCode(2005);
                        } else {
                            return errorForCode(6178);
                        }
                    } else if (responseStatus >= 500 && responseStatus < 600) { // 5xx error
                        if (isKeyRequest) {
                            return errorForCode(5152);
                        } else {
                            return errorForCode(6179);
                        }
                    } else {
                        if (isKeyRequest) {
                            return errorForCode(5153);
                        } else {
                            return errorForCode(6197);
                        }
                    }
                } else if (httpCause instanceof SSLHandshakeException) {
                    if (httpCause.getCause() instanceof CertificateException) {
                        return errorForCode(5154);
                    } else {
                        return errorForCode(5156);
                    }
                } else if (httpCause instanceof IOException) {
                    if (isKeyRequest) {
                        return errorForCode(5151);
                    } else {
                        return errorForCode(6198);
                    }
                } else if (licenseException.errorCode > 0) { // service license error
                    return Pair.create(licenseException.errorCode, licenseException.message);
                } else if (licenseException.httpCode >= 400 && licenseException.httpCode < 500) { // 4xx error

                    if (isKeyRequest) {
                        return errorForCode(2005);
                    } else {
                        return errorForCode(6178);
                    }
                } else if (licenseException.httpCode >= 500 && licenseException.httpCode < 600) { // 5xx error
                    if (isKeyRequest) {
                        return errorForCode(5152);
                    } else {
                        return errorForCode(6179);
                    }
                } else {
                    if (isKeyRequest) {
                        return errorForCode(5150);
                    } else {
                        return errorForCode(6177);
                    }
                }
            }
            // A callback failure of any other kind falls back to the generic 1250.
            return errorForCode(1250);
        }

        if (cause instanceof MediaCryptoException) {
            return errorForCode(6163);
        } else if (cause instanceof DeniedByServerException) {
            return errorForCode(6164);
        } else if (cause instanceof MediaDrm.MediaDrmStateException) {
            // The MediaDrm state error is classified by its message text. A null or unmatched
            // message gives 6156.
            String msg = cause.getMessage();
            if (msg != null && msg.contains("Failed to get provision request")) {
                return errorForCode(6176);
            } else if (msg != null && msg.contains("Failed to handle provision response")) {
                return errorForCode(6181);
            } else if (msg != null && msg.contains("Failed to get key request")) {
                return errorForCode(6166);
            } else if (msg != null && msg.contains("Failed to handle key response")) {
                return errorForCode(6172);
            } else if (msg != null && msg.contains("Failed to restore keys")) {
                return errorForCode(6186);
            } else {
                return errorForCode(6156);
            }
        } else if (cause instanceof MediaDrmResetException) {
            return errorForCode(6157);
        }

        // Only the unsupported-uuid message maps to 1250; other IllegalStateExceptions give 6155,
        // and any remaining cause gives 1250.
        if (cause instanceof IllegalStateException) {
            String msg = cause.getMessage();
            if (msg != null && msg.contains("Media does not support uuid")) {
                return errorForCode(1250);
            } else {
                return errorForCode(6155);
            }
        } else {
            return errorForCode(1250);
        }
    }

    /**
     * Pairs the code with its ErrorMessages text, the form every branch of mapDrmException
     * returns.
     */
    private static Pair<Integer, String> errorForCode(int errorCode) {
        return Pair.create(errorCode, ErrorMessages.getErrorMessage(errorCode));
    }

    /**
     * Maps each MediaCodec crypto error to its own code, and unknown ones to 6196. toPlaybackError
     * may replace the missing-key result 6190 with a stored license error.
     */
    private static int mapCryptoError(MediaCodec.CryptoException exception) {

        switch (exception.getErrorCode()) {
            case MediaCodec.CryptoException.ERROR_NO_KEY:
                return 6190;
            case MediaCodec.CryptoException.ERROR_KEY_EXPIRED:
                return 6191;
            case MediaCodec.CryptoException.ERROR_RESOURCE_BUSY:
                return 6192;
            case MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION:
                return 6193;
            case MediaCodec.CryptoException.ERROR_SESSION_NOT_OPENED:
                return 6194;
            default:
                return 6196;
        }
    }

    /**
     * Cuts the URL at the first "/wv" and keeps what comes before it; for example "a/lic/wv/x"
     * becomes "a/lic", and a URL without "/wv" is returned unchanged.
     */
    private static String stripWvSuffix(String url) {
        int i = url.indexOf("/wv");
        return i < 0 ? url : url.substring(0, i);
    }

    /**
     * Updates caption url and offline token for the media
     */
    private void applyManifestInfo(MetaParser manifestInfo) {
        captionUrl = manifestInfo.getTitle();
        offlineToken = manifestInfo.getDescription();
        durationMs = manifestInfo.getDurationMillis();
    }
}
