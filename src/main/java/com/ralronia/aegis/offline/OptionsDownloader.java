package com.ralronia.aegis.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.ralronia.aegis.BuildConfig;
import com.ralronia.aegis.core.device.DownloadSessionManager;
import com.ralronia.aegis.core.database.OptionsFetcher;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.FetchException;
import com.ralronia.aegis.core.meta.MetaFetcher;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.media.ErrorDescription;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;

/**
 * Fetches download options for the given videoId.
 */
public final class OptionsDownloader {

    private final Context context;

    private String accessToken;
    private MetaFetcher metaFetcher;
    private OptionsFetcher optionsLoader;
    private Callback callback;
    private String customPlayerId;
    private String playbackInfo;
    /**
     * The overloads without a language code reuse this value: "en" by default, or the code from
     * the last call that passed one.
     */
    private String languageCode ="en";
    private String videoId;

    public OptionsDownloader(Context context) {
        this.context = context;
    }

    /**
     * Overwrites all request state, so one instance tracks a single request at a time.
     */
    private void startDownload(String accessToken, String videoId, String playbackInfo, String customPlayerId, String languageCode,
                               @NonNull Callback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
        this.customPlayerId = customPlayerId;
        this.playbackInfo = playbackInfo;
        this.languageCode = languageCode;
        this.videoId = videoId;
        // Always tries the protected meta path first.
        requestMeta(videoId, customPlayerId, "/api/meta/o/");
    }

    private void requestMeta(String videoId, String customPlayerId, String url) {
        // Stops the previous fetch so that a new start or the fallback request replaces the
        // earlier one.
        if (metaFetcher != null) {
            metaFetcher.stop();
        }

        final MetaFetcher fetcher = new MetaFetcher(context);
        metaFetcher = fetcher;
        final String requestUrl = BuildConfig.baseUrl("https://api.example") + url + videoId + ((customPlayerId != null && !customPlayerId.isEmpty())?"/player/"+customPlayerId:"")
                        + (VdoUtils.isJwtToken(accessToken) ? "?token=" : "?otp=") + accessToken;
        final String requestLanguage = languageCode;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (metaFetcher == fetcher) {
                fetcher.start2(requestUrl, requestLanguage, new Object(), metaListener);
            }
        });
    }

    private final MetaFetcher.MetaListener metaListener = new MetaFetcher.MetaListener() {
        @Override
        public void onMetaReceived(Object requstIdentifier, int statusCode, String meta, long metaLoadDuration, String metaUrl, String languageCode) {
            // protected meta without any manifest falls back to the plain meta path
            if (metaUrl.contains("/api/meta/o/")) {
                try {
                    MetaParser metaParser = new MetaParser(meta);
                    // Falls back only when all three manifests are empty; any one non-empty
                    // manifest keeps the protected meta.
                    if ((metaParser.getDashMpd() == null || metaParser.getDashMpd().isEmpty()) && (metaParser.getH6Manifest().isEmpty()) && (metaParser.getDashManifest()).isEmpty()) {
                        DownloadSessionManager.getInstance().queueInvalidMeta(videoId,"protectedMetaParseError",meta);
                        // The fallback path "/api/meta/" does not contain "/api/meta/o/", so its
                        // response skips this check and the fallback runs at most once per start.
                        requestMeta(videoId, customPlayerId, "/api/meta/");
                        return;
                    }
                } catch (FetchException e) {
                    DownloadSessionManager.getInstance().queueInvalidMeta(videoId,"protectedMetaParseError",meta);
                    requestMeta(videoId, customPlayerId, "/api/meta/");
                    return;
                }
            }

            // Releases any previous loader so that only the latest meta response drives the
            // options request.
            if (optionsLoader != null) {
                optionsLoader.release();
            }
            optionsLoader = new OptionsFetcher();
            // Success is reported by the options fetcher, which receives the callback directly.
            optionsLoader.requestOptions(context, playbackInfo, accessToken,  meta, customPlayerId,languageCode, callback);
        }

        @Override
        public void onMetaNotReceived(Object requstIdentifier, int statusCode, String responseString, Throwable t, String metaUrl, String languageCode) {
            String errMsg = null;
            int errorCode;
            // For 4xx responses, 404 maps to 5135 and other codes map to 5127, and a code parsed
            // from the response body replaces either. 5xx maps to 5128. Any other status maps to
            // 5129 for an IOException and 5126 otherwise.
            if (statusCode >= 400 && statusCode < 500) {
                Pair<Integer, String> pair = VdoUtils.parseErrorCodeAndMessage(responseString);
                errorCode = statusCode == 404 ? 5135 : 5127;
                if (pair.first != null) {
                    errorCode = pair.first;
                }
                if (pair.second != null) {
                    errMsg = pair.second;
                }
            } else if (statusCode >= 500 && statusCode < 600) {
                errorCode = 5128;
            } else {
                errorCode = t instanceof IOException ? 5129 : 5126;
            }
            // A server message is kept only when it is non-empty; otherwise the message for the
            // chosen code is used.
            if (errMsg == null || errMsg.isEmpty()) {
                errMsg = ErrorMessages.getErrorMessage(errorCode);
            }

            ErrorDescription errDesc = new ErrorDescription(errorCode, errMsg, statusCode);
            notifyFailure(errDesc);
        }

        @Override
        public void onMetaUrlFailed(Object requstIdentifier, int statusCode, String metaUrl, boolean isHTTPPlusPlusUsed, String exceptionMessage) {
            // This only records the failed URL and never notifies the callback; failures reach the
            // caller through onMetaNotReceived.
            DownloadSessionManager.getInstance().queueMetaFailure(videoId, statusCode, metaUrl, isHTTPPlusPlusUsed, exceptionMessage);
        }
    };

    /**
     * After cancel() clears the callback, this does nothing.
     */
    private void notifyFailure(ErrorDescription errDesc) {
        if (callback != null) {
            callback.onOptionsNotReceived(errDesc);
        }
    }

    /**
     * Start fetching download options with given access token for the given videoId.
     *
     * @param accessToken (required) access token authenticating the given videoId
     * @param videoId (required) the videoId to fetch download options for
     * @param customPlayerId (optional) custom player id
     * @param callback (required) callback to be notified when download option fetch is complete, either with success or failure
     * @throws IllegalArgumentException when the videoId is invalid
     */
    public void downloadOptionsWithToken(@NonNull String accessToken, @NonNull String videoId, String customPlayerId, @NonNull Callback callback) throws IllegalArgumentException {
        // An invalid videoId is rejected before any state changes or request is made.
        String playbackInfo;
        try {
            playbackInfo = VdoUtils.encodeVideoIdToken(videoId);
        } catch (UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid videoId");
        }

        startDownload(accessToken, videoId, playbackInfo, customPlayerId, languageCode, callback);
    }

    /**
     * Start fetching download options with given access token for the given videoId.
     *
     * @param accessToken (required) access token authenticating the given videoId
     * @param videoId (required) the videoId to fetch download options for
     * @param customPlayerId (optional) custom player id
     * @param languageCode (required) language code. examples "en", "fr", "de", etc
     * @param callback (required) callback to be notified when download option fetch is complete, either with success or failure
     * @throws IllegalArgumentException when the videoId is invalid
     */
    public void downloadOptionsWithToken(@NonNull String accessToken, @NonNull String videoId, String customPlayerId, @NonNull String languageCode, @NonNull Callback callback) throws IllegalArgumentException {
        String playbackInfo;
        try {
            playbackInfo = VdoUtils.encodeVideoIdToken(videoId);
        } catch (UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid videoId");
        }

        startDownload(accessToken, videoId, playbackInfo, customPlayerId, languageCode, callback);
    }

    /**
     * Start fetching download options for the given playbackInfo and otp.
     *
     * @param otp (required) the otp authorizing the given playbackInfo
     * @param playbackInfo (required) playbackInfo signed along with the given otp
     * @param customPlayerId (optional) custom player id
     * @param callback (required) callback to be notified when download option fetch is complete, either with success or failure
     * @throws IllegalArgumentException when the playbackInfo is invalid
     */
    public void downloadOptionsWithOtp(@NonNull String otp, @NonNull String playbackInfo, String customPlayerId, @NonNull Callback callback) throws IllegalArgumentException {
        String videoId;
        try {
            // The otp is then used in the access-token position of the request.
            videoId = VdoUtils.decodeVideoId(playbackInfo);
        } catch (UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid playbackInfo");
        }

        startDownload(otp, videoId, playbackInfo, customPlayerId, languageCode, callback);
    }

    /**
     * Start fetching download options for the given playbackInfo and otp.
     *
     * @param otp (required) the otp authorizing the given playbackInfo
     * @param playbackInfo (required) playbackInfo signed along with the given otp
     * @param customPlayerId (optional) custom player id
     * @param languageCode (required) language code. examples "en", "fr", "de", etc
     * @param callback (required) callback to be notified when download option fetch is complete, either with success or failure
     * @throws IllegalArgumentException when the playbackInfo is invalid
     */
    public void downloadOptionsWithOtp(@NonNull String otp, @NonNull String playbackInfo, String customPlayerId, @NonNull String languageCode, @NonNull Callback callback) throws IllegalArgumentException {

        String videoId;
        try {
            videoId = VdoUtils.decodeVideoId(playbackInfo);
        } catch (UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid playbackInfo");
        }

        startDownload(otp, videoId, playbackInfo, customPlayerId, languageCode, callback);
    }

    public void cancel() {
        // The callback is cleared first so that later meta failures are not reported to the
        // caller.
        callback = null;
        if (metaFetcher != null) {
            metaFetcher.stop();
            metaFetcher = null;
        }
        if (optionsLoader != null) {
            optionsLoader.release();
        }
    }

    /**
     * Callback for options fetched.
     */
    public interface Callback {
        void onOptionsReceived(DownloadOptions options);
        void onOptionsNotReceived(ErrorDescription errDesc);
    }

}
