/*
 * Plays a single media URL from the init params, with an optional Widevine license URL, using
 * ExoPlayerBase's playback flow. loadMedia parses both URIs, installs a shared cookie manager if
 * none is set, and builds the PlayerOption from MetaParser, falling back to defaults; it then
 * sends message 2 to the main handler. If the URLs fail to parse, it instead sends message 1
 * carrying a LoadError with code 4101. buildMediaItem adds a DRM configuration only when a license
 * URI exists. toPlaybackError sorts source, renderer and unexpected failures into numeric codes
 * and attaches an ErrorInfo with the type, HTTP status, failed URL and stack trace.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;

import com.ralronia.aegis.core.config.PlayerUtils.SecurityLevel;
import com.ralronia.aegis.core.device.Session2;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.media.PlayerOption;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/** Player for a media URL and optional license URL given in the init params.
 * <p>
 * This class extends ExoPlayerBase class to reuse some code.
 * */

public final class VdoExternalPlayer extends ExoPlayerBase {

    private static final String TAG = "VdoExternalPlayer";

    /**
     * One cookie manager is shared by every instance in the process and accepts cookies only from
     * the server that set them.
     */
    private static final CookieManager cookieManager;
    static {
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private Uri mediaUri;
    private Uri licenseUri;

    public VdoExternalPlayer(Context appContext, Player exoplayer, SurfaceView surfaceView, Session2 session) {
        super(appContext, exoplayer, surfaceView, session);
    }

    private void installCookieManager() {
        // An existing default cookie handler is kept, so cookies then go to whatever handler was
        // installed first.
        CookieHandler currentHandler = CookieHandler.getDefault();
        if (currentHandler == null) {
            CookieHandler.setDefault(cookieManager);
        }
    }

    private static int mapCryptoError(MediaCodec.CryptoException exception) {
        // Each listed crypto error code gets its own number; any other crypto error shares 6196.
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

    @Override
    public void release3() {
        super.release3();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public PlayerOption getPlayerOptions() {
        return super.playerOption;
    }

    @Override
    protected void loadMedia(VdoPlayerApi.SourceParams params) {
        // parse the URIs
        try {
            // Any exception while reading or parsing the URLs is reported as 4101, with the
            // exception class and message, status -1 and no URL.
            mediaUri = Uri.parse(params.initParams.mediaUrl);
            if (params.initParams.licenseUrl != null) {
                licenseUri = Uri.parse(params.initParams.licenseUrl);
            }
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
            String errorMsg = ErrorMessages.getErrorMessage(4101);
            ErrorInfo errorInfo = new ErrorInfo(e.getClass().getSimpleName(),
                    -1, null, e.getMessage());
            LoadError error = new LoadError(4101,
                    errorMsg, errorInfo);
            mainHandler.obtainMessage(1, error).sendToTarget();
            // Returning here skips the option fetch and message 2, so only the error message
            // reaches the handler.
            return;
        }
        installCookieManager();

        // fetch player options
        try {
            // If parsing the meta or building the options fails, a default PlayerOption is used,
            // so message 2 is still sent.
            MetaParser parser = new MetaParser(params.url);
            playerOption = parser.createPlayerOption(params.initParams.mediaId, params.initParams.configMap);
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
            playerOption = new PlayerOption();
        }

        mainHandler.obtainMessage(2).sendToTarget();
    }

    @Override
    protected void prepareSource() {
        // do nothing
    }

    @Override
    protected MediaItem buildMediaItem(Handler mainHandler,
                                       final String userAgent,
                                       SecurityLevel securityLevel) {
        // mediaUri is set in loadMedia, so this must run after a successful load; userAgent and
        // securityLevel are not used here.
        MediaItem.Builder builder = new MediaItem.Builder().setUri(mediaUri);
        MediaItem.DrmConfiguration drmConfiguration = null;
        if (licenseUri!= null) {
            drmConfiguration = new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                    .setLicenseUri(licenseUri).build();
        }
        // A null DRM configuration leaves the item unencrypted, as when no license URL was given.
        builder.setDrmConfiguration(drmConfiguration);
        return builder.build();
    }

    @Override
    protected LoadError toPlaybackError(PlaybackException error) {
        int pbErrorCode;
        ExoPlaybackException exoPlaybackException = (ExoPlaybackException) error;

        // The type label stays "unexpected" for failures that are neither source nor renderer
        // failures.
        String type = "unexpected";
        if (exoPlaybackException.type == ExoPlaybackException.TYPE_SOURCE) {
            type = "source";
        } else if (exoPlaybackException.type == ExoPlaybackException.TYPE_RENDERER) {
            type = "renderer";
        }
        String failedUrl = null;
        int responseCode = -1;
        Exception cause;

        if (exoPlaybackException.type == ExoPlaybackException.TYPE_SOURCE) {
            cause = exoPlaybackException.getSourceException();
            if (cause instanceof DrmSession.DrmSessionException) {
                // DRM session failures in the source all map to 5155, whatever their inner cause.
                pbErrorCode = 5155;

            } else if (cause instanceof HttpDataSource.HttpDataSourceException) {
                try {
                    // A missing data spec or URI leaves failedUrl null, which then counts as a
                    // non-asset URL.
                    failedUrl = ((HttpDataSource.HttpDataSourceException) cause).dataSpec.uri.toString();
                } catch (NullPointerException e) {}
                if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                    // Only invalid response codes carry a status; other HTTP failures, such as
                    // connection errors, keep -1.
                    responseCode = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                }

                // check if content related
                final boolean isAssetURL = ((failedUrl != null) && (failedUrl.contains("m3u8")));

                if (isAssetURL) {
                    if (responseCode >= 400 && responseCode < 500) {
                        pbErrorCode = 5132;

                    } else if (responseCode >= 500 && responseCode < 600) {
                        pbErrorCode = 5133;

                    } else {
                        pbErrorCode = 5162;
                    }

                } else { // not a content URL
                    if (responseCode >= 400 && responseCode < 500) {
                        pbErrorCode = 5112;

                    } else if (responseCode >= 500 && responseCode < 600) {
                        pbErrorCode = 5113;

                    } else {
                        pbErrorCode = 5114;
                    }
                }
            } else if (cause instanceof ParserException) {
                pbErrorCode = 6130;

            } else if (cause instanceof FileDataSource.FileDataSourceException) {
                // File read failures share 5162 with status-less failures on asset URLs.
                pbErrorCode = 5162;

            } else {
                pbErrorCode = 5110;
            }
        } else if (exoPlaybackException.type == ExoPlaybackException.TYPE_RENDERER) {
            cause = exoPlaybackException.getRendererException();
            if (cause instanceof MediaCodec.CryptoException) {
                // Special case DRM failures.
                MediaCodec.CryptoException cryptoError =
                        (MediaCodec.CryptoException) cause;
                // Codec crypto failures are mapped by their platform error code through
                // mapCryptoError.
                pbErrorCode = mapCryptoError(cryptoError);

            } else if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                pbErrorCode = 6122;

            } else {
                pbErrorCode = 6120;
            }
        } else {
            cause = exoPlaybackException.getUnexpectedException();
            // hasSurfaceError comes from ExoPlayerBase and separates surface problems (6121) from
            // other unexpected errors (6101).
            if (hasSurfaceError(cause)) {
                 pbErrorCode = 6121;

            } else {
                pbErrorCode = 6101;
            }
        }

        // ErrorInfo records the type label, the status or -1, the failed URL or null, and the
        // stack trace of the chosen cause.
        ErrorInfo errorInfo = new ErrorInfo(type, responseCode, failedUrl, Log.getStackTraceString(cause));
        VdoUtils.logError(TAG, "epError: " + errorInfo.toString() + "--" + Log.getStackTraceString(exoPlaybackException));
        // The message is looked up from the final code, so the message and code of a LoadError
        // always agree.
        String errorMessage = ErrorMessages.getErrorMessage(pbErrorCode);
        return new LoadError(pbErrorCode, errorMessage, errorInfo);
    }
}
