/*
 * Plays HLS streams. loadMedia parses the source details, captions and player options on the
 * calling thread, then runs fetchMeta on a dedicated network HandlerThread. A successful fetch
 * stores the stream URL and media fields, sends text overlays and cookies on their way, and posts
 * message 2 to the main handler. A failed fetch posts message 1 carrying a LoadError.
 * buildMediaItem needs hlsUrl, so it works only after a successful fetch, and toPlaybackError maps
 * ExoPlaybackException types and causes to numeric error codes.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.offline.Download;

import com.ralronia.aegis.BuildConfig;
import com.ralronia.aegis.core.config.PlayerUtils;
import com.ralronia.aegis.core.device.Session2;
import com.ralronia.aegis.core.http.HttpClient;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.FetchException;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.responses.ApiResponse;
import com.ralronia.aegis.core.watermark.WatermarkConfig;

import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.player.VdoInitParams;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class HlsPlayer extends ExoPlayerBase {
  /**
   * Started in the constructor and quit in release3; each metadata fetch runs on it.
   */
  private final HandlerThread networkThread;
  private final Handler networkHandler;
  /**
   * Written on the network thread by fetchMeta and cleared by stop.
   */
  private String hlsUrl, metaResponse;
    
  /**
   * Shared by all instances and installed only when no default handler exists.
   * ACCEPT_ORIGINAL_SERVER keeps only cookies set by the server that sent them.
   */
  private static final CookieManager defaultCookieManager;
  static {
    defaultCookieManager = new CookieManager();
    defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
  }

  public HlsPlayer(Context context, Player exoPlayer, SurfaceView surfaceView, Session2 evtSession) {
    super(context, exoPlayer, surfaceView, evtSession);
    networkThread = new HandlerThread("VdoHls:NetworkThread");
    networkThread.start();
    networkHandler = new Handler(networkThread.getLooper());
  }

  /**
   * GETs the metadata endpoint with the token appended to the query. The body is base64-encoded
   * JSON carrying url, id, title, duration and optional description and annotations.
   */
  private void fetchMeta(String token) throws IOException, JSONException {
    String META_URI = BuildConfig.baseUrl("https://meta.example") + "/a/?p=hls&o=";

    String metaRequestUrl = META_URI + token;
    URL url = new URL(metaRequestUrl);
    HttpClient metaClient = new HttpClient(super.context);
    ApiResponse apiResponse = metaClient.get(url);
    final int httpCode = apiResponse.getCode();
    // Both conditions must hold, so a successful 204 goes to the error branch and gets code 5120.
    if (apiResponse.isSuccessful() && apiResponse.getCode() == 200) {
      String response = apiResponse.getBody();
      String decoded = new String(android.util.Base64.decode(response, Base64.DEFAULT));
      VdoUtils.logDebug("response_decoded", decoded);
      metaResponse = decoded;
      JSONObject responseObj = new JSONObject(decoded);
      final String metaUrl = responseObj.getString("url");
      VdoUtils.logDebug("targetUrl", metaUrl);
      hlsUrl = metaUrl;
      super.mediaId = responseObj.getString("id");
      super.captionUrl = responseObj.getString("title");
      // A missing description becomes "NA".
      super.offlineToken = responseObj.has("description") ? responseObj.getString("description") : "NA";
      // Duration is an integer string in seconds; for example, "95" becomes 95000 ms.
      super.durationMs = Integer.parseInt(responseObj.getString("duration")) * 1000;
      super.currentMedia = new MediaInfo(1, mediaId, captionUrl, offlineToken, durationMs);
      // Overlay and metric failures are only logged, so they never stop the ready message.
      try {
        if (responseObj.has("annotations")) {
          String annotations = responseObj.getString("annotations");
          dispatchAnnotations(annotations);
        }
      } catch (Exception ex) {
        VdoUtils.logError("VdoHls", Log.getStackTraceString(ex));
      }
      try {
        notifyMetaReady(metaResponse);
      } catch (Exception ex) {
        VdoUtils.logError("VdoHls", Log.getStackTraceString(ex));
      }

      if (apiResponse.getHeaders() != null) {
        // Cookies are stored before the ready message is posted.
        storeCookies(apiResponse.getHeaders().toMultimap());
      }
      // Message 2 carries no payload; message 1 below carries the LoadError.
      super.mainHandler.obtainMessage(2).sendToTarget();
    } else {
      VdoUtils.logDebug("VdoHls", "meta call failed: " + httpCode);
      String errorMessage = "metaError";
      if (apiResponse.getErrorMessage() != null && !apiResponse.getErrorMessage().isEmpty()) {
        errorMessage = apiResponse.getErrorMessage();
      }
      int errorCode;
      String parsedMsg = null;
      // 4xx maps to 5122 and tries the server's base64 message; 5xx maps to 5123; anything else
      // maps to 5120. For example, 404 gives 5122, and 503 gives 5123 with the stock message.
      if (httpCode >= 400 && httpCode < 500) {
        errorCode = 5122;
        parsedMsg = parseErrorMessage(errorMessage);
      }
      else if (httpCode >= 500 && httpCode < 600) {
        errorCode = 5123;
      } else {
        errorCode = 5120;
      }
      // Used when the body had no readable message and for all non-4xx codes.
      if (parsedMsg == null) {
        parsedMsg = ErrorMessages.getErrorMessage(errorCode);
      }
      ErrorInfo metaError = new ErrorInfo("metaError", httpCode, metaRequestUrl, errorMessage);
      LoadError loadError = new LoadError(errorCode, parsedMsg, metaError);
      super.mainHandler.obtainMessage(1, loadError).sendToTarget();
    }
  }

  /**
   * Overlays are parsed on the network thread but delivered on the main thread. An empty result,
   * or a listener reference that yields null, delivers nothing.
   */
  private void dispatchAnnotations(String jsonArrStr) throws JSONException {
    final WatermarkConfig[] configs = VdoUtils.parseTextOverlays(jsonArrStr);
    if (configs.length == 0) {
      return;
    }
    super.mainHandler.post(() ->  {
        VdoPlayerApi.TracksListener capListener = (VdoPlayerApi.TracksListener) super.captionListenerRef.get();
        if (capListener != null) {
          capListener.onTracks(configs);
        }});
  }

  /**
   * Casts the default handler to CookieManager, so it relies on ensureCookieHandler having run in
   * loadMedia. Only the first cookie of each Set-Cookie line is kept, stored with no URI.
   */
  private void storeCookies(Map headers) {
    if (headers == null) return;
    CookieManager manager = (CookieManager) CookieHandler.getDefault();
    // toMultimap() gives lower-case header names; a response without cookies has none.
    List<String> cookies = (List) headers.get("set-cookie");
    if (cookies == null) return;
    for (String c : cookies) {
      HttpCookie cookie = HttpCookie.parse(c).get(0);
      manager.getCookieStore().add(null, cookie);
    }
  }

  // Installs the shared cookie manager when no default cookie handler is set.
  private void ensureCookieHandler() {
    // An existing default handler is left in place.
    if (CookieHandler.getDefault() == null) {
      CookieHandler.setDefault(defaultCookieManager);
    }
  }

  /**
   * Records the decoded metadata JSON as the "hlsMeta" metric; skipped when there is no logger.
   */
  private void notifyMetaReady(String response) {
    Session2 logger = super.eventLogger;
    if (logger != null) {
      logger.addMetric("hlsMeta", response);
    }
  }
  /**
   * Expects base64 JSON with a "message" field. Any failure returns null, so the caller falls back
   * to the stock message.
   */
  private static String parseErrorMessage(String encoded) {
    try {
      String decoded = new String(android.util.Base64.decode(encoded, Base64.DEFAULT));
      JSONObject obj = new JSONObject(decoded);
      return obj.getString("message");
      // ignore parsing errors/exceptions for error strings
    } catch (Exception ex) { return null; }
  }



  @Override public void release3() {
    super.release3();
    // Quitting the looper drops any metadata fetch still queued.
    networkThread.quit();
  }

  @Override public void stop() {
    super.stop();
    // After stop, buildMediaItem cannot run until a new fetch sets hlsUrl again.
    hlsUrl = null;
    metaResponse = null;
  }

  @Override public PlayerOption getPlayerOptions() {
    return playerOption;
  }

  /**
   * Order matters: parse the details, install the cookie handler, build the player options, then
   * queue the asynchronous metadata fetch.
   */
  @Override protected void loadMedia(VdoPlayerApi.SourceParams sourceParams) {
    try {
      // If parsing fails, mediaDetails keeps its earlier value. A failure in createPlayerOption
      // below is caught and replaced by a default PlayerOption.
      mediaDetails = new MetaParser(sourceParams.url);
      captions.clear();
      // Captions are read from the parsed details only for online playback. Offline playback
      // starts with an empty list.
      final boolean onlinePlayback = sourceParams.status.isBlocked();
      if (onlinePlayback) {
        mediaDetails.fillCaptions(captions);
      }
    } catch (FetchException ex) {
      VdoUtils.logError("VdoHls", Log.getStackTraceString(ex));
    }

    // Must run before fetchMeta, because storeCookies casts the default handler.
    ensureCookieHandler();

    String previewUrl = "";
    try {
      Download download = sourceParams.download;
      // Only downloaded media has a scrubbing preview URL; otherwise it is empty.
      previewUrl = download == null ? "" : DownloadStatus.getOfflineScrubbingPreviewUrl(download);
      playerOption = mediaDetails.createPlayerOption(sourceParams.initParams.mediaId, sourceParams.initParams.configMap, previewUrl);
    } catch (Exception ex) {
      VdoUtils.logError("VdoHls", Log.getStackTraceString(ex));
      playerOption = new PlayerOption();
    }

    // Fetch errors become message 1: an IOException gives 5124, and a JSONException gives 3100.
    networkHandler.post(() -> {
        try {
            fetchMeta(sourceParams.initParams.token);
        } catch (IOException ioex) {
          String message = "meta data error: " + Log.getStackTraceString(ioex);
          VdoUtils.logError("VdoHls", message);
          String errorMessage = ErrorMessages.getErrorMessage(5124);
          ErrorInfo metaError = new ErrorInfo("IOException", -1, null, ioex.getMessage());
          LoadError loadError = new LoadError(5124, errorMessage, metaError);
          super.mainHandler.obtainMessage(1, loadError).sendToTarget();
        } catch (JSONException jex) {
          String message = "meta data error: " + Log.getStackTraceString(jex);
          VdoUtils.logError("VdoHls", message);
          String errorMessage = ErrorMessages.getErrorMessage(3100);
          ErrorInfo metaError = new ErrorInfo("JSONException", -1, null, jex.getMessage());
          LoadError loadError = new LoadError(3100, errorMessage, metaError);
          super.mainHandler.obtainMessage(1, loadError).sendToTarget();
        }
    });

  }

  /**
   * Nothing to prepare here; the source is described entirely by buildMediaItem.
   */
  @Override protected void prepareSource() {
    return;
  }

  @Override protected MediaItem buildMediaItem(Handler action, String playerId, PlayerUtils.SecurityLevel securityLevel) {
    Uri hlsUri = Uri.parse(hlsUrl);
    MediaItem.Builder itemBuilder = new MediaItem.Builder()
                                                 .setUri(hlsUri)
                                                 .setMimeType("application/x-mpegURL");
    // Without captions, the item is just the HLS stream.
    if (captions.isEmpty()) return itemBuilder.build();
    try {
      List<MediaItem.SubtitleConfiguration> subtitles = new ArrayList<>();
      for (Caption caption: captions) {
        // Each caption is added as a WebVTT side-loaded subtitle with its language and label.
        Uri capUri = Uri.parse(caption.getUrl());
        MediaItem.SubtitleConfiguration subtitleConfiguration = new MediaItem.SubtitleConfiguration.Builder(capUri)
                                                                .setMimeType("text/vtt")
                                                                .setLanguage(caption.getLang())
                                                                .setLabel(caption.getLabel())
                                                                .build();
        subtitles.add(subtitleConfiguration);
      }
      return itemBuilder
                   .setSubtitleConfigurations(subtitles)
                   .build();
    } catch (Exception ex) {
      // Any failing caption drops all subtitles, and the plain stream item is returned.
      VdoUtils.logError("VdoHls", Log.getStackTraceString(ex));
    }
    return itemBuilder.build();
  }

  @Override protected LoadError toPlaybackError(PlaybackException playbackError) {
    // Assumes the player reports ExoPlaybackException.
    ExoPlaybackException exoPlaybackException = (ExoPlaybackException) playbackError;

    // The type is the reason the playback error occurred, one of: TYPE_SOURCE, TYPE_RENDERER or TYPE_UNEXPECTED
    String exType = "unexpected";
    Exception exceptionCause = null;
    String url = null;
    int responseCode = -1;
    int errorCode;
    // Playlist URLs containing "m3u8" get 513x codes, and other HTTP loads get 511x. For example,
    // a segment 404 gives 5112, a playlist 503 gives 5133, and a playlist error without a status
    // code gives 5130, because responseCode stays -1.
    if (exoPlaybackException.type == ExoPlaybackException.TYPE_SOURCE) {
      exType = "source";
      exceptionCause = exoPlaybackException.getSourceException();
      if (exceptionCause instanceof HttpDataSource.HttpDataSourceException) {
        try {
          url = ((HttpDataSource.HttpDataSourceException) exceptionCause).dataSpec.uri.toString();
        } catch (NullPointerException ex) {
            // ignore
        }

        if (exceptionCause instanceof HttpDataSource.InvalidResponseCodeException) {
          HttpDataSource.InvalidResponseCodeException rce = (HttpDataSource.InvalidResponseCodeException) exceptionCause;
          responseCode = rce.responseCode;
        }
        if (url != null && url.contains("m3u8")) {
          if (responseCode >= 400 && responseCode < 500) {
            errorCode = 5132;
          } else if (responseCode >= 500 && responseCode < 600) {
            errorCode = 5133;
          } else {
            errorCode = 5130;
          }
        } else if (responseCode >= 400 && responseCode < 500) {
          errorCode = 5112;
        } else if (responseCode >= 500 && responseCode < 600) {
          errorCode = 5113;
        } else {
          errorCode = 5114;
        }
      } else if (exceptionCause instanceof ParserException) {
        // Malformed media or manifests give 6130; any other source failure gives 5110.
        errorCode = 6130;
      } else {
        errorCode = 5110;
      }
    }
    else if (exoPlaybackException.type == ExoPlaybackException.TYPE_RENDERER) {
      // A decoder that fails to initialize gives 6122; other renderer errors give 6120.
      exType = "renderer";
      exceptionCause = exoPlaybackException.getRendererException();
      if (exceptionCause instanceof MediaCodecRenderer.DecoderInitializationException) {
        // handle DecoderException
        errorCode = 6122;
      } else {
        errorCode = 6120;
      }
    }
    else {
      exType = "unexpected";
      exceptionCause = exoPlaybackException.getUnexpectedException();
      // Surface problems give 6121; any other unexpected error gives 6101.
      if (hasSurfaceError(exceptionCause)) {
        errorCode = 6121;
      } else {
        errorCode = 6101;
      }
    }

    String stackTrace = exceptionCause != null
        ? Log.getStackTraceString(exceptionCause) : null;
    // responseCode is -1 unless the cause carried an HTTP status, and url is set only for HTTP
    // data source errors.
    ErrorInfo exoError = new ErrorInfo(exType, responseCode, url, stackTrace);
    VdoUtils.logError("VdoHls", "epError: " + exoError + "--" + Log.getStackTraceString(exoPlaybackException));
    final String errorMessage = ErrorMessages.getErrorMessage(errorCode);
    return new LoadError(errorCode, errorMessage, exoError);
  }
}
