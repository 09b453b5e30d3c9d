/*
 * Loads a source described by metadata at the source URL and plays it through the base ExoPlayer
 * wiring as an HLS item with optional WebVTT subtitles. loadMedia parses the metadata, fills
 * inherited fields (captionUrl, offlineToken, durationMs, captions, mediaId, currentMedia,
 * playerOption) and posts to the main handler either a LoadError as message 1 or a payload-free
 * message 2. buildMediaItem later turns the stored manifest URL and captions into a MediaItem.
 * toPlaybackError translates player failures into numeric codes with ErrorInfo details. One static
 * cookie manager is installed as the process default when none exists, and stop clears the
 * manifest URL.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;

import com.ralronia.aegis.core.config.PlayerUtils;
import com.ralronia.aegis.core.device.Session2;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.offline.DownloadStatus;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Non-secure HLS player implementation
 */
public final class VdoPlayerImpl extends ExoPlayerBase {

    /**
     * Shared by all instances and created in the static initializer; it only takes effect once
     * enableCookies installs it as the default handler.
     */
    private static final CookieManager cookieManager;

    /**
     * Set from the parsed metadata in loadMedia and read by buildMediaItem; cleared by stop.
     */
    private String playbackUrl;

    public VdoPlayerImpl(
            Context context,
            Player mediaPlayer,
            SurfaceView surfaceView,
            Session2 deviceProfile) {
        super(context, mediaPlayer, surfaceView, deviceProfile);
    }

    /**
     * Copies title into captionUrl, description into offlineToken and duration into durationMs; an
     * empty description becomes "NA", so "" gives "NA" while "abc" is kept.
     */
    private void applyStatus(MetaParser status) {
        captionUrl = status.getTitle();
        offlineToken = status.getDescription().isEmpty() ? "NA" : status.getDescription();
        durationMs = status.getDurationMillis();
    }

    private void enableCookies() {
        // Leaves any existing process-wide handler in place, so this class's cookie policy applies
        // only when no handler was set earlier.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(cookieManager);
        }
    }

    @Override
    protected void loadMedia(final VdoPlayerApi.SourceParams params) {
        MetaParser status;
        try {
            // Any failure from parsing through reading the manifest URL aborts the load with code
            // 3100, and nothing after this block runs.
            status = new MetaParser(params.url);
            applyStatus(status);

            // populate captions, for online or paused offline
            captions.clear();
            // Captions are filled for online playback, or for offline playback whose status is
            // paused; for a non-paused offline source the list stays empty after clear.
            if (!params.initParams.offlinePlayback || params.status.isPaused()) {
                status.fillCaptions(captions);
            }

            // manifest url, used when building the MediaItem
            playbackUrl = status.getH6Manifest();
        } catch (final Exception e) {
            VdoUtils.logError("VdoNonSecure", Log.getStackTraceString(e));
            String errorMessage = ErrorMessages.getErrorMessage(3100);
            ErrorInfo errorInfo = new ErrorInfo(e.getClass().getSimpleName(), -1, null, e.getMessage());
            // Posts a LoadError as message 1 to the main handler and returns, so currentMedia and
            // playerOption are not set for this load.
            mainHandler.obtainMessage(1, new LoadError(3100, errorMessage, errorInfo)).sendToTarget();
            return;
        }

        try {
            // Only the listed exception types map to 4101; any other exception thrown here
            // propagates out of loadMedia.
            mediaId = VdoUtils.decodeVideoId(params.initParams.playbackInfo);
        } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
            VdoUtils.logError("VdoNonSecure", Log.getStackTraceString(e));
            String errorMessage = ErrorMessages.getErrorMessage(4101);
            ErrorInfo errorInfo = new ErrorInfo(e.getClass().getSimpleName(), -1, null, e.getMessage());
            mainHandler.obtainMessage(1, new LoadError(4101, errorMessage, errorInfo)).sendToTarget();
            return;
        }

        // Uses the same offline and paused test as the caption step: offline and not paused gives
        // 2, otherwise 1, so online playback always gives 1.
        int mediaType = params.initParams.offlinePlayback && !params.status.isPaused() ? 2 : 1;
        currentMedia = new MediaInfo(mediaType, mediaId, captionUrl, offlineToken, durationMs);

        enableCookies();

        String offlineScrubbingPreviewUrl = "";

        // A failure here does not stop the load: the error is logged and an empty PlayerOption is
        // used, so message 2 is still posted.
        try {
            if (params.download != null) {
                // Without a download the preview URL stays the empty string.
                offlineScrubbingPreviewUrl = DownloadStatus.getOfflineScrubbingPreviewUrl(params.download);
            }
            playerOption = status.createPlayerOption(params.initParams.mediaId, params.initParams.configMap, offlineScrubbingPreviewUrl);
        } catch (Exception e) {
            VdoUtils.logError("VdoNonSecure", Log.getStackTraceString(e));

            playerOption = new PlayerOption();
        }

        // Reached only when both earlier steps succeeded; the message carries no payload.
        mainHandler.obtainMessage(2).sendToTarget();
    }

    @Override
    protected void prepareSource() {
    }

    @Override
    protected MediaItem buildMediaItem(Handler mainHandler, String userAgent, PlayerUtils.SecurityLevel level) {
        Uri uri = Uri.parse(playbackUrl);

        MediaItem mediaItem = new MediaItem.Builder()
                .setMediaId(playbackRequest.status.getTag())
                .setUri(uri)
                .setMimeType(MimeTypes.APPLICATION_M3U8)
                .build();

        // Without captions the bare HLS item is returned unchanged.
        if (captions.isEmpty()) {
            return mediaItem;
        }

        try {
            List<MediaItem.SubtitleConfiguration> subtitles = new ArrayList<>();

            for (Caption c : captions) {
                Uri captionUri = Uri.parse(c.getUrl());

                // Every caption is declared as WebVTT, whatever its URL points to.
                MediaItem.SubtitleConfiguration subtitle = new MediaItem.SubtitleConfiguration.Builder(captionUri)
                        .setMimeType(MimeTypes.TEXT_VTT)
                        .setLanguage(c.getLang())
                        .setLabel(c.getLabel())
                        .build();

                subtitles.add(subtitle);
            }

            return mediaItem.buildUpon().setSubtitleConfigurations(subtitles).build();
        } catch (Exception e) {
            VdoUtils.logError("VdoNonSecure", Log.getStackTraceString(e));
            return mediaItem;
        }
    }

    @Override
    protected LoadError toPlaybackError(PlaybackException error) {
        ExoPlaybackException playbackException = (ExoPlaybackException) error;

        int code;
        // The label goes into ErrorInfo: "source" for TYPE_SOURCE, "renderer" for TYPE_RENDERER
        // and "unexpected" for any other type.
        String source = playbackException.type == ExoPlaybackException.TYPE_SOURCE
                ? "source"
                : (playbackException.type == ExoPlaybackException.TYPE_RENDERER
                ? "renderer"
                : "unexpected");

        Exception cause = null;
        int httpResponseCode = -1;
        String uri = null;

        if (playbackException.type == ExoPlaybackException.TYPE_SOURCE) {
            cause = playbackException.getSourceException();
            if (cause instanceof HttpDataSource.HttpDataSourceException) {
                try {
                    // If the data spec or its URI is missing, the NullPointerException is
                    // swallowed and uri stays null, which sends the error down the non-manifest
                    // branch.
                    uri = ((HttpDataSource.HttpDataSourceException) cause).dataSpec.uri.toString();
                } catch (NullPointerException e) {
                    // no-op
                }

                if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                    // Only InvalidResponseCodeException carries a status; other
                    // HttpDataSourceExceptions keep -1 and land in the fallback code of their
                    // branch.
                    httpResponseCode = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                }

                // Manifest requests are told apart by "m3u8" in the URI: a 404 there gives 5132, a
                // 503 gives 5133 and no status gives 5130; the same cases on other URIs give 5112,
                // 5113 and 5114.
                if (null != uri && uri.contains("m3u8")) {
                    if (httpResponseCode >= 400 && httpResponseCode < 500) {
                        code = 5132;
                    } else if (httpResponseCode >= 500 && httpResponseCode < 600) {
                        code = 5133;
                    } else {
                        code = 5130;
                    }
                } else {
                    if (httpResponseCode >= 400 && httpResponseCode < 500) {
                        code = 5112;
                    } else if (httpResponseCode >= 500 && httpResponseCode < 600) {
                        code = 5113;
                    } else {
                        code = 5114;
                    }
                }
            } else if (cause instanceof ParserException) {
                code = 6130;
            } else if (cause instanceof FileNotFoundException) {
                code = 5162;
            } else {
                code = 5110;
            }
        } else if (playbackException.type == ExoPlaybackException.TYPE_RENDERER) {
            cause = playbackException.getRendererException();
            // Crypto failures get a code per crypto error kind; decoder setup failures get 6122
            // and any other renderer failure gets 6120.
            if (cause instanceof MediaCodec.CryptoException) {
                code = mapCryptoError((MediaCodec.CryptoException) cause);
            } else if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                code = 6122;
            } else {
                code = 6120;
            }
        } else {
            cause = playbackException.getUnexpectedException();
            // hasSurfaceError comes from the base class; a match gives 6121, anything else 6101.
            if (hasSurfaceError(cause)) {
                code = 6121;
            } else {
                code = 6101;
            }
        }

        // ErrorInfo keeps the stack trace of the cause, while the log line adds the trace of the
        // wrapping error.
        String details = cause != null ? Log.getStackTraceString(cause) : null;
        ErrorInfo errorInfo = new ErrorInfo(source, httpResponseCode, uri, details);
        VdoUtils.logError("VdoNonSecure", "epError: " + errorInfo.toString() + "--" + Log.getStackTraceString(error));
        String errorMessage = ErrorMessages.getErrorMessage(code);
        return new LoadError(code, errorMessage, errorInfo);
    }

    /**
     * Maps the five listed MediaCodec crypto error codes to 6190 through 6194 in the order shown;
     * any code not listed gives 6196.
     */
    private static int mapCryptoError(MediaCodec.CryptoException e) {
        switch (e.getErrorCode()) {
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

    @Override
    public void stop() {
        super.stop();
        // Cleared after the base stop, so loadMedia must run again to set it before the next
        // buildMediaItem.
        playbackUrl = null;
    }

    @Override
    public void release3() {
        super.release3();
    }

    @Override
    public com.ralronia.aegis.media.PlayerOption getPlayerOptions() {
        return playerOption;
    }


    static {
        // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that set them.
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }
}
