/*
 * Turns a set of init params into the source parameters a player needs, delivering them through
 * Listener.onSpecReady. load resolves the media key and any stored download, then fetchMeta gets
 * the meta JSON from one of four places: a built-in default, an offline download or database
 * entry, a cached server config, or a MetaFetcher request that answers through the MetaListener
 * callbacks. prepareSpec parses the meta and picks a stream type on a background thread, and
 * notifyPlayerReady builds the params on the main thread. Session reports made before attachCdm
 * sets the Session2 wait in pendingActions. Every failure becomes a numbered LoadError sent
 * through dispatchError, and the posted callbacks check the released flag before acting.
 */
package com.ralronia.aegis.core.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.exoplayer.offline.Download;

import com.google.common.base.Charsets;
import com.ralronia.PlaybackInfo;
import com.ralronia.aegis.BuildConfig;
import com.ralronia.aegis.core.config.ErrorLanguageStore;
import com.ralronia.aegis.core.config.ErrorMessageProvider;
import com.ralronia.aegis.core.config.PlayerUtils;
import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.device.PlaybackSessionManager;
import com.ralronia.aegis.core.device.Session2;
import com.ralronia.aegis.core.download.DownloadTracker;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.media.CdmInfo;
import com.ralronia.aegis.core.media.DeviceCapabilities;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.FetchException;
import com.ralronia.aegis.core.meta.LanguageFetcher;
import com.ralronia.aegis.core.meta.MetaFetcher;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.meta.PlayerOptions;
import com.ralronia.aegis.core.session.ServerConfig;
import com.ralronia.aegis.core.session2.SessionStore;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.player.PlaybackState;
import com.ralronia.aegis.player.VdoInitParams;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MetaFetcher.MetaListener, so the network request started in fetchMeta reports back
 * through onMetaReceived, onMetaNotReceived and onMetaUrlFailed.
 */
final public class LoadSpecPreparer implements MetaFetcher.MetaListener {

  /**
   * Callbacks to the owner; onError2 and onSpecReady receive the tag passed to load, unchanged.
   */
  interface Listener {

    /**
     * Posted to the main handler with the raw meta text as soon as prepareSpec has parsed it,
     * before any stream type is chosen.
     */
    void onMetaLoaded(String meta);

    void onError2(Object tag, ErrorDescription errorDescription);

    /**
     * Final success callback, invoked from notifyPlayerReady on the main thread; the session
     * passed here may be null.
     */
    void onSpecReady(Object tag, VdoPlayerApi.SourceParams params, StreamType streamType, Session2 session2);
  }

  /**
   * Created in load. fetchMeta, attachCdm and the tech-picking task read isReadyToPlay from it, so
   * load must run before any of them.
   */
  PlayerState loadOptions;

  /**
   * Set as a side effect of hasDownload and resolveDownload; null means no stored download, which
   * sends key info and offline meta lookups to keyManager instead.
   */
  private Download download = null;
  /**
   * Set only by resolveDownload, from the download's "saved_offline" flag.
   */
  private boolean isOffline = false;

  private final PlaybackState playbackState;
  private final Listener listener;
  private Object listenerTag;

  // release flag to skip callbacks
  private boolean released = false;

  private final Context context;

  private final String sessionId;
  private final VdoInitParams initParams;

  /**
   * Background work posts its results and error reports here; release clears its queue so that
   * pending posts are dropped.
   */
  Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Media id computed in load; it serves as the download id, the stored-detail key, the session
   * key and the last segment of the meta URL.
   */
  private String paramsKey;

  /**
   * When true, CDM reporting and the stream-type alert are skipped, and a cached server config
   * passes its tenant as the annotation code.
   */
  final boolean skipDrm;
  /**
   * Consumer<Session2> actions queued by runWhenReady while no session exists; drained by
   * attachCdm. Both sides access it while holding this object's lock.
   */
  private final List pendingActions = new ArrayList();
  private Session2 session;

  private final MetaFetcher metaFetcher;
  /**
   * The URL of the last network meta request, overwritten with the request URL in onMetaReceived.
   */
  private String metaUrl;

  /**
   * The last meta text seen; the retry receiver reparses it instead of refetching when no retry
   * endpoint is given.
   */
  private String metaJson;

  /**
   * Parsed by prepareSpec and later read by pickTech and notifyPlayerReady; stays null if parsing
   * fails, in which case neither of them runs.
   */
  private MetaParser metaSpec = null;

  private final DbAdapter keyManager;

  /**
   * Only the difference between zero and non-zero matters: it is incremented once, on the first
   * retry broadcast.
   */
  private int retryCount = 0;

  /**
   * Only the first retry broadcast reloads. With a "retry-meta-end-point" it drops the stored meta
   * and refetches from that endpoint; without one it reuses the cached meta when there is one and
   * otherwise refetches from the offline meta path. Every later broadcast is turned into an error
   * from the intent's "error" extra.
   */
  private final BroadcastReceiver retryReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts that arrive after release, before the receiver is gone, are ignored.
      if (released) return;
      if (retryCount == 0) {
        retryCount++;

        String endPoint = intent.getStringExtra("retry-meta-end-point");
        if (endPoint != null) {
          // Clearing the stored details makes fetchMeta miss its cached ServerConfig and go to the
          // network.
          DbAdapter.getInstance(context).clearMediaItemDetails();
          LoadSpecPreparer.this.fetchMeta(paramsKey, initParams.customPlayerId, endPoint);
        } else if (metaJson != null) {
          LoadSpecPreparer.this.prepareSpec(metaJson, null);
        } else {
          LoadSpecPreparer.this.fetchMeta(paramsKey, initParams.customPlayerId, "/api/meta/o/");
        }
      } else {
        // Later broadcasts must carry a serializable LoadError under "error"; it is dispatched
        // with no meta.
        LoadError eventError = (LoadError) intent.getSerializableExtra("error");
        dispatchError(eventError, null);
      }
    }
  };

  /**
   * Registers the retry receiver immediately, so release has to be called to unregister it even if
   * load never runs.
   */
  public LoadSpecPreparer(Context context, String sessionId,
          VdoInitParams params, PlaybackState playbackState, boolean skipDrm,
          DbAdapter keyManager, Listener listener) {

    this.context = context;
    this.initParams = params;
    this.skipDrm = skipDrm;
    this.playbackState = playbackState;
    this.sessionId = sessionId;
    this.keyManager = keyManager;
    this.listener = listener;

    metaFetcher = new MetaFetcher(context);
    LocalBroadcastManager.getInstance(context).registerReceiver(retryReceiver, new IntentFilter("vdo-action-retry-playback"));
  }

  /**
   * Returns a Pair of (has download, expired). A null key, no download, or any exception gives
   * (false, false); a download saved offline gives (true, false) without an expiry check;
   * otherwise the expiry check runs, e.g. an expired download dispatches error 6187 and gives
   * (true, true). It also fills in download and isOffline.
   */
  private synchronized Pair resolveDownload(String paramsKey, Context applicationContext) {
    if (paramsKey == null) return new Pair<>(false, false);

    DownloadTracker downloadHelper =
            DownloadUtil.getDownloadHelper(applicationContext);
    Download d;
    try {
        d = downloadHelper.getDownload(paramsKey);
        download = d;
        if (d == null) return new Pair<>(false, false);

        isOffline = isSavedOffline(d);
        if (isOffline) {
          return new Pair<>(true, false);
        } else {
          DownloadStatus downloadStatus =
                  DownloadStatus.getDownloadStatus(download);
          boolean expired = downloadStatus.isExpired(applicationContext);
          if (expired) {
            // The error is dispatched here, so load can return early on an expired result without
            // reporting it again.
            int eventCode = 6187;
            dispatchError(new LoadError(eventCode, ErrorMessages.getErrorMessage(eventCode),
                    new ErrorInfo("DRM KEYS EXPIRED", -1, null, null)), null);
          }
          return new Pair<>(true, expired);
        }
      } catch (Exception e) {
        VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
        // The failure is logged as a crash and treated as "no download", so load still goes on to
        // fetch meta.
        DbAdapter.getInstance(applicationContext).logCrash(e, null, true);
        return new Pair<>(false, false);
      }

  }

  /**
   * Only checks whether a download exists for paramsKey and stores it in download; unlike
   * resolveDownload it leaves isOffline alone. An IOException counts as no download.
   */
  private boolean hasDownload() {
    if (paramsKey == null) return false;

    DownloadTracker downloadHelper =
            DownloadUtil.getDownloadHelper(context);
    
    Download d;
    try {
      d = downloadHelper.getDownload(paramsKey);
      download = d;
      if (d != null) return true;
    } catch (IOException e) {
      VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
    }
    return false;
  }

  /**
   * Picks the meta source in this order: a built-in meta for media-URL-only params, offline meta
   * for ready-to-play loads, a cached ServerConfig whose session matches, and a network request.
   * basePath chooses the endpoint: "/api/meta/o/" first, and "/api/meta/" after onMetaReceived
   * rejects the offline meta.
   */
  private void fetchMeta(String paramsKey, String customPlayerId, String basePath) {
    if (VdoUtils.isMediaUrlOnly(initParams)) {
      // Media-URL-only params have no server meta, so this fixed default player config is parsed
      // instead, and prepareSpec runs synchronously on the caller's thread.
      String mediaUrlOnlyMeta = "{\n" +
              "  \n" +
              "  \"audioOnly\": false,\n" +
              "  \"ralroniaBranding\": true,\n" +
              "  \"enableReportBug\": true,\n" +
              "  \"aspectRatio\": 1,\n" +
              "  \"playerConfig\": {\n" +
              "    \"options\": {\n" +
              "      \"collapseInSettings\": [\n" +
              "        \"chapters\"\n" +
              "      ],\n" +
              "      \"confirmBeforeAutoResume\": false,\n" +
              "      \"enableAirPlay\": true,\n" +
              "      \"enableAutoResumeLocal\": true,\n" +
              "      \"enableCaptionSearch\": true,\n" +
              "      \"enableChromecast\": false,\n" +
              "      \"enableChapters\": true,\n" +
              "      \"enableDoubleTapSkip\": true,\n" +
              "      \"enableKeyboardShortcuts\": true,\n" +
              "      \"enableLockControls\": true,\n" +
              "      \"enablePiP\": false,\n" +
              "      \"enableChromecast\": false,\n" +
              "      \"enableReportBug\": true,\n" +
              "      \"enableSaveOffline\": false,\n" +
              "      \"hideControlsOnPause\": true,\n" +
              "      \"playbackSpeedOptions\": [\n" +
              "        0.25,\n" +
              "        0.5,\n" +
              "        0.75,\n" +
              "        1,\n" +
              "        1.25,\n" +
              "        1.5,\n" +
              "        1.75,\n" +
              "        2\n" +
              "      ],\n" +
              "      \"primaryColor\": \"#FF0000\",\n" +
              "      \"showBackward\": true,\n" +
              "      \"showCaptionsControl\": true,\n" +
              "      \"showForward\": true,\n" +
              "      \"showFullScreen\": true,\n" +
              "      \"showPlayPauseBtn\": true,\n" +
              "      \"showProgressBar\": true,\n" +
              "      \"showQualityControl\": true,\n" +
              "      \"showReplayAtEnd\": true,\n" +
              "      \"showScrubbingPreview\": false,\n" +
              "      \"showSpeedControl\": true,\n" +
              "      \"showTimeText\": true,\n" +
              "      \"showVolume\": true,\n" +
              "      \"skipDuration\": 10,\n" +
              "      \"conserveVolumeAcrossSession\": true,\n" +
              "      \"conserveSpeedAcrossSession\": true,\n" +
              "      \"conserveQualityAcrossSession\": true,\n" +
              "      \"conserveSelectedCaptionLanguage\": true,\n" +
              "      \"initialPlayButtonShape\": \"circle\",\n" +
              "      \"initialDurationPosition\": \"none\"\n" +
              "    }\n" +
              "  }\n" +
              "}";
      metaJson = mediaUrlOnlyMeta;
      if (!released) prepareSpec(metaJson, null);
    } else {
      // Ready-to-play loads never use the network; the meta comes from the download or the
      // database, keyed by initParams.mediaId.
      if (loadOptions.isReadyToPlay()) {
        fetchOfflineMeta(this.initParams.mediaId);
        return;
      }

      // determine ErrorLanguage
      PlaybackInfo.ErrorMessageLanguage errorMessageLanguage = null;
      // An explicit language code wins over the system tag, and ErrorMessageProvider is loaded
      // with the stored language for that code before the request starts.
      String languageCode =
              initParams.languageCode != null ?
                      initParams.languageCode :
                      PlayerUtils.getSystemLanguageTag();
      errorMessageLanguage = ErrorLanguageStore.INSTANCE.load(languageCode);
      ErrorMessageProvider.getInstance(context).load(null, errorMessageLanguage);

      DbAdapter dbAdapter = DbAdapter.getInstance(context);
      ServerConfig serverConfig = dbAdapter.getMediaItemDetail(paramsKey);
      Session2 session2 =
              PlaybackSessionManager.getInstance().getSession(paramsKey, loadOptions.isReadyToPlay());
      // A stored detail that belongs to another session is discarded. For example, a stored
      // session id "a" while the manager holds "b" clears all stored details and falls through to
      // a network fetch.
      if (serverConfig != null && session2 != null && !Objects.equals(serverConfig.getSessionId(), session2.sessionId)) {
        dbAdapter.clearMediaItemDetails();
        serverConfig = null;
      }
      if (serverConfig == null) {
        // Built as base + basePath + paramsKey, then an optional "/player/<id>", then the token as
        // "token" for a JWT or "otp" otherwise. For example, "/api/meta/o/", key "k1", player "p2"
        // and OTP "x" give .../api/meta/o/k1/player/p2?otp=x.
        metaUrl = BuildConfig.baseUrl("https://api.example") + basePath + paramsKey;

        if (customPlayerId != null && !customPlayerId.isEmpty())
          metaUrl = metaUrl + "/player/" + customPlayerId;
        metaUrl = metaUrl + (
                VdoUtils.isJwtToken(initParams.token) ?
                        "?token=" + initParams.token :
                        "?otp=" + initParams.token
                );
        // The result arrives asynchronously through onMetaReceived or onMetaNotReceived.
        metaFetcher.start2(metaUrl, initParams.languageCode, initParams, this);
      } else {
        // On the cached path the config's license key is used as the meta text, and its session id
        // is passed to attachCdm before parsing.
        metaJson = serverConfig.getLicenseKey();
        if (!released) {
          attachCdm(serverConfig.getSessionId());
          prepareSpec(metaJson, skipDrm ? serverConfig.getTenant() : null);
        }
      }
    }
  }

  /**
   * The download's request data is UTF-8 JSON whose "dlspec" string is itself JSON holding
   * "dss.meta". Returns null without a download; a missing key throws JSONException, which
   * fetchOfflineMeta catches and reports.
   */
  private String getDssMeta() throws JSONException {
    JSONObject dlSpecAndAnnoCodeJSON = null;
    if (download != null) {
      dlSpecAndAnnoCodeJSON = new JSONObject(
              new String(download.request.data, Charsets.UTF_8));
    }
    String dlSpec = null;
    if (dlSpecAndAnnoCodeJSON != null) {
      dlSpec = dlSpecAndAnnoCodeJSON.getString("dlspec");
    }

    String dssMeta = null;
    if (dlSpec != null) {
      JSONObject dlSpecJSON = new JSONObject(dlSpec);
      dssMeta = dlSpecJSON.getString("dss.meta");
    }

    return dssMeta;
  }

  /**
   * Parses the same request data and reads "annotationCode". getBoolean also requires
   * "external_display" to be present, otherwise it throws JSONException.
   */
  private String getAnnotationCode() throws JSONException {
    JSONObject dlSpecAndAnnoCodeJSON = null;
    if (download != null) {
      dlSpecAndAnnoCodeJSON = new JSONObject(
              new String(download.request.data, Charsets.UTF_8));
    }

    String annotationCode = null;

    if (dlSpecAndAnnoCodeJSON != null) {
      annotationCode =
              dlSpecAndAnnoCodeJSON.getString("annotationCode");
      boolean isExternalDisplay =
              dlSpecAndAnnoCodeJSON.getBoolean("external_display");
    }

    return annotationCode;
  }

  /**
   * Runs the lookup on a new HandlerThread: the database when there is no download, the download
   * data otherwise. It then posts prepareSpec, or reportOfflineMetaError when no meta was found,
   * back to the main thread.
   */
  private void fetchOfflineMeta(final String paramsKey) {
    HandlerThread ht = new HandlerThread("LoadSpecPreparer");
    ht.start();
    Handler handler = new Handler(ht.getLooper());

    handler.post(() -> {
      Handler mainHandler = new Handler(Looper.getMainLooper());

      String metaData = null;
      Exception anyError = null;
      String annotationCode = null;
      try {
        if (download == null) {
          metaData = keyManager.getMetaData(paramsKey);
          annotationCode = keyManager.getAnnotationCode(paramsKey);
        } else {
          metaData = getDssMeta();
          annotationCode = getAnnotationCode();
        }
        VdoUtils.logDebug("LoadSpecPreparer", "got : " + metaData);
      } catch (Exception e) {
        anyError = e;
        VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
      }

      if (metaData != null) {
        try {
          // Runs on the background thread, before prepareSpec. A failure is only logged, so
          // prepareSpec still runs, possibly without a session.
          attachCdm(null);
        } catch (Exception e) {
          VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
        }
        final String finalMeta = metaData;
        final String finalAnnotationCode = annotationCode;
        mainHandler.post(() -> {
          if (!released) prepareSpec(finalMeta, finalAnnotationCode);
        });
      } else {
        // no meta
        final Exception finalAnyError = anyError;
        mainHandler.post(() -> {
          if (!released) reportOfflineMetaError(finalAnyError);
        });
      }
    });

    // quitSafely lets the task already posted above finish before the looper stops.
    ht.quitSafely();
  }

  /**
   * FetchException from parsing is only logged and returns with no error to the listener. The
   * language file is fetched only when the meta names a language URL that differs from the stored
   * one; otherwise the stored language is loaded. The meta is then reported, posted to
   * onMetaLoaded and saved, and the stream type is chosen on a background thread.
   */
  private void prepareSpec(String meta, String annotationCode) {
    // parse meta
    try {
      metaSpec = new MetaParser(meta);
      PlaybackInfo.ErrorMessageLanguage language = metaSpec.getLanguage();
      PlaybackInfo.ErrorMessageLanguage savedLanguage = ErrorLanguageStore.INSTANCE.load(language.getId());
      if (isLanguageChanged(savedLanguage, language)){
        new LanguageFetcher(context).fetch(metaSpec.getLanguage());
      }else {
        ErrorMessageProvider.getInstance(context).load(null, savedLanguage);
      }

    } catch (FetchException e) {
      VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
      return;
    }

    try {
      // openSession failures are logged only; the load continues.
      openSession(session, meta, metaSpec, initParams);
    } catch (Exception e) {
      VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
    }

    // session can still be null here, for example on the media-URL-only path where attachCdm has
    // not been called.
    EventReporter.reportRemote(session, metaSpec.getVersion());

    mainHandler.post(() -> listener.onMetaLoaded(meta));

    // save meta and annotation code for this session
    if (session != null)
      DbAdapter.getInstance(context)
              .saveMediaItemDetail(paramsKey,
                      session.sessionId, meta, annotationCode);

    // pick tech in background
    HandlerThread ht = new HandlerThread("bgThread");
    ht.start();
    Handler bgThread = new Handler(ht.getLooper());

    // OPEN_URL for media-URL-only params, DASH for ready-to-play offline loads, and otherwise a
    // pick from the meta's tech list. Each outcome is posted to the main thread, which checks
    // released first.
    bgThread.post(() -> {
      StreamType streamType = null;
      if (VdoUtils.isMediaUrlOnly(initParams)) streamType = StreamType.OPEN_URL;
      else if (loadOptions.isReadyToPlay()) streamType = StreamType.DASH;
      else {
        try {
          String[] techs = metaSpec.getTechNames();
          // An empty tech list is reported as 1223, separate from the 1220 used when no listed
          // tech is usable.
          if (techs.length == 0) {
            mainHandler.post(() -> {
              if (!released) reportEmptyTech(meta);
            });
            return;
          }

          streamType = pickTech(initParams.techOverride, initParams.token);
        } catch (Exception e) {
          VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
          if (!VdoUtils.isMediaUrlOnly(initParams)) mainHandler.post(() -> {
            if (!released) reportLoadError(e, meta);
          });
          return;
        }
      }

      // A null here can only come from pickTech finding no usable tech.
      if (streamType == null) {
        mainHandler.post(() -> {
          if (!released) reportUnsupportedTech(meta);
        });
        return;
      }

      // post results on the main thread
      final StreamType finalStreamType = streamType;
      mainHandler.post(() -> {
        if (!released) notifyPlayerReady(finalStreamType, meta, annotationCode);
      });
    });
    ht.quitSafely();
  }

  /**
   * The code depends on the cause: null means no meta was found (4102, type "NoOfflineMeta"), a
   * JSONException gives 3101, and any other exception gives 5125.
   */
  private void reportOfflineMetaError(Exception e) {
    int eventCode = e == null ? 4102 : e instanceof JSONException ?
            3101 :
            5125;
    String type = e != null ? e.getClass().getSimpleName() : "NoOfflineMeta";
    String message = e != null ? e.getMessage() : null;
    ErrorInfo eventData = new ErrorInfo(type, -1, null, message);
    String eventMessage = ErrorMessages.getErrorMessage(eventCode);
    dispatchError(new LoadError(eventCode, eventMessage, eventData), null);
  }

  /**
   * A 4xx status gives 5135 for 404 and 5122 otherwise; a code or message parsed from the response
   * body then overrides these. A 5xx status gives 5123, an IOException with any other status gives
   * 5124, and everything else gives 5120. For example, a 403 whose body yields only the message
   * "m" produces 5122 with "m". An empty message falls back to the standard text for the code.
   */
  private void reportMetaError(int statusCode, String metaResponse, Throwable metaError, String requestUrl) {
    int eventCode = 5120;
    String eventMessage = null;
    if (statusCode >= 400 && statusCode < 500) {
      Pair<Integer, String> p = VdoUtils.parseErrorCodeAndMessage(metaResponse);
      eventCode = statusCode == 404 ?
              5135 :
              5122;
      if (p.first != null) eventCode = p.first;
      if (p.second != null) eventMessage = p.second;
    } else if (statusCode >= 500 && statusCode < 600) {
      eventCode = 5123;
    } else if (metaError instanceof IOException) {
      eventCode = 5124;
    }
    String eventErrorType = metaError != null ?
            metaError.getClass().getSimpleName() :
            "MetaFetchFailure";
    ErrorInfo eventError =
            new ErrorInfo(eventErrorType, statusCode, requestUrl, metaResponse);
    if (eventMessage == null || eventMessage.isEmpty())
      eventMessage = ErrorMessages.getErrorMessage(eventCode);
    dispatchError(new LoadError(eventCode, eventMessage, eventError), null);
  }

  /**
   * Uses code 3102, with the exception's message as both the event message and the detail text; it
   * falls back to the standard text when that message is empty.
   */
  private void reportLoadError(Exception e, String meta) {
    int eventCode = 3102;
    String errorMessage = e.getMessage();
    if (errorMessage == null || errorMessage.isEmpty()) {
      errorMessage = ErrorMessages.getErrorMessage(eventCode);
    }
    ErrorInfo eventError = new ErrorInfo(e.getClass().getSimpleName(), -1, null, errorMessage);
    dispatchError(new LoadError(eventCode, errorMessage, eventError), meta);
  }

  private void reportEmptyTech(String meta) {
    VdoUtils.logError("LoadSpecPreparer", "tech empty");
    int eventCode = 1223;
    String eventMessage = ErrorMessages.getErrorMessage(eventCode);
    ErrorInfo eventError = new ErrorInfo("EmptyTech", -1, null, null);
    dispatchError(new LoadError(eventCode, eventMessage, eventError), meta);
  }

  private void reportUnsupportedTech(String meta) {
    VdoUtils.logError("LoadSpecPreparer", "not supported");
    int eventCode = 1220;
    String eventMessage = ErrorMessages.getErrorMessage(eventCode);
    ErrorInfo eventError = new ErrorInfo("UnsupportedTech", -1, null, null);
    dispatchError(new LoadError(eventCode, eventMessage, eventError), meta);
  }

  /**
   * Uses code 6102 with the standard message; the exception's own message goes only into the
   * detail.
   */
  private void reportFailure(Exception e, String meta) {
    int eventCode = 6102;
    String eventMessage = ErrorMessages.getErrorMessage(eventCode);
    ErrorInfo info = new ErrorInfo(e.getClass().getSimpleName(), -1, null, e.getMessage());
    dispatchError(new LoadError(eventCode, eventMessage, info), meta);
  }

  /**
   * The remote report waits in runWhenReady until a session exists, but the listener is told
   * immediately. The network type is read now, at the time of the error.
   */
  private void dispatchError(LoadError eventError, String meta) {
    // report load error for prepare errors
    String networkTypeName = VdoUtils.getNetworkTypeName(context);
    runWhenReady(session -> {
        try {
            EventReporter.reportLoadError(session, "LoadSpecPreparer", networkTypeName, eventError);
        } catch (Exception e) {
            VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
        }
    });

    // The listener is notified only when there is a detail and it is not muted; otherwise the
    // error is only reported remotely.
    if (eventError != null && eventError.detail != null && !eventError.detail.muted) {
      ErrorDescription errorDescription =
              new ErrorDescription(eventError.code, eventError.message, eventError.detail.errorCode);
      listener.onError2(listenerTag, errorDescription);
    }
  }

  /**
   * The meta's tech names are filtered by the override, and the first matching name decides.
   * "dash" counts only with DASH license servers or Widevine support, otherwise the loop moves on;
   * "hlse" with a JWT returns null at once. For example, ["dash","h6"] with neither gives H6,
   * while ["hlse","h6"] with a JWT gives null.
   */
  private StreamType pickTech(String[] techOverride,
                             String otpToken) {
    String[] techParam = VdoUtils.resolveFilteredItems(metaSpec.getTechNames(), techOverride);
    VdoUtils.logDebug("LoadSpecPreparer", Arrays.toString(techParam));

    for (String tech : techParam) {
      if ("dash".equals(tech) &&
              (!(metaSpec.getDashLicenseServers().isEmpty()) || VdoUtils.isWidevineSupported()))
        return StreamType.DASH;
      else if ("hlse".equals(tech)) return VdoUtils.isJwtToken(otpToken) ? null : StreamType.HLSE;
      else if ("h6".equals(tech)) return StreamType.H6;
    }
    return null;
  }

  /**
   * Database path for offline DASH: it builds JSON with the manifest path, key type "ksid" and key
   * id. A missing entry throws IllegalStateException, which notifyPlayerReady reports as 6102.
   */
  private static String buildKeyInfo(final DbAdapter dbAdapter, final String mediaId) throws JSONException {
    String keyId = dbAdapter.getKeyId(mediaId);
    String manifest = dbAdapter.getManifestPath(mediaId);

    if (keyId == null || manifest == null)
      throw new IllegalStateException("Invalid entry");

    JSONObject keyInfo = new JSONObject();
    keyInfo.put("ext_manf", manifest);
    keyInfo.put("ext_kt", "ksid");
    keyInfo.put("ext_k", keyId);

    return keyInfo.toString();
  }

  /**
   * Download path: a download saved offline gets an empty JSON object. Otherwise the download's
   * key set id is Base64-encoded into "ext_k" with an empty manifest.
   */
  private String buildKeySetInfo() throws JSONException {
    String manifest = "";
    String keyId;

    if (isOffline) {
      return new JSONObject().toString();
    }
    keyId = Base64.encodeToString(download.request.keySetId, Base64.DEFAULT);

    if (keyId == null)
      throw new IllegalStateException("Invalid entry");

    JSONObject keyInfo = new JSONObject();
    keyInfo.put("ext_manf", manifest);
    keyInfo.put("ext_kt", "ksid");
    keyInfo.put("ext_k", keyId);

    return keyInfo.toString();
  }

  /**
   * Offline and media-URL-only params use mediaId directly; otherwise the id is decoded from
   * playbackInfo, and decoding errors reach load, which reports 4101.
   */
  private static String getMediaId(VdoInitParams initParams)
          throws UnsupportedEncodingException, JSONException {
    return (initParams.offlinePlayback || VdoUtils.isMediaUrlOnly(initParams)) ?
        initParams.mediaId :
        VdoUtils.decodeVideoId(initParams.playbackInfo);
  }

  /**
   * Does nothing without a session. Otherwise it reports the meta, then an event with the media
   * id, the title, the duration in whole seconds and the tech names; for example 90500 ms gives
   * 90, and a non-positive duration gives 0.
   */
  private static void openSession(Session2 session2, String meta, MetaParser metaSpec,
      VdoInitParams initParams) throws UnsupportedEncodingException, JSONException {
    if (session2 == null) return;

    EventReporter.reportGotMeta(session2, meta);

    String mediaId =
            initParams.offlinePlayback ?
                    initParams.mediaId :
                    VdoUtils.decodeVideoId(initParams.playbackInfo);
    String[] techNames = metaSpec.getTechNames();
    long millis = metaSpec.getDurationMillis();
    int seconds = millis > 0 ? (int) (millis / 1000) : 0;
    EventReporter.reportEvent(session2, mediaId, metaSpec.getTitle(), seconds, techNames);
  }

  /**
   * Returns false when the meta's language has no URL, and true when nothing is stored or the
   * stored URL differs from the meta's.
   */
  @SuppressWarnings("all")
  private static boolean isLanguageChanged(
      PlaybackInfo.ErrorMessageLanguage savedLanguage,
      PlaybackInfo.ErrorMessageLanguage metaLanguage) {
    if (VdoUtils.isNullOrEmpty(metaLanguage.getUrl())) return false;

    if (savedLanguage != null) {
      if (Objects.equals(savedLanguage.getUrl(), metaLanguage.getUrl())) {
        return false;
      } else {
        return true;
      }
    }
    return true;
  }

  /**
   * The session is read and the action queued under the same lock that attachCdm uses to publish
   * the session and drain the queue, so no action is lost between the two. The action itself runs
   * outside the lock, and its exceptions are logged.
   */
  private void runWhenReady(Consumer<Session2> action) {
    Session2 session;
    synchronized (this) {
      session = this.session;
      if (session == null) {
        pendingActions.add(action);
        return;
      }
    }

    try {
      action.accept(session);
    } catch (Exception e) {
      VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
    }
  }

  // reports CDM details on a background thread
  private void initCdm(Session2 session) {
    // Called only for sessions newly created in attachCdm, so the reports below go out once per
    // session.
    if (skipDrm || session == null) return;

    HandlerThread ht = new HandlerThread("LoadSpecPreparer-cdm");
    ht.start();
    Handler bgHandler = new Handler(ht.getLooper());
    bgHandler.post(() -> {
      try {
        EventReporter.reportGotMeta(session, CdmInfo.getInstance().getSummary());
        EventReporter.reportAcdc(session, VdoUtils.getSecureDecoders());
        EventReporter.reportErrorClass(session, DeviceCapabilities.INSTANCE.getSummary());
      } catch (Exception e) {
        VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
      }
    });
    ht.quitSafely();
  }

  /**
   * Reads "saved_offline" from the download's request data; unparseable data or a missing flag
   * counts as not saved.
   */
  public boolean isSavedOffline(Download download) {
    JSONObject dlSpecJsonObject = null;
    try {
      dlSpecJsonObject = new JSONObject(
              new String(download.request.data, Charsets.UTF_8));
    } catch (JSONException e) {
      VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
    }
    if (dlSpecJsonObject != null) {
      return dlSpecJsonObject.optBoolean("saved_offline", false);
    }
    return false;
  }

  /**
   * Throws once released. It computes paramsKey, with an invalid id dispatching 4101, then
   * resolves any download, builds loadOptions and starts fetchMeta unless the offline download has
   * expired.
   */
  public void load(Context applicationContext, Object tag) {
    if (released) throw new IllegalStateException();
    listenerTag = tag;

    try {
      paramsKey = getMediaId(initParams);
    } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
      VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
      ErrorInfo eventError =
          new ErrorInfo("InvalidPI", -1, null, e.getMessage());
      int eventCode = 4101;
      dispatchError(new LoadError(eventCode, ErrorMessages.getErrorMessage(eventCode), eventError), null);
      return;
    }

    // isOffline is set only by resolveDownload, which has not run yet on a first call, so here it
    // is normally false.
    boolean isReadyToPlay = (initParams.offlinePlayback || isOffline);
    boolean isLoading = false;
    // The loading state applies only to online loads that carry both an OTP and playback info.
    if (!isOffline) {
      if (initParams.otp != null && initParams.playbackInfo != null) {
        // The loading state applies only to online params whose key has a stored download.
        isLoading = hasDownload();
      }
    }

    Pair resolved = null;
    // The resolved Pair is kept so that the offline check below reuses it instead of looking up
    // the download a second time.
    if (isReadyToPlay || isOffline) {
      if (!isLoading) {
        resolved = resolveDownload(paramsKey, applicationContext);
      }
    }

    // Built before fetchMeta, because fetchMeta and attachCdm read isReadyToPlay from it.
    loadOptions = new PlayerState();
    loadOptions.setReady(isReadyToPlay);
    loadOptions.setLoading(isLoading);
    loadOptions.setPaused(isOffline);
    loadOptions.setTag(paramsKey);

    if (initParams.offlinePlayback || isOffline) {
      Pair isSavedOfflineAndIsExpiredPair = resolved != null ?
              resolved : resolveDownload(paramsKey, applicationContext);
      boolean canPlayOffline =
              (boolean) isSavedOfflineAndIsExpiredPair.first;
      boolean hasOSMAndIsExpired =
              (boolean) isSavedOfflineAndIsExpiredPair.second;

      // resolveDownload has already dispatched error 6187 for an expired download, so this just
      // stops without fetching meta.
      if (canPlayOffline && hasOSMAndIsExpired) {
        return;
      }
    }

    // fetch meta
    if (!released) fetchMeta(paramsKey, initParams.customPlayerId, "/api/meta/o/");
  }

  /**
   * After this the posted callbacks that check released do nothing, and load throws. Tasks already
   * running on background threads still finish, but they check the flag before acting on the main
   * thread.
   */
  public void release() {
    this.released = true;

    // deregister broadcast receiver
    LocalBroadcastManager.getInstance(context)
            .unregisterReceiver(retryReceiver);

    metaFetcher.stop();
    mainHandler.removeCallbacksAndMessages(null);
  }

  // from meta fetcher
  @Override
  public void onMetaReceived(Object tag, int statusCode, String metaJson,
                             long responseTimeMs,
                             String requestUrl,
                             String statsJson) {
    VdoUtils.logDebug("LoadSpecPreparer", "received");
    boolean meetsMetaReq = true;
    this.metaJson = metaJson;
    this.metaUrl = requestUrl;
    // The offline endpoint is recognised only by the path in the request URL.
    boolean isOfflineMeta = requestUrl.contains("/api/meta/o/");
    MetaParser metaParser = null;
    try {
      metaParser = new MetaParser(metaJson);

      if (isOfflineMeta) {
        // Offline meta is usable with at least one poster URL, a DASH manifest or an H6 manifest.
        // Meta from the regular endpoint stays usable unless it fails to parse.
        meetsMetaReq =
                metaParser.getPosterUrls() != null && metaParser.getPosterUrls().length > 0 ||
                !metaParser.getDashManifest().isEmpty() ||
                !metaParser.getH6Manifest().isEmpty();
      }

    } catch (FetchException e) {
       meetsMetaReq = false;
    }

    // Unusable offline meta is reported once a session exists, and the regular "/api/meta/"
    // endpoint is tried; a regular-endpoint result never loops back here.
    if (isOfflineMeta && !meetsMetaReq) {
      // offline meta is unusable, refetch from the regular meta endpoint
      runWhenReady(session -> EventReporter.reportInvalidMeta(session, metaJson));
      fetchMeta(paramsKey, initParams.customPlayerId, "/api/meta/");
      return;
    }


    // The clipstat session comes from the parsed meta only when the meta is usable.
    if (meetsMetaReq) {
      attachCdm(metaParser.getClipstatSession());
    } else {
      attachCdm(null);
    }

    // Uses the session that attachCdm has just set.
    EventReporter.reportDuration(session, responseTimeMs);
    if (!released) prepareSpec(metaJson, null);
  }

  // from meta fetcher
  @Override
  public void onMetaNotReceived(Object tag, int statusCode, String metaResponse,
                                Throwable metaError,
                                String requestUrl, String statsJson) {
    // A session is attached even on failure, so that error reports waiting in pendingActions still
    // run.
    attachCdm(null);
    VdoUtils.logError("LoadSpecPreparer", "not received " +
        (metaError != null ? metaError.toString() : ""));
    if (!released) reportMetaError(statusCode, metaResponse, metaError, requestUrl);
  }

  /**
   * Only a remote diagnostic report is queued, and the listener is not notified; if building the
   * JSON fails, the report is dropped.
   */
  @Override
  public void onMetaUrlFailed(Object tag, int statusCode, String metaUrl, boolean isCronetEnable,String stacktrace){
    try{
      JSONObject info = new JSONObject();
      info.put("metaUrl", metaUrl);
      info.put("statusCode", statusCode);
      info.put("isCronetEnabled", isCronetEnable);
      info.put("stackTrace", stacktrace);
      runWhenReady(session ->
              EventReporter.reportMetaFailed(session, info));
    }catch (JSONException e){
      return;
    }
  }

  // builds the source params after meta fetch and tech selection
  void notifyPlayerReady(StreamType streamType, String meta, String annotationCode) {
    if (!skipDrm) {
      try {
        EventReporter.reportAlert(session, streamType.getValue());
      } catch (Exception e) {
        VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
      }
    }

    PlayerOption playerOption = null;
    String integrityCloudId = null;

    // If creating the option fails, playerOption and integrityCloudId stay null; playback still
    // proceeds with the defaults below.
    try {
      playerOption =
          metaSpec.createPlayerOption(initParams.mediaId, initParams.configMap);
      integrityCloudId = metaSpec.getIntegrityCloudId();
    } catch (Exception e) {
      VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
    }

    VdoPlayerApi.SourceParams params;

    int startTimeMs = 0;
    String captions = null;
    Track[] tracks = null;

    float speed = 1F;
    boolean autoPlayback = initParams.autoplay;

    // restore from the given playback state
    if (playbackState != null) {
      startTimeMs = (int) playbackState.playbackTimeMs;
      captions = playbackState.captionsOverride;
      tracks = playbackState.nonAdaptiveSelectedTracks;
      speed = playbackState.playbackSpeed;
      autoPlayback = playbackState.wasPlaying;
    } else if (playerOption != null) {
      PlayerOptions playerOptions =
          Objects.requireNonNull(playerOption.getPlayerConfig()).getOptions();

      if (playerOptions != null) {
        // Picks the speed option nearest to the cached speed. For example, options [0.5, 1, 1.5]
        // with a cached 1.3 give differences of 0.8, 0.3 and 0.2, so 1.5 is chosen; ties keep the
        // earlier option because the comparison is strict.
        if (Boolean.TRUE.equals(playerOptions.getConserveSpeedAcrossSession())) {
          float cachedSpeed = SessionStore.getInstance().getSpeed(context);
          double minimum = 1023;

          for (Object option : playerOptions.getPlaybackSpeedOptions()) {
            double val = ((Number) option).doubleValue();
            double diff = Math.abs(val - cachedSpeed);
            if (diff < minimum) {
              speed = (float) val;
              minimum = diff;
            }
          }
        }
      }
    }

    String keyInfo = null;

    // Key info is needed only for ready-to-play DASH: from the database when there is no download,
    // from the download's key set otherwise. A failure reports 6102 and returns without calling
    // onSpecReady.
    if (StreamType.DASH == streamType && loadOptions.isReadyToPlay()) {
      try {
        keyInfo = download == null ?
                buildKeyInfo(keyManager, initParams.mediaId) : buildKeySetInfo();
      } catch (JSONException | SQLiteException | IllegalStateException e) {
        VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
        // offline meta is present but drm key info is missing
        reportFailure(e, meta);
        return;
      }
    }

    boolean isOpenTech = StreamType.OPEN_URL.equals(streamType);
    params = new VdoPlayerApi.SourceParams(initParams,
            meta,
            startTimeMs,
            captions,
            tracks,
            null,
            annotationCode,
            keyInfo,
            download,
            loadOptions,
            speed,
            autoPlayback,
            skipDrm,
            sessionId,
            integrityCloudId,
            isOpenTech
    );

    listener.onSpecReady(listenerTag, params, streamType, session);
  }

  /**
   * Reuses the manager's session for paramsKey, or creates one with the clipstat session and
   * starts CDM reporting. It then publishes the session and drains the queued actions under the
   * lock, and runs them on the calling thread. If no session comes back, the drained actions are
   * discarded.
   */
  void attachCdm(String clipstatSession) {
    Session2 s =
            PlaybackSessionManager.getInstance()
                    .getSession(paramsKey, loadOptions.isReadyToPlay());
    if (s == null) {
      s = PlaybackSessionManager.getInstance()
              .createSession(context,
                      paramsKey, initParams.otp, initParams.playbackInfo,
                      initParams.customPlayerId,
                      loadOptions.isReadyToPlay(), initParams.disableAnalytics, clipstatSession);
      initCdm(s);
    }

    final Session2 fs = s;
    ArrayList actions = null;

    synchronized (this) {
      this.session = fs;

      actions = pendingActions.isEmpty() ? null : new ArrayList(
              pendingActions);
      this.pendingActions.clear();
    }

    if (actions != null && fs != null) {
      for (Object action : actions) {
        ((Consumer) action).accept(fs);
      }
    }
  }
}
