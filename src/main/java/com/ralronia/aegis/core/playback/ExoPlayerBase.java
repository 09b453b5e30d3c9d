/*
 * Wraps a media3 Player so the app can drive one playback from a SourceParams request. prepare
 * stores the request and parses its metadata. A MSG_START message then runs startPlayback, which
 * copies the player's track selection parameters and builds and prepares a media item with caption
 * and bitrate preferences and a resume position. Player callbacks and local broadcasts become
 * messages handled on the main looper, which notify the registered PlaybackEventListeners. Errors
 * are turned into a meta retry, an L3 retry, a lower-bitrate retry, one plain retry or a report.
 * The started and stopped flags, the request and the retry policy are shared by these paths, and
 * stop clears them.
 */
package com.ralronia.aegis.core.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;

import androidx.collection.ArraySet;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.session.MediaController;

import com.google.common.collect.ImmutableList;
import com.ralronia.aegis.ExternalDisplayMonitor;
import com.ralronia.aegis.core.adb.AdbChecker;
import com.ralronia.aegis.core.adb.AdbPoller;
import com.ralronia.aegis.core.config.ErrorMessageProvider;
import com.ralronia.aegis.core.config.PlayerUtils;
import com.ralronia.aegis.core.config.TrackLabelFormatter;
import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.device.Session2;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.meta.MetaResult;
import com.ralronia.aegis.core.session2.SessionStore;
import com.ralronia.aegis.core.subtitle.SubtitleCueList;
import com.ralronia.aegis.core.watermark.WatermarkConfig;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.ErrorCodes;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoMediaMetadata;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoTimeLine;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.subtitle.WebVttParser;
import com.ralronia.aegis.player.internal.util.AutoResumeCallback;

import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ExcessiveImports")
public abstract class ExoPlayerBase implements VdoPlayerApi, Handler.Callback, AdbPoller.Listener {
    private static final String TAG = "VdoExo";

    // handler messages
    private static final int MSG_ERROR = 1;
    /**
     * Message codes only need to be distinct from one another; handleMessage switches on them and
     * returns false for any other code.
     */
    private static final int MSG_START = 2;
    private static final int MSG_LOADED = 101;
    private static final int MSG_BUFFERING = 102;
    private static final int MSG_PLAYBACK_ERROR = 103;
    private static final int MSG_TRACKS_CHANGED = 104;
    private static final int MSG_PLAYBACK_STATE_CHANGED = 105;
    private static final int MSG_MEDIA_ENDED = 106;
    private static final int MSG_PLAYBACK_SPEED_CHANGED = 107;
    private static final int MSG_EXO_ERROR = 108;
    private static final int MSG_TIMELINE_CHANGED = 109;

    /**
     * Set to null by release3, and most helpers here pass it to LocalBroadcastManager,
     * SessionStore or VdoUtils, so those paths must not run after release3.
     */
    protected Context context;

    // subtitle cues cached by subtitle url
   private final ConcurrentHashMap<String, SubtitleCueList> subtitleCache;
    /**
     * Holds the last state passed to onPlaybackStateChanged, so the next call can see a
     * transition, for example from BUFFERING to READY, and post the matching buffering message
     * once.
     */
    private volatile int playbackStateCode = ExoPlayer.STATE_IDLE;
    /**
     * Makes beginPlayback run only once per load: the first READY state or a secure start sets it,
     * and stop clears it. Without it every rebuffer that returns to READY would post another
     * MSG_LOADED and start a second progress loop.
     */
    private volatile boolean progressRunning = false;
    /**
     * Set by the first MSG_LOADED or the first MSG_ERROR; until then, an exo error counts as a
     * load error rather than a playback error. stop resets it for the next load.
     */
    private volatile boolean started = false;
    /**
     * Set by stop and cleared by prepare; the message cases for loaded, error, playback error and
     * media ended drop their message while it is set, so late events from a stopped load reach no
     * listener.
     */
    volatile boolean stopped = false;
    /**
     * Set only by release(). After that, errorReceiver ignores code 6121 and retryWithLowerBitrate
     * refuses to retry.
     */
    private boolean released = false;
    /**
     * Local copy of the player's track selection parameters, first taken by saveTrackSelection in
     * startPlayback. Each change rebuilds this copy and then pushes it to the player, so the two
     * stay equal; code that runs before startPlayback sees null here.
     */
    private TrackSelectionParameters trackSelectionParams;
    MediaInfo currentMedia;

    // protect playbackRequest, mediaId and resume position
    private final Object lock = new Object();
    /**
     * Set by prepare and set to null by stop. applyResumePosition and the worker task in seekTo
     * read it under lock and check it for null first.
     */
    SourceParams playbackRequest;
    String mediaId;
    /**
     * Played and covered totals come from the "action_vdo_tc_tp" broadcast. A totalPlayed of zero
     * means nothing has played yet, which changes how errorReceiver and retryWithLowerBitrate
     * decide.
     */
    private long totalPlayed = 0;
    private long totalCovered = 0;

    // handy video info that can come in handy when restoring selections
    Track[] pendingTracks;

    /**
     * Filled from the license protocol broadcast and passed to BitrateSelector.chooseAction when
     * deciding on the L3 fallback.
     */
    private boolean enforcementBlocked = false;
    /**
     * The default level is what buildMediaItem receives; retryWithL3 lowers it to L3. prepare
     * resets both levels, so an L3 fallback lasts only for the current load.
     */
    protected PlayerUtils.SecurityLevel defaultSecurityLevel = PlayerUtils.SecurityLevel.L1;
    protected PlayerUtils.SecurityLevel sessionSecurityLevel = PlayerUtils.SecurityLevel.NOT_SET;

    /**
     * The session level wins whenever a broadcast has set it. For example, default L1 with session
     * NOT_SET gives L1, while default L1 with session L3 gives L3.
     */
    private PlayerUtils.SecurityLevel effectiveSecurityLevel() {
        return (sessionSecurityLevel == PlayerUtils.SecurityLevel.NOT_SET) ? defaultSecurityLevel : sessionSecurityLevel;
    }

    private boolean isSecurityLevelL1() {
        return effectiveSecurityLevel() == PlayerUtils.SecurityLevel.L1;
    }

    /**
     * A request whose status is ready to play counts as offline playback here; the same test also
     * selects prepareSource and fixed track selection elsewhere.
     */
    private boolean isOfflinePlayback() {
        return playbackRequest != null && playbackRequest.status != null && playbackRequest.status.isReadyToPlay();
    }

    /**
     * Never falls back for offline playback; otherwise it falls back only when BitrateSelector,
     * given both levels, the played total and the block flag, returns FALLBACK_TO_L3.
     */
    private boolean shouldFallbackToL3() {
        return !isOfflinePlayback() && BitrateSelector.chooseAction(
                defaultSecurityLevel, sessionSecurityLevel, totalPlayed, enforcementBlocked
        ) == BitrateSelector.SwitchAction.FALLBACK_TO_L3;
    }

    /**
     * Holds the list of playable video bitrates and the current ceiling used for retries. prepare
     * resets it and applyInitialTrackSelection fills it after each autoplay load.
     */
    private final BitrateSelector retryPolicy = new BitrateSelector();
    /**
     * Only these two error codes lead to a lower-bitrate retry.
     */
    private static final List<Integer> retryErrorCodes = Arrays.asList(6120, 6122);
    /**
     * Allows one plain retry at a time: errorReceiver clears it when it retries, and reaching
     * STATE_READY sets it again.
     */
    private boolean retryAllowed = true;

    /**
     * Parsed from playbackRequest.url in prepare; it supplies the enforcement codes, the desired
     * bitrate and the title, description and poster fallbacks.
     */
    MetaParser mediaDetails;
    String offlineToken;
    String captionUrl;
    /**
     * Used as the media length when deciding clipping, the near-end resume check and midway resume
     * saves; stop resets it to zero.
     */
    long durationMs;

    // views
    private boolean captionsVisible = false;

    /**
     * Attached to the player only once it reaches STATE_READY, in onPlaybackStateChanged and
     * attachPlayerListener.
     */
    private SurfaceView surfaceView;
    /**
     * Both references are set by the listener setters and read without a null check by
     * notifyVideoSize and onCues, so the setters must be called before the player emits size or
     * cue events.
     */
    private WeakReference<PlaybackProgressListener> videoSizeListenerRef;
    private WeakReference<TextOutput> textOutputRef;

    // resume store
    private final DbAdapter resumeStore;
    /**
     * When set, it receives a stored auto-resume position instead of playback starting at once;
     * see applyResumePosition.
     */
    private AutoResumeCallback autoResumeCallback;

    // listeners
    private final CopyOnWriteArraySet<VdoPlayer.PlaybackEventListener> playbackListeners;
    /**
     * Caption list that caption language choice and subtitle search index into; stop clears it.
     */
    final ArrayList<Caption> captions;
    WeakReference<TracksListener> captionListenerRef;

    // Handler
    Handler mainHandler;
    /**
     * The worker thread runs resume store writes posted by seekTo, so database access stays off
     * the main looper. release3 quits it.
     */
    private final HandlerThread handlerThread;
    private Handler workerHandler;

    // ExoPlayer
    private final Player player;
    /**
     * May be null; most uses check for null first.
     */
    final Session2 eventLogger;

    /**
     * Read for caption, quality and auto-resume options in prepareMediaItem and
     * applyResumePosition, and for quality labels in collectAvailableTracks.
     */
    PlayerOption playerOption;
    /**
     * Created by prepare unless adb debugging is allowed or the build is debuggable, and stopped
     * by the next prepare or by stop.
     */
    private AdbPoller adbMonitor;

    // license renewal info
    String licenseErrorMsg = "";
    /**
     * Filled from the "action_license_error_response" broadcast.
     */
    int licenseErrorCode = 0;
    boolean licenseRenewal = false;

    @SuppressWarnings("EmptyMethod")
    @Override
    public void load(VdoInitParams init) {
        // empty, no need to implement in this context
    }
    /**
     * Prepares the player again and starts playing from where it is; errorReceiver uses it for its
     * one plain retry.
     */
    @Override
    public void retry() {
        if (player != null) {
            player.prepare();
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Handles four local actions: play totals, license protocol (block flag and security level),
     * play protocol (display scanner and external display logging) and license error details. Each
     * one only updates fields or the player, except a false display scanner value, which also
     * reports an error.
     */
    private final BroadcastReceiver protocolReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            String action = intent.getAction();
            if ("action_vdo_tc_tp".equals(action)) {
                totalPlayed = intent.getLongExtra("vdo_total_played", 0);
                totalCovered = intent.getLongExtra("vdo_total_covered", 0);
            } else if ("action_license_play_protocol".equals(action)) {
                if (intent.hasExtra("enf_blocked")) {
                    // Fields change only when the extra is present, so a broadcast that carries
                    // only one of the two values keeps the other one.
                    enforcementBlocked = intent.getBooleanExtra("enf_blocked", false);
                }
                if (intent.hasExtra("sec_level")) {
                    String secLevel = intent.getStringExtra("sec_level");
                    // Any value other than exactly "L3", including a missing string, maps to L1.
                    sessionSecurityLevel = "L3".equals(secLevel)
                            ? PlayerUtils.SecurityLevel.L3
                            : PlayerUtils.SecurityLevel.L1;
                }
            } else if ("action_play_protocol".equals(action)) {
                // A false display_scanner value pauses, removes the media item and reports code
                // 1204 through toPlaybackError and MSG_EXO_ERROR, so it becomes a load or playback
                // error as the started flag decides. A true value only resumes playing.
                if(intent.hasExtra("display_scanner")){
                    boolean playback = intent.getBooleanExtra("display_scanner", false);
                    player.setPlayWhenReady(playback);
                    if(!playback) {
                        player.clearMediaItems();
                        ExoPlaybackException exoError = ExoPlaybackException.createForUnexpected(new RuntimeException("Display error"), 1204);
                        LoadError error = toPlaybackError(exoError);
                        mainHandler.obtainMessage(MSG_EXO_ERROR, error).sendToTarget();
                    }
                }
                if(intent.hasExtra("external_display_events")) {
                    String externalDisplayEvents = intent.getStringExtra("external_display_events");
                    // log the event
                    if (eventLogger != null) {
                        eventLogger.logExternalDisplay(externalDisplayEvents);
                    }
                }
            }
            else if ("action_license_error_response".equals(action)) {
                // All three values are overwritten on each broadcast; a missing code falls back to
                // 0 and a missing renewal flag to false.
                licenseRenewal = intent.getBooleanExtra("vdo_license_was_renewal_request", false);
                licenseErrorMsg = intent.getStringExtra("vdo_license_error_msg");
                licenseErrorCode = intent.getIntExtra("vdo_license_error_code", 0);
            }

        }
    };
    @SuppressWarnings("ConstantConditions")
    private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        // Maps a start failure to a code: an unsupported DRM scheme gives 1251, any other
        // UnsupportedDrmException gives 6151, and any other exception gives 6101.
        private int errorCodeFor(Exception ex) {
            if (ex instanceof UnsupportedDrmException) {
                UnsupportedDrmException drmEx = (UnsupportedDrmException) ex;
                return drmEx.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME
                        ? 1251
                        : 6151;
            }
            return 6101;
        }

        // Logs the error as retried, then lowers the default level to L3 so that the
        // buildMediaItem call in prepareMediaItem builds with L3. If preparing throws, the
        // exception becomes a MSG_ERROR with a code from errorCodeFor.
        private void retryWithL3(LoadError error) {
            logPlaybackError(error);
            defaultSecurityLevel = PlayerUtils.SecurityLevel.L3;
            try {
                prepareMediaItem();
            } catch (Exception e) {
                String exStr = Log.getStackTraceString(e);
                VdoUtils.logError(TAG, exStr);
                ErrorInfo errorInfo = new ErrorInfo("retryfail", -1, null, exStr);
                int code = errorCodeFor(e);
                LoadError errorUnk = new LoadError(code, ErrorMessages.getErrorMessage(code), errorInfo);
                mainHandler.obtainMessage(MSG_ERROR, errorUnk).sendToTarget();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            PlaybackException playerError =
                    (PlaybackException) intent.getSerializableExtra("vdo_playback_exception");
            LoadError error = ExoPlayerBase.this.toPlaybackError(playerError);
            // Code 6121 arriving after release() is dropped; every other code still goes through
            // the chain.
            if (ExoPlayerBase.this.released && error.code == 6121) {
                // error arrived after the playback was released; ignore it
                return;
            }
            // Codes 2036 and 2039 are not handled here. A "vdo-action-retry-playback" broadcast
            // carries the error and a meta endpoint, "/api/meta/" when the request url is JSON and
            // "/api/meta/o/" otherwise, and no other branch runs.
            if (error.code == 2036 || error.code == 2039) {
                Intent metaRetry = new Intent("vdo-action-retry-playback");
                if (PlayerUtils.INSTANCE.isJson(playbackRequest.url)) {
                    metaRetry.putExtra("retry-meta-end-point", "/api/meta/");
                } else {
                    metaRetry.putExtra("retry-meta-end-point", "/api/meta/o/");
                }
                metaRetry.putExtra("error", error);
                LocalBroadcastManager.getInstance(context).sendBroadcast(metaRetry);
                return;
            }

            // Starts empty so that a failed meta lookup leaves no enforcement codes, and the L3
            // branch and the removal of retryable codes below then have no effect.
            ArrayList<Integer> enforcementErrors = new ArrayList<>();
            try{
                enforcementErrors = mediaDetails.getErrorCodesAL3();
            } catch (Exception e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
            // An enforcement code leads to the L3 retry only when shouldFallbackToL3 agrees, which
            // is never for offline playback.
            if (enforcementErrors.contains(error.code) && shouldFallbackToL3()) {
                retryWithL3(error);
                return;
            }
            // handle retryable errors by reducing video bitrate and re-trying
            if (ExoPlayerBase.retryErrorCodes.contains(error.code) &&
                    retryWithLowerBitrate(playerError)) {
                // A lower-bitrate retry was started, so the error is only logged as retried and
                // not reported to listeners.
                ExoPlayerBase.this.logPlaybackError(error);
                return;
            }

            // Before anything has played, enforcement codes are removed from the retryable set so
            // that they are reported instead of retried. For example, a code found in both lists
            // gets a plain retry only when totalPlayed is above zero.
            ArrayList<Integer> retryableCodes = new ArrayList<>(Arrays.asList(ErrorCodes.RETRYABLE_ERROR_CODES));
            if (ExoPlayerBase.this.totalPlayed == 0) {
                retryableCodes.removeAll(enforcementErrors);
            }

            // issue playback error and either retry if applicable or report to user
            if (ExoPlayerBase.this.retryAllowed && retryableCodes.contains(error.code)) {
                // Cleared before retrying so that a second retryable error arriving before
                // STATE_READY is reported instead of looping.
                ExoPlayerBase.this.retryAllowed = false;
                ExoPlayerBase.this.logPlaybackError(error);
                ExoPlayerBase.this.retry();
            } else {
                // MSG_EXO_ERROR turns this into a load error if MSG_LOADED has not yet been
                // handled, and into a playback error otherwise.
                ExoPlayerBase.this.mainHandler.obtainMessage(MSG_EXO_ERROR, error).sendToTarget();
            }
        }
    };
    /**
     * Caps the video bitrate at the retry policy's current cap and prepares the player again.
     * @param error the playback error
     * @return true if a retry was started
     */
    private boolean retryWithLowerBitrate(PlaybackException error) {
        // Needs a live, unreleased player and parameters already captured by saveTrackSelection;
        // otherwise the caller goes on to the plain retry or the report.
        if (player == null || released || trackSelectionParams == null) {
            return false;
        }

        // The retry policy decides whether this error warrants a downgrade; it also advances the
        // failure count and ceiling that the log line below reports.
        if (!retryPolicy.shouldDowngrade(error)) {
            return false;
        }

        // Read before prepare so that the retry can seek back to where playback failed.
        long pos = player.getCurrentPosition();

        boolean playWhenReady;
        // After some play, the current play state is kept. Before any play, the request's autoplay
        // setting is used, and it counts as false when the request or its init params are missing.
        if (totalPlayed > 0) {
            // retry if played for some time
            playWhenReady = player.getPlayWhenReady();
        } else {
            playWhenReady = playbackRequest != null && playbackRequest.initParams != null
                    && playbackRequest.initParams.autoplay;
        }

        // Video overrides and force-highest are cleared because either would keep selecting a
        // track above the new ceiling.
        trackSelectionParams = trackSelectionParams.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                .setForceHighestSupportedBitrate(false)
                .setMaxVideoBitrate(retryPolicy.getCeilingIndex())
                .build();

        player.setTrackSelectionParameters(trackSelectionParams);
        player.prepare();
        // A position of zero is left alone, so a failure at the start does not add a seek.
        if (pos > 0L) {
            player.seekTo(pos);
        }
        player.setPlayWhenReady(playWhenReady);

        VdoUtils.logDebug(
                ExoPlayerBase.TAG,
                String.format(Locale.US,
                        "video decode failed; capping video bitrate at %d bps and retrying (attempt %d/%d)",
                        retryPolicy.getCeilingIndex(), retryPolicy.getFailureCount(), retryPolicy.getRetryLimit()
                )
        );

        return true;
    }



    /**
     * Polls the position every 500 ms on the main looper and tells listeners only when the
     * position or the buffered position changed since the last run. It posts itself again each
     * time, so it keeps running until the main handler's callbacks are removed, as release3 and
     * scheduleProgressUpdates do.
     */
    private Runnable progressRunnable = new Runnable() {
        private long lastPosition = 0;
        private long lastBuffered = 0;

        @Override
        public void run() {
            long currentPosition = getCurrentTime();
            long bufferedPosition = getBufferedTime();

            // Notify listeners only if the playback position has changed
            if (currentPosition != lastPosition) {
                for (VdoPlayer.PlaybackEventListener listener : playbackListeners) {
                    listener.onProgress(currentPosition);
                }
            }

            // Notify listeners only if the buffered position has changed
            if (bufferedPosition != lastBuffered) {
                for (VdoPlayer.PlaybackEventListener listener : playbackListeners) {
                    listener.onBufferUpdate(bufferedPosition);
                }
            }

            // Both values are stored after notifying, so a position that stays the same, as while
            // paused, sends no further progress events.
            lastPosition = currentPosition;
            lastBuffered = bufferedPosition;

            // schedule the next update in approx 0.5 seconds
            mainHandler.postDelayed(ExoPlayerBase.this.progressRunnable, 500);
        }
    };

    /**
     * Turns player callbacks into main-looper messages and side tasks; the state, track, speed and
     * timeline callbacks reach listeners only through handleMessage.
     */
    private Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Player.Listener.super.onTimelineChanged(timeline, reason);
            // The timeline is wrapped before posting so that listeners receive a VdoTimeLine
            // together with the change reason.
            TimelineWrapper wrapper = new TimelineWrapper(timeline);
            mainHandler.obtainMessage(MSG_TIMELINE_CHANGED, Pair.create(wrapper, reason)).sendToTarget();
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            notifyVideoSize(videoSize);
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            // Both arrays are built right away from the current tracks and posted as one pair, so
            // listeners get a matching available and selected set.
            Track[] availableTracks = collectAvailableTracks();
            Track[] selectedTracks = collectSelectedTracks();
            mainHandler.obtainMessage(MSG_TRACKS_CHANGED, Pair.create(availableTracks, selectedTracks)).sendToTarget();
            try {
                EventReporter.reportTrackChange(eventLogger, selectedTracks);
            } catch (JSONException e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
            // Session store work runs on a new thread; a caption language change is logged only
            // when a stored language exists and differs, so the first choice in a session logs
            // nothing.
            if (context != null) {
                // remember the selected caption language for the session
                new Thread(() -> {
                    for (Track track : selectedTracks) {
                        if (track.type == Track.TYPE_CAPTIONS) {
                            String storedLanguage = SessionStore.getInstance().getCaption(context);
                            if (storedLanguage != null && !storedLanguage.equals(track.language)) {
                                logEvent("captionLanguageChange");
                            }
                            SessionStore.getInstance().setCaption(context, track.language);
                        }
                    }
                }).start();
            }
            // Selections kept by prepareMediaItem are applied once, on the first track change
            // where the request status is blocked, and then dropped. A failing selection is logged
            // and the rest still apply.
            if (playbackRequest.status.isBlocked() && pendingTracks != null && pendingTracks.length > 0) {
                VdoUtils.logDebug(TAG, "restore selections");
                for (Track track : pendingTracks) {
                    try {
                        selectTrack(track);
                    } catch (NullPointerException ex) {
                        VdoUtils.logError(TAG, Log.getStackTraceString(ex));
                    }
                }
                pendingTracks = null;
            }
            // Sent on every track change so that receivers of "action_playback_data" follow manual
            // selections and resets to adaptive.
            broadcastAdaptive(isAdaptive2());
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            VdoUtils.logDebug(TAG, "loading " + isLoading);
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters parameters) {
            VdoUtils.logDebug(TAG, "params changed");
            // Listeners get the new speed through the main looper, while the session store compare
            // and save runs on a new thread.
            mainHandler.obtainMessage(MSG_PLAYBACK_SPEED_CHANGED, parameters.speed).sendToTarget();
            new Thread(() -> {
                float speed = parameters.speed;
                // Logs "rateChange" only when the new speed differs from the one already stored
                // for the session.
                if (speed != SessionStore.getInstance().getSpeed(context)) {
                    logEvent("rateChange");
                }
                SessionStore.getInstance().setSpeed(context, speed);
            }).start();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // arg1 carries the play flag as 1 or 0 and arg2 the current player state, the same
            // layout that onPlaybackStateChanged uses.
            mainHandler.obtainMessage(MSG_PLAYBACK_STATE_CHANGED, playWhenReady ? 1 : 0, player.getPlaybackState())
                    .sendToTarget();
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            VdoUtils.logDebug(TAG,
                    "state changed: " + player.getPlayWhenReady() + " " + VdoUtils.getPlaybackStateName(state));
            // The video surface is attached only once the player is ready.
            if (state == Player.STATE_READY) {
                player.setVideoSurfaceView(surfaceView);
            }
            // The previous state is kept before being overwritten so that the buffering start and
            // end messages fire only on transitions.
            int previousState = playbackStateCode;
            playbackStateCode = state;
            switch (state) {
                case Player.STATE_IDLE:
                    VdoUtils.logDebug(TAG, "unexpected state : " + VdoUtils.getPlaybackStateName(state));
                    break;
                case Player.STATE_BUFFERING:
                    // Repeated BUFFERING callbacks post the start message only once.
                    if (previousState != Player.STATE_BUFFERING) {
                        mainHandler.obtainMessage(MSG_BUFFERING, 1, 0).sendToTarget();
                    }
                    break;
                case Player.STATE_READY:
                    // READY allows a plain retry again and starts the load flow; beginPlayback
                    // does nothing after the first READY of a load because progressRunning is set.
                    retryAllowed = true;
                    beginPlayback(true);
                    // The buffering end message is sent only when READY directly follows
                    // BUFFERING.
                    if (previousState == Player.STATE_BUFFERING) {
                        mainHandler.obtainMessage(MSG_BUFFERING, 0, 0).sendToTarget();
                    }
                    break;
                case Player.STATE_ENDED:
                    mainHandler.obtainMessage(MSG_MEDIA_ENDED).sendToTarget();
                    break;
                default:
                    break;
            }
            // Every state change, including IDLE, is also reported with the current play flag.
            mainHandler.obtainMessage(MSG_PLAYBACK_STATE_CHANGED, player.getPlayWhenReady() ? 1 : 0, state)
                    .sendToTarget();
        }

        // Player errors are not handled in this callback; this class acts on errors from the
        // "action_vdo_playback_exception" broadcast in errorReceiver.
        @Override
        public void onPlayerError(PlaybackException error) {}

        @Override
        public void onCues(CueGroup cueGroup) {
            // Cues go to the text output only while its weak reference is alive.
            TextOutput output = textOutputRef.get();
            if (output != null) {
                output.onCues(cueGroup);
            }
        }
    };

    /**
     * Receives the security level to build the item with; prepareMediaItem passes
     * defaultSecurityLevel, which retryWithL3 may have set to L3.
     */
    protected abstract MediaItem buildMediaItem(Handler handler, String uri, PlayerUtils.SecurityLevel securityLevel);
    protected abstract void prepareSource();
    protected abstract LoadError toPlaybackError(PlaybackException error);

    /**
     * mainHandler runs on the main looper and sends messages back into handleMessage. The worker
     * thread starts here and lives until release3. Both receivers are registered here and
     * unregistered in stop, so a stopped instance no longer reacts to the broadcasts.
     */
    ExoPlayerBase(Context context, Player player, SurfaceView surfaceView, Session2 eventLogger) {
        this.context = context;
        this.surfaceView = surfaceView;
        this.player = player;
        this.mainHandler = new Handler(Looper.getMainLooper(), this);
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());
        this.playbackListeners = new CopyOnWriteArraySet<>();
        this.captions = new ArrayList<>();
        this.eventLogger = eventLogger;
        subtitleCache = new ConcurrentHashMap<>();
        resumeStore = DbAdapter.getInstance(context);
        // broadcast receiver for exoplayer error
        IntentFilter filter = new IntentFilter("action_vdo_playback_exception");
        LocalBroadcastManager.getInstance(context).registerReceiver(errorReceiver, filter);

        // BroadcastReceiver for playback and license protocol events
        IntentFilter protocolFilter = new IntentFilter();
        protocolFilter.addAction("action_vdo_tc_tp");
        protocolFilter.addAction("action_play_protocol");
        protocolFilter.addAction("action_license_play_protocol");
        protocolFilter.addAction("action_license_error_response");

        LocalBroadcastManager.getInstance(context).registerReceiver(protocolReceiver, protocolFilter);
    }
    /**
     * Unknown sizes and sizes with zero width or height are not reported, nor are sizes when the
     * listener has been collected.
     */
    private void notifyVideoSize(VideoSize videoSize) {
        PlaybackProgressListener vsl = videoSizeListenerRef.get();
        if (videoSize != VideoSize.UNKNOWN
                && videoSize.width > 0 && videoSize.height > 0
                && vsl != null) {
            vsl.onVideoSize(videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_START:
                // A start that arrives after stop or release is dropped, so stale start messages
                // cannot prepare media.
                if (stopped || released) {
                    VdoUtils.logDebug(TAG, "stopped or released, skip start");
                    break;
                }
                try {
                    startPlayback();
                } catch (Exception | NoClassDefFoundError ex) {
                    String exStr = Log.getStackTraceString(ex);
                    VdoUtils.logError(TAG, exStr);
                    ErrorInfo errorInfo = new ErrorInfo("startFail", -1, null, exStr);
                    int code;
                    if (ex instanceof UnsupportedDrmException) {
                        UnsupportedDrmException drmEx = (UnsupportedDrmException) ex;
                        code = drmEx.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME
                                ? 1251
                                : 6151;
                    } else {
                        code = 6101;

                    }
                    LoadError error = new LoadError(code, ErrorMessages.getErrorMessage(code), errorInfo);
                    mainHandler.obtainMessage(MSG_ERROR, error).sendToTarget();
                }
                break;
            case MSG_LOADED:
                if (stopped) {
                    break;
                }
                // Marks the load as started so that later exo errors are reported as playback
                // errors, not load errors.
                started = true;
                notifyLoaded((Boolean) msg.obj);
                // The request token, when present, is decoded into overlay data and handed to the
                // tracks listener; a decode or parse failure is only logged.
                String overlayData = playbackRequest.token;
                if (overlayData != null) {
                    try {
                        deliverCaptionData(overlayData);
                    } catch (JSONException | UnsupportedEncodingException ex) {
                        VdoUtils.logError(TAG, Log.getStackTraceString(ex));
                    }
                }
                break;
            case MSG_EXO_ERROR:
                VdoUtils.logError(TAG, "exo error");
                // if error occurred during the initial load; handled at once, so a MSG_LOADED
                // queued meanwhile cannot set started first and drop it
                if (!started) {
                    handleMessage(mainHandler.obtainMessage(MSG_ERROR, msg.obj));
                } else {
                    mainHandler.obtainMessage(MSG_PLAYBACK_ERROR, msg.obj).sendToTarget();
                }
                break;
            case MSG_ERROR:
                if (stopped) {
                    break;
                }
                // Only the first error before a start is reported as a load error; later ones are
                // dropped because started is then true.
                if (!started) {
                    // first error encountered, load error
                    started = true;
                    logLoadError((LoadError) msg.obj);
                }
                break;
            case MSG_PLAYBACK_STATE_CHANGED:
                // arg1 non-zero means play when ready; arg2 is the player state.
                notifyPlayerStateChanged(msg.arg1 != 0, msg.arg2);
                break;
            case MSG_PLAYBACK_ERROR:
                if (stopped) {
                    break;
                }
                notifyError((LoadError) msg.obj);
                break;
            case MSG_TRACKS_CHANGED:
                try {
                    //noinspection unchecked
                    Pair<Track[], Track[]> trackPair = (Pair<Track[], Track[]>) msg.obj;
                    Track[] availableTracks = trackPair.first;
                    Track[] selectedTracks = trackPair.second;
                    // A payload of the wrong type is logged and no listener is notified.
                    notifyTracksChanged(availableTracks, selectedTracks);
                } catch (ClassCastException ex) {
                    VdoUtils.logError(TAG, Log.getStackTraceString(ex));
                }
                break;
            case MSG_PLAYBACK_SPEED_CHANGED:
                // The payload is the boxed speed float from onPlaybackParametersChanged.
                notifySpeedChanged((float) msg.obj);
                break;
            // Buffering messages are consumed here without notifying listeners.
            case MSG_BUFFERING:
                break;
            case MSG_MEDIA_ENDED:
                if (stopped) {
                    break;
                }
                notifyMediaEnded();
                break;
            case MSG_TIMELINE_CHANGED:
                //noinspection unchecked
                Pair<VdoTimeLine, Integer> timelineInfo = (Pair<VdoTimeLine, Integer>) msg.obj;
                notifyTimelineChanged(timelineInfo.first, timelineInfo.second);
                break;
            default:
                // Unknown codes are left to the default Handler handling.
                return false;
        }
        return true;
    }

    private void notifyTimelineChanged(VdoTimeLine timeline, int timelineChangeReason) {
        for (VdoPlayer.PlaybackEventListener listener : playbackListeners) {
            listener.onTimelineChanged(timeline, timelineChangeReason);
        }
    }

    /**
     * Walks the cause chain and matches only IllegalStateException or IllegalArgumentException
     * whose message contains "setSurface". For example, a wrapper exception whose cause is such an
     * IllegalStateException returns true.
     */
    boolean hasSurfaceError(Throwable ex) {
        while (ex != null) {
            if (ex instanceof IllegalStateException || ex instanceof IllegalArgumentException) {
                String msg = ex.getMessage();
                if (msg != null && msg.contains("setSurface")) {
                    return true;
                }
            }
            ex = ex.getCause();
        }
        return false;
    }
    /**
     * Reports a copy of the error whose detail has the extra true flag set, marking it as retried;
     * any failure while building or reporting is only logged.
     */
    private void logPlaybackError(LoadError error) {
        try {
            ErrorInfo orig = error.detail;
            ErrorInfo detail =
                    new ErrorInfo(orig.name, orig.errorCode, orig.url, orig.response, true);
            LoadError retryError = new LoadError(error.code, error.message, detail);
            if (eventLogger != null) {
                EventReporter.reportError(
                        eventLogger,
                        TAG,
                        VdoUtils.getNetworkTypeName(context),
                        retryError);
            }
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Reporting failures are logged so that listeners still get onLoaded. Listeners are skipped
     * when the request is already cleared.
     */
    private void notifyLoaded(boolean autoplay) {
        try {
            if (eventLogger != null) {
                EventReporter.reportLoaded(eventLogger, autoplay);
            }
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
        for (VdoPlayer.PlaybackEventListener listener : playbackListeners) {
            if (playbackRequest != null) {
                listener.onLoaded(playbackRequest.initParams);
            }
        }
        // The bitrate cap and track logging run only for autoplay loads, which come from the READY
        // path; the secure start path passes false and skips them.
        if (autoplay) {
            // log video track support and cap the video bitrate
            applyInitialTrackSelection();
        }
    }

    /**
     * Logs which video tracks are playable and caps the video bitrate at the highest playable track
     */
    private void applyInitialTrackSelection() {
        // Looks at every supported video track with a known bitrate. Tracks that cannot be decoded
        // at the current level, or that the retry policy excludes, are logged as unsupported. The
        // rest form the playable list, which feeds the retry policy and the highest bitrate.
        Set<Track> disabledTracks = new ArraySet<>();
        if (player == null) {
            return;
        }
        // A clipping metric is logged only when both start and end times are positive, and which
        // one depends on the clipped flag.
        if (playbackRequest.initParams != null
                && playbackRequest.initParams.startTimeMs > 0
                && playbackRequest.initParams.endTimeMs > 0) {
            if (playbackRequest.initParams.clipped) {
                eventLogger.addMetric("clippingWithoutMarker", (String) null);
            } else {
                eventLogger.addMetric("clippingWithMarker", (String) null);
            }
        }

        // groupIdx counts every group, not only video groups, so track ids keep the player's own
        // group numbering.
        int groupIdx = 0, maxBitrate = 0;
        ArrayList<Track> videoTracks = new ArrayList<>();
        Set<Integer> availableBitrates = new HashSet<>();
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            TrackGroup trackGroup = group.getMediaTrackGroup();
            int trackType = group.getType();
            if (trackType == C.TRACK_TYPE_VIDEO) {
                String groupId = trackGroup.id;
                for (int j = 0; j < trackGroup.length; j++) {
                    // Tracks the player cannot support are skipped entirely and counted nowhere.
                    if (!group.isTrackSupported(j, true)) {
                        continue;
                    }
                    Format format = trackGroup.getFormat(j);
                    if (format.bitrate > 0) {
                        Track track = VdoUtils.createTrack(groupIdx, groupId, j, trackType, format);
                        // The broadcast set includes bitrates of undecodable or excluded tracks,
                        // while the retry policy gets only playable ones.
                        availableBitrates.add(format.bitrate);
                        if (!PlayerUtils.INSTANCE.canDecodeFormat(format, isSecurityLevelL1())) {
                            disabledTracks.add(track);
                            continue;
                        }
                        // skip bitrates excluded by the retry policy
                        if (retryPolicy.isSelected(format.bitrate)) {
                            // Bitrates the retry policy has excluded count as unsupported and do
                            // not raise maxBitrate.
                            disabledTracks.add(track);
                        } else {
                            if (maxBitrate < track.bitrate) {
                                maxBitrate = track.bitrate;
                            }
                            videoTracks.add(track);
                        }
                    }
                }
            }
            groupIdx++;
        }

        // populate available bitrates for the retry policy
        List<Integer> bitrates = new ArrayList<>();
        for (Track t : videoTracks) {
            bitrates.add(t.bitrate);
        }
        // Only playable bitrates reach the retry policy, so its ceiling steps follow tracks this
        // device can decode.
        retryPolicy.setBitrates(bitrates);

        if (maxBitrate != 0) {
            // The cap is the lowest of the best playable bitrate, the retry ceiling and the cap
            // prepareMediaItem set for this load (request, meta or remembered quality). This needs
            // trackSelectionParams to have been captured by saveTrackSelection.
            int finalMaxBitrate = Math.min(trackSelectionParams.maxVideoBitrate,
                    Math.min(maxBitrate, retryPolicy.getCeilingIndex()));
            // For example, a load cap of 5,000,000 bps, a best playable track of 3,000,000 and a
            // retry ceiling of 2,000,000 give a cap of 2,000,000.
            trackSelectionParams = trackSelectionParams.buildUpon()
                    .setMaxVideoBitrate(finalMaxBitrate)
                    .build();
            player.setTrackSelectionParameters(trackSelectionParams);
        }


        // Playable tracks are logged as "yes" and excluded ones as "no".
        logTracks(
                videoTracks.toArray(new Track[0]),
                disabledTracks.toArray(new Track[0]));
        broadcastBitrates(availableBitrates);
    }

    /**
     * A reporting failure of the two caught types is logged and listeners are still told of the
     * load error. Listeners are skipped when the request is already cleared.
     */
    private void logLoadError(LoadError error) {
        try {
            if (eventLogger != null) {
                EventReporter.reportLoadError(
                        eventLogger,
                        TAG,
                        VdoUtils.getNetworkTypeName(context),
                        error);
            }
        } catch (JSONException | NullPointerException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
        for (VdoPlayer.PlaybackEventListener listener : playbackListeners) {
            if (playbackRequest != null) {
                listener.onLoadError(playbackRequest.initParams,
                        new ErrorDescription(error.code, error.message, error.detail.errorCode));
            }
        }
    }

    /**
     * Called from handleMessage, so listeners always hear of state changes on the main looper.
     */
    private void notifyPlayerStateChanged(boolean ready, int state) {
        for (VdoPlayer.PlaybackEventListener listener : playbackListeners) {
            listener.onPlayerStateChanged(ready, state);
        }
    }

    private void notifyTracksChanged(Track[] availableTracks, Track[] selectedTracks) {
        for (VdoPlayer.PlaybackEventListener listener : playbackListeners) {
            listener.onTracksChanged(availableTracks, selectedTracks);
        }
    }

    private void notifySpeedChanged(float speed) {
        for (VdoPlayer.PlaybackEventListener listener : playbackListeners) {
            listener.onPlaybackSpeedChanged(speed);
        }
    }

    private void notifyMediaEnded() {
        for (VdoPlayer.PlaybackEventListener listener : playbackListeners) {
            if (playbackRequest != null) {
                listener.onMediaEnded(playbackRequest.initParams);
            }
        }
    }

    /**
     * The reported error keeps its own message, while listeners get a message looked up from the
     * provider when the code is mapped. For example, a mapped code shows the dictionary text for
     * its message key, and an unmapped code keeps error.message.
     */
    private void notifyError(LoadError error) {
        try {
            if (eventLogger != null) {
                EventReporter.reportError(
                        eventLogger,
                        TAG,
                        VdoUtils.getNetworkTypeName(context),
                        error);
            }
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }

        ErrorMessageProvider provider = ErrorMessageProvider.getInstance(context);
        Map<Integer, MetaResult> lookupMap = provider.getErrorMap();
        Map<String, String> dictionary = provider.getDictionary();
        String msg = lookupMap.containsKey(error.code)
                ? dictionary.get(lookupMap.get(error.code).getMessage())
                : error.message;

        for (VdoPlayer.PlaybackEventListener listener : playbackListeners) {
            if (playbackRequest != null) {
                listener.onError(playbackRequest.initParams,
                        new ErrorDescription(error.code, msg, error.detail.errorCode));
            }
        }
    }

    /**
     * Does nothing without a request. The parameters are captured before any change so that
     * prepareMediaItem can build on them.
     */
    private void startPlayback() {
        if (playbackRequest == null) {
            return;
        }
        saveTrackSelection();
        // A non-secure request clears the surface and media items and prepares a new item. A
        // secure request keeps the current item and starts the load flow right away with autoplay
        // false.
        if (!playbackRequest.secure) {
            player.clearVideoSurface();
            player.clearMediaItems();
            prepareMediaItem();
        }
        // The listener is attached after preparing; if the player is already ready, the size and
        // surface are applied at once because no READY callback will follow.
        attachPlayerListener();
        if (playbackRequest.secure) {
            beginPlayback(false);
        }
    }

    /**
     * The start message and the progress loop run only once per load; later calls do nothing until
     * stop clears progressRunning.
     */
    private void beginPlayback(boolean autoplay) {
        if (!progressRunning) {
            progressRunning = true;
            sendStartMessage(autoplay);
            scheduleProgressUpdates();
        }
    }

    /**
     * Removing first keeps a single progress loop even if this is called twice.
     */
    private void scheduleProgressUpdates() {
        mainHandler.removeCallbacks(progressRunnable);
        mainHandler.post(progressRunnable);
    }

    /**
     * The autoplay flag travels as the message object and becomes the notifyLoaded argument.
     */
    private void sendStartMessage(boolean autoplay) {
        mainHandler.obtainMessage(MSG_LOADED, autoplay).sendToTarget();
    }

    /**
     * Must run before prepareMediaItem, selectTrack or retryWithLowerBitrate, all of which rebuild
     * from this copy.
     */
    private void saveTrackSelection() {
        trackSelectionParams = player.getTrackSelectionParameters();
    }

    /**
     * Sets caption language and bitrate caps on the parameters, builds a media item with metadata
     * and optional clipping, prepares the player and then seeks to the resume position. Each
     * parameter change is pushed to the player at once, so the order of the steps decides which
     * value wins.
     */
    private void prepareMediaItem() {
        if (playbackRequest == null)
            return;

        // When the flag is false, a ready-to-play status prepares the source through the subclass;
        // otherwise the requested tracks are kept so that onTracksChanged can select them once the
        // status is blocked.
        if (!playbackRequest.flag) {
            if (playbackRequest.status.isReadyToPlay()) {
                prepareSource();
            }
            pendingTracks = playbackRequest.status.isReadyToPlay()
                    ? null
                    : playbackRequest.tracks;
        }

        // select preferred subtitle track
        Caption defaultCaption = VdoUtils.getDefaultCaption(context, captions);
        // The requested preferred language is used only when a caption in that language exists.
        String language = playbackRequest.initParams.preferredCaptionsLanguage;
        String selectedCaptionLanguage = playbackRequest.label;

        // Retrieve lang from session storage
        String sessionLanguage = SessionStore.getInstance().getCaption(context);
        // A session language counts only if a caption for it is in the list, so a stored language
        // missing from this media falls through to the next choice.
        boolean captionFound = VdoUtils.hasCaptionForLanguage(sessionLanguage, captions);

        // Caption language priority is: the language remembered for the session (when the
        // preference is on and a matching caption exists), then playbackRequest.label, then
        // preferredCaptionsLanguage (when a matching caption exists), then the default caption's
        // language.
        if (!playbackRequest.flag
                 && Boolean.TRUE.equals(playerOption.getPlayerConfig().getOptions().getConserveSelectedCaptionLanguage())
                 && captionFound) {
            trackSelectionParams = trackSelectionParams.buildUpon()
                    .setPreferredTextLanguage(sessionLanguage)
                    .build();
            player.setTrackSelectionParameters(trackSelectionParams);
        } else if (selectedCaptionLanguage != null) {
            trackSelectionParams = trackSelectionParams.buildUpon()
                    .setPreferredTextLanguage(selectedCaptionLanguage)
                    .build();
            player.setTrackSelectionParameters(trackSelectionParams);
        } else if (!VdoUtils.isNullOrEmpty(language) && VdoUtils.hasCaptionForLanguage(language, captions)) {
            trackSelectionParams = trackSelectionParams.buildUpon()
                    .setPreferredTextLanguage(language)
                    .build();
            player.setTrackSelectionParameters(trackSelectionParams);
        } else if (defaultCaption != null && !VdoUtils.isNullOrEmpty(defaultCaption.getLang())) {
            trackSelectionParams = trackSelectionParams.buildUpon()
                    .setPreferredTextLanguage(defaultCaption.getLang())
                    .build();
            player.setTrackSelectionParameters(trackSelectionParams);
        }

        // Each load starts uncapped, so an earlier load's cap (or its best bitrate, kept by
        // onTracksChanged) does not carry over: only the caps below apply to this load.
        trackSelectionParams = trackSelectionParams.buildUpon()
                .setMaxVideoBitrate(Integer.MAX_VALUE)
                .build();
        player.setTrackSelectionParameters(trackSelectionParams);

        // request bitrate cap
        if (!playbackRequest.flag
                && playbackRequest.status.isBlocked()) {

            // Read in kbps; converted to bps below.
            int maxRequestedvideoBitrateKbps = playbackRequest.initParams.maxVideoBitrateKbps;
            boolean msmApplied = false;
            // With the conserve-quality option on, only the stored session quality can cap the
            // bitrate; the request and meta caps are not consulted even when nothing is stored.
            if(Boolean.TRUE.equals(playerOption.getPlayerConfig().getOptions().getConserveQualityAcrossSession())) {
                int storedQuality = SessionStore.getInstance().getQuality(context);
                // A stored quality of zero or less leaves the load uncapped.
                if (storedQuality > 0) {
                    trackSelectionParams = trackSelectionParams.buildUpon()
                            .setMaxVideoBitrate(storedQuality)
                            .build();
                    player.setTrackSelectionParameters(trackSelectionParams);
                    // Marks that a stored quality applied, which also forces the highest supported
                    // bitrate under that cap below.
                    msmApplied = true;
                }
            } else if (maxRequestedvideoBitrateKbps > 0 && maxRequestedvideoBitrateKbps < Integer.MAX_VALUE) {
                // For example, a requested 1500 kbps becomes a cap of 1,500,000 bps; zero or
                // negative values skip this branch.
                trackSelectionParams = trackSelectionParams.buildUpon()
                        .setMaxVideoBitrate(1000 * maxRequestedvideoBitrateKbps)
                        .build();
                player.setTrackSelectionParameters(trackSelectionParams);
            } else {
                // apply max allowed bitrate from the media details
                int maxBitrateDbKbps = mediaDetails.getDesiredBitrate();
                VdoUtils.logDebug(TAG, "dbkbps " + maxBitrateDbKbps);
                // A meta value of zero or less leaves the load uncapped.
                if (maxBitrateDbKbps > 0) {
                    trackSelectionParams = trackSelectionParams.buildUpon()
                            .setMaxVideoBitrate(1000 * maxBitrateDbKbps)
                            .build();
                    player.setTrackSelectionParameters(trackSelectionParams);
                }
            }
            // Force-lowest comes straight from the request, while force-highest also turns on
            // whenever a stored session quality was applied.
            trackSelectionParams = trackSelectionParams.buildUpon()
                    .setForceLowestBitrate(playbackRequest.initParams.forceLowestBitrate)
                    .setForceHighestSupportedBitrate(
                            playbackRequest.initParams.forceHighestSupportedBitrate || msmApplied
                    )
                    .build();
            player.setTrackSelectionParameters(trackSelectionParams);
        }

        String uri = VdoUtils.getUserAgent();

        // Built with defaultSecurityLevel, so an L3 fallback set by retryWithL3 takes effect on
        // this build.
        MediaItem mediaItem = buildMediaItem(new Handler(Looper.getMainLooper()), uri, defaultSecurityLevel);

        // Extras travel with the item metadata; the offline flag is added only when the request
        // flag is false.
        Bundle extras = new Bundle();
        if(!playbackRequest.flag) {
            extras.putBoolean("isOffline", playbackRequest.status.isReadyToPlay());
        }
        extras.putString("metaData", playbackRequest.url);
        extras.putString("mediaId", playbackRequest.initParams.mediaId);
        extras.putString("vdoInitParams", PlayerUtils.encodeInitParams(playbackRequest.initParams));
        extras.putBoolean("isAudio", playerOption.getAudioOnly());

        VdoMediaMetadata vdoMetadata = playbackRequest.initParams.vdoMediaMetadata;
        // Request metadata wins over meta values for title, description and poster.
        String title = (vdoMetadata != null) ? vdoMetadata.getTitle() : mediaDetails.getTitle();
        String desc = (vdoMetadata != null) ? vdoMetadata.getDescription() : mediaDetails.getDescription();
        // Without request metadata, the first meta poster url is used, or no artwork when the list
        // is empty.
        Uri coverUri = (vdoMetadata != null) ? vdoMetadata.getPoster() : mediaDetails.getPosterUrls().length >= 1 ? Uri.parse(mediaDetails.getPosterUrls()[0]) : null;

        MediaMetadata mmd = new MediaMetadata.Builder()
                .setArtworkUri(coverUri)
                .setTitle(title)
                .setDisplayTitle(title)
                .setDescription(desc)
                .setExtras(extras)
                .build();
        mediaItem = mediaItem.buildUpon().setMediaMetadata(mmd).build();

        // clip and start playback from given startTimeMs, endTimeMs
        long clipStartTimeMs, clipEndTimeMs;
        // Clipping is skipped when the start is at or past the duration, or when both start and
        // end are zero or less. For example, start 10,000 and end 0 on a 60,000 ms media clips
        // from 10,000 to the end of source.
        if (playbackRequest.initParams.startTimeMs >= durationMs ||
                (playbackRequest.initParams.startTimeMs <= 0 &&
                        playbackRequest.initParams.endTimeMs <= 0)) {
            // ignore start-end options
        } else {
            clipStartTimeMs = Math.max(playbackRequest.initParams.startTimeMs, 0);
            // An end of zero or less, or one at Integer.MAX_VALUE or above, means play to the end
            // of the source.
            clipEndTimeMs = (playbackRequest.initParams.endTimeMs <= 0 ||
                    playbackRequest.initParams.endTimeMs >= Integer.MAX_VALUE)
                    ? C.TIME_END_OF_SOURCE : playbackRequest.initParams.endTimeMs;

            // Only clipped requests get a clipping configuration; unclipped ranges are handled by
            // the resume logic instead.
            if (playbackRequest.initParams.clipped) {
                mediaItem = mediaItem.buildUpon().setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(clipStartTimeMs)
                        .setEndPositionMs(clipEndTimeMs)
                        .build()).build();
            }

        }
        // playback speed
        player.setPlaybackSpeed(playbackRequest.speed);

        // The play flag is set from autoplay here, but applyResumePosition sets it again, so its
        // value is the one that holds.
        player.setPlayWhenReady(playbackRequest.initParams.autoplay);
        // The item is set before prepare because prepare loads the current item.
        player.setMediaItem(mediaItem);
        player.prepare();

        // Seeking must follow prepare so that it targets the new item.
        applyResumePosition(new ResumeInfo());

        // for multi display detection
        notifyExternalDisplays(ExternalDisplayMonitor.getJsonArrayExternalDisplayInfo());
    }

    /**
     * Chooses a start position under lock from the SDK position, the request's resume time and the
     * stored or server auto-resume position, in that priority, then seeks and sets the play flag.
     * The position source is logged only for a non-zero position.
     */
    private void applyResumePosition(ResumeInfo resume) {
        synchronized (lock) {
            if (playbackRequest == null) {
                return;
            }
            ErrorSource errorSource = ErrorSource.NONE;
            long position = 0;
            // check for auto-resume
            int autoResumePos = 0;
            try {
                // The id comes from the playback info when present and from mediaId otherwise; a
                // decode failure is logged and leaves the previous mediaId in use.
                String videoId = playbackRequest.initParams.playbackInfo == null
                        ? playbackRequest.initParams.mediaId
                        : VdoUtils.decodeVideoId(playbackRequest.initParams.playbackInfo);
                mediaId = videoId;
            } catch (UnsupportedEncodingException | JSONException e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
            // A stored entry is preferred unless a server position is newer. With no stored entry,
            // the server position or zero is used and saved as a new entry.
            Pair<String, Date> autoResumeInfo = resumeStore.getAutoResume(mediaId);
            if (autoResumeInfo != null) {
                try {
                    String entryStr = autoResumeInfo.first;
                    Date cachedAt = autoResumeInfo.second;
                    autoResumePos = Integer.parseInt(entryStr);
                    errorSource = ErrorSource.CLIENT;
                    if (resume.hasServerPosition) {
                        long serverAutoResumePos = resume.serverPosition;
                        long serverCachedAtAge = resume.serverCachedAtAge;
                        // For example, a client entry cached 600,000 ms ago and a server age of
                        // 60,000 ms choose the server position because it is more recent; a server
                        // age of zero never wins.
                        long clientCachedAtAge = System.currentTimeMillis() - cachedAt.getTime();
                        if (serverCachedAtAge != 0 && serverCachedAtAge < clientCachedAtAge) {
                            // server will have the latest (possibly from some other client)
                            autoResumePos = (int) serverAutoResumePos;
                            errorSource = ErrorSource.SERVER;
                        }
                    }
                } catch (Exception e) {
                    // An unreadable stored entry gives -1, which the priority below may then use
                    // as the seek position.
                    autoResumePos = -1;
                }
            } else {
                if (resume.hasServerPosition) {
                    autoResumePos = (int) resume.serverPosition;
                    errorSource = ErrorSource.SERVER;
                } else {
                    autoResumePos = 0;
                    errorSource = ErrorSource.NONE;
                }
                // The new entry is saved even when it is zero, so the next load finds a stored
                // entry.
                resumeStore.saveAutoResume(mediaId, String.valueOf(autoResumePos));
            }

            // check for resume position and start/end markers
            VdoInitParams vParams = playbackRequest.initParams;
            long resumePos = vParams.resumeTimeMs;
            // in case we are not clipped and resume time is out of range
            // set resumePos as START of range
            if (!vParams.clipped) {
                // For an unclipped request, a resume time outside the start to end range falls
                // back to the start. For example, start 0, end 30,000 and resume 45,000 give 0.
                if (resumePos < vParams.startTimeMs
                        || resumePos > vParams.endTimeMs) {
                    resumePos = vParams.startTimeMs;
                }
            }
            // clipped to a valid range: ignore the stored auto-resume position
            else if (vParams.startTimeMs >= 0
                    && vParams.endTimeMs > 0
                    && vParams.endTimeMs > vParams.startTimeMs
                    && vParams.endTimeMs < Integer.MAX_VALUE) {
                // A valid clipped range discards the stored auto-resume position, so it plays from
                // its own start.
                autoResumePos = 0;
            }

            // Negative SDK positions count as zero, so the next choices are tried.
            int sdkResumePos = Math.max(playbackRequest.position, 0);

            // Auto-resume is on when the request enables it or the player options do; the options
            // chain throws if its config or options are null.
            boolean autoResumeEnabled = vParams.isAutoResumeEnabled
                    || Boolean.TRUE.equals(Objects.requireNonNull(Objects.requireNonNull(((VdoPlayer) this)
                    .getPlayerOptions().getPlayerConfig()).getOptions()).getEnableAutoResume());

            boolean resumedFromStore = false;
            // Priority: a positive SDK position, then a resume time of zero or more, then the
            // stored position when auto-resume is on; otherwise position stays zero.
            if (sdkResumePos > 0) {
                position = sdkResumePos;
                errorSource = playbackRequest.position == 0 ? ErrorSource.SDK : ErrorSource.NONE;
            } else if (resumePos >= 0) {
                position = resumePos;
                errorSource = ErrorSource.SDK;
            } else if (autoResumeEnabled) {
                position = autoResumePos;
                resumedFromStore = true;
            }

            VdoUtils.logDebug(TAG, "resume to " + position);
            // Positions within 5000 ms of the end restart from zero unless the request flag is
            // set. For example, with a duration of 60,000, a position of 57,000 seeks to 0.
            if (playbackRequest.flag || (durationMs - position > 5000)) {
                player.seekTo(position);
            } else {
                player.seekTo(0L);
            }
            // hand a stored auto-resume position to the callback instead of starting playback
            if (autoResumeEnabled && resumedFromStore) {
                // Only a stored position above 2000 ms with a callback pauses the player and hands
                // the position to the callback; smaller ones play as normal.
                if (position > 2000 && autoResumeCallback != null) {
                    player.setPlayWhenReady(false);
                    autoResumeCallback.autoResumeVideo(position);
                } else {
                    // Outside the callback case, the play flag is set to the request's live value.
                    player.setPlayWhenReady(playbackRequest.live);
                }
            } else {
                player.setPlayWhenReady(playbackRequest.live);
            }

            // log the source of resume position only in case resume position is > 0
            if(errorSource != ErrorSource.NONE && position != 0 && eventLogger != null) {
                // Server, client or SDK sources are logged, but only when a non-zero position was
                // chosen.
                eventLogger.logResumeSource(errorSource.getValue());
            }

        }
    }

    /**
     * Must be called once per start; stop removes this same listener instance.
     */
    private void attachPlayerListener() {
        player.addListener(playerListener);
        if (player.getPlaybackState() == Player.STATE_READY) {
            notifyVideoSize(player.getVideoSize());
            player.setVideoSurfaceView(surfaceView);
        }
    }

    /**
     * Playback is adaptive only when parameters exist, no force-highest or force-lowest is set,
     * the request is not offline and no video override is present.
     */
    private boolean isAdaptive2() {
        if (trackSelectionParams == null) {
            return false;
        }

        if (trackSelectionParams.forceHighestSupportedBitrate
                || trackSelectionParams.forceLowestBitrate) {
            return false;
        }

        if (playbackRequest != null && playbackRequest.status != null && playbackRequest.status.isReadyToPlay()) {
            return false; // fixed track selection for offline playback
        }

        Map<TrackGroup, TrackSelectionOverride> overrides = trackSelectionParams.overrides;
        if (!overrides.isEmpty()) {
            for (TrackGroup group : overrides.keySet()) {
                if (group.type == C.TRACK_TYPE_VIDEO) {
                    return false;
                }
            }
        }
        // If nothing is being overridden, it's adaptive playback
        return true;
    }

    /**
     * Handles the two special tracks first, then finds the group by type and group id and replaces
     * any override of that type with this track, enabling the type again. It does nothing before
     * saveTrackSelection has run.
     */
    private void selectTrack(Track track) {
        if (player == null || trackSelectionParams == null) {
            return;
        }

        // special tracks
        if (track == Track.DISABLE_CAPTIONS) {
            trackSelectionParams = trackSelectionParams.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build();
            player.setTrackSelectionParameters(trackSelectionParams);
            return;
        }
        if (track == Track.SET_ADAPTIVE) {
            trackSelectionParams = trackSelectionParams.buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                    .setForceHighestSupportedBitrate(false)
                    .setForceLowestBitrate(false)
                    .build();
            player.setTrackSelectionParameters(trackSelectionParams);
            return;
        }

        // Group and item indices are read from the track id; a negative value is logged and
        // nothing is selected.
        int groupIndex = VdoUtils.getGroupIndex(track.id);
        int itemIndex = VdoUtils.getTrackIndex(track.id);
        if (groupIndex < 0 || itemIndex < 0) {
            VdoUtils.logError(TAG, String.format(Locale.US, "bad index + [%d, %d]", groupIndex, itemIndex));
            return;
        }
        ImmutableList<Tracks.Group> groups = player.getCurrentTracks().getGroups();
        // Types other than video, audio or captions stay unknown and are never selected.
        int exoType = C.TRACK_TYPE_UNKNOWN;
        if (track.type == Track.TYPE_VIDEO) {
            exoType = C.TRACK_TYPE_VIDEO;
        } else if (track.type == Track.TYPE_AUDIO) {
            exoType = C.TRACK_TYPE_AUDIO;
        } else if (track.type == Track.TYPE_CAPTIONS) {
            exoType = C.TRACK_TYPE_TEXT;
        }
        Tracks.Group tgroup = null;
        for (Tracks.Group group : groups) {
            if (group.getMediaTrackGroup().type == exoType
                    && group.getMediaTrackGroup().id.equals(track.groupId)) {
                tgroup = group;
                break;
            }
        }
        // The group must match both the track type and the group id; an unknown id selects
        // nothing.
        if (tgroup != null && exoType != C.TRACK_TYPE_UNKNOWN) {
            trackSelectionParams = trackSelectionParams.buildUpon()
                    .clearOverridesOfType(exoType)
                    .setTrackTypeDisabled(exoType, false)
                    .addOverride(
                         new TrackSelectionOverride(tgroup.getMediaTrackGroup(), itemIndex)
                    )
                    .build();
            player.setTrackSelectionParameters(trackSelectionParams);
            if (exoType == C.TRACK_TYPE_VIDEO) {
                int quality = tgroup.getMediaTrackGroup().getFormat(itemIndex).bitrate;
                // The stored session quality is the chosen bitrate plus a margin from
                // getRetryBitrate; prepareMediaItem later uses it as the bitrate cap.
                SessionStore.getInstance().setQuality(context, quality + getRetryBitrate(quality));
            }
        }
    }
    /**
     * Returns 1,000,000 when the chosen bitrate equals the highest available video bitrate and
     * 50,000 otherwise. For example, choosing 3,000,000 of 1,000,000 and 3,000,000 stores
     * 4,000,000.
     */
    private int getRetryBitrate(int selectedQuality){
        Track[] availableTracks = collectAvailableTracks();
        int allMaxQuality = 0;
        for (Track t :
                availableTracks) {
            if (t.type == Track.TYPE_VIDEO) {
                if (allMaxQuality < t.bitrate) {
                    allMaxQuality = t.bitrate;
                }
            }
        }
        return (selectedQuality == allMaxQuality) ? 1000000 : 50000 ;
    }

    /**
     * Collect and return all available tracks.
     * @return all available tracks
     */
    private Track[] collectAvailableTracks() {
        // Without a player it returns an empty array, never null.
        if (player == null) {
            return new Track[]{};
        }
        List<Track> allTracks = new ArrayList<>();
        int groupIndex = 0;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            TrackGroup trackGroup = group.getMediaTrackGroup();
            int trackType = group.getType();
            String groupId = trackGroup.id;
            for (int i = 0; i < trackGroup.length; i++) {
                if (!group.isTrackSupported(i, true)) {
                    continue;
                }
                Format format = trackGroup.getFormat(i);
                // Text tracks without a label are skipped as preview captions, and video tracks
                // without a positive bitrate are skipped too.
                if (trackType == C.TRACK_TYPE_TEXT && format.label == null) {
                    continue;   // only process non-preview captions
                }
                if (trackType == C.TRACK_TYPE_VIDEO && format.bitrate <= 0) {
                    continue;
                }
                Track track = VdoUtils.createTrack(groupIndex, groupId, i, trackType, format);
                // Video tracks that cannot be decoded at the current level, or that the retry
                // policy excludes, are hidden, so listeners see only selectable qualities.
                if (trackType == C.TRACK_TYPE_VIDEO
                        && (!PlayerUtils.INSTANCE.canDecodeFormat(format, isSecurityLevelL1()) || retryPolicy.isSelected(format.bitrate))) {
                    continue;
                }
                allTracks.add(track);
            }
            groupIndex++;
        }
        // Sorting happens before labelling, so labels are applied in bitrate order.
        sortTracksByBitrate(allTracks);
        // Video tracks are labelled as the meta's quality labels say, once the meta has arrived.
        if (playerOption != null && playerOption.getPlayerConfig() != null && playerOption.getPlayerConfig().getOptions() != null) {
            List<Track> videoTracks = new ArrayList<>();
            for (Track t : allTracks) if (t.type == Track.TYPE_VIDEO) videoTracks.add(t);
            // Labels are applied only once the player options carry a config with options.
            new TrackLabelFormatter(0).applyQualityLabels(videoTracks,
                    playerOption.getPlayerConfig().getOptions().getQualityTrackLabel(), durationMs);
        }
        return allTracks.toArray(new Track[0]);
    }

    /**
     * Collect and return all selected tracks.
     * @return all selected tracks
     */
    private Track[] collectSelectedTracks() {
        // Keys keep each group's position in the full list, so ids match those from
        // collectAvailableTracks. The selected tracks use the same label and bitrate filters but
        // no decode or retry filter.
        if (player == null) {
            return new Track[]{};
        }
        ImmutableList<Tracks.Group> groups = player.getCurrentTracks().getGroups();
        Map<Integer, Tracks.Group> selected = new HashMap<>();
        int groupIndex = 0;
        for (Tracks.Group group : groups) {
            if (group.isSelected()) {
                selected.put(groupIndex, group);
            }
            groupIndex++;
        }

        // CAUTION: mostly duplicate of collectAvailableTracks
        List<Track> selectedTracks = new ArrayList<>();

        // for selected groups, return only selected tracks
        // for unselected groups, do not return any tracks
        for (Map.Entry<Integer, Tracks.Group> entry : selected.entrySet()) {
            TrackGroup trackGroup = entry.getValue().getMediaTrackGroup();
            int trackType = entry.getValue().getType();
            String groupId = trackGroup.id;
            for (int i = 0; i < trackGroup.length; i++) {
                if (!entry.getValue().isTrackSelected(i)) {
                    continue;
                }
                Format format = trackGroup.getFormat(i);
                if (trackType == C.TRACK_TYPE_TEXT && format.label == null) {
                    continue;   // only process non-preview captions
                }
                if (trackType == C.TRACK_TYPE_VIDEO && format.bitrate <= 0) {
                    continue;
                }
                Track track = VdoUtils.createTrack(
                        entry.getKey(), groupId, i, trackType, format);
                selectedTracks.add(track);
            }
        }
        sortTracksByBitrate(selectedTracks);
        return selectedTracks.toArray(new Track[0]);
    }

    /**
     * Tracks of type 1 and of type 2 are each sorted in place by ascending bitrate, while all
     * other tracks keep their positions.
     */
    private void sortTracksByBitrate(List<Track> allTracks) {
        Comparator<Track> comparator = Comparator.comparingInt(track -> track.bitrate);

        sortTracksOfType(allTracks, 1, comparator);
        sortTracksOfType(allTracks, 2, comparator);
    }

    /**
     * Only the slots of the given type are rewritten. For example, types [1, 3, 1] with bitrates
     * [900, 0, 300] become [300, 0, 900].
     */
    private void sortTracksOfType(List<Track> allTracks, int type, Comparator<Track> comparator) {
        List<Integer> indices = new ArrayList<>();
        List<Track> tracksOfType = new ArrayList<>();

        for (int i = 0; i < allTracks.size(); i++) {
            if (allTracks.get(i).type == type) {
                indices.add(i);
                tracksOfType.add(allTracks.get(i));
            }
        }

        Collections.sort(tracksOfType, comparator);

        for (int i = 0; i < indices.size(); i++) {
            allTracks.set(indices.get(i), tracksOfType.get(i));
        }
    }
    /**
     * Only "totalPlayed" and "totalCovered" are known; any other name returns null.
     */
    private Object getStatValue(String field) {
        switch (field) {
            case "totalPlayed":
                return totalPlayed;
            case "totalCovered":
                return totalCovered;
        }
        return null;
    }

    @Override
    public MediaInfo getCurrentMedia() {
        return currentMedia;
    }

    /**
     * Determines the index of the selected caption track among the available caption tracks.
     *
     * @return index of the selected caption track, or -1 if none is selected
     */
    private int findSelectedCaptionIndex() {
        // The index counts only caption tracks in available order, and searchInSelectedSubtitle
        // uses it to index the captions list.
        Track[] allTracks = getAvailableTracks();
        Log.i(TAG, allTracks.length + " tracks available");
        ArrayList<Track> captions = new ArrayList<>();
        for (Track track : allTracks) {
            if (track.type == Track.TYPE_CAPTIONS) {
                captions.add(track);
            }
        }
        Track[] selectedTracks = getSelectedTracks();
        Track selectedCaption = null;
        for (Track track : selectedTracks) {
            if (track.type == Track.TYPE_CAPTIONS) {
                selectedCaption = track;
                break;
            }
        }
        if (selectedCaption != null) {
            for (int i=0; i<captions.size(); i++) {
                if (captions.get(i).equals(selectedCaption)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public void searchInSelectedSubtitle(String query, SubtitleSearchListener listener) {
        // With no caption selected the listener gets CAPTION_NOT_SELECTED; an index past the end
        // of the captions list sends no callback at all.
        int selectedCaptionIndex  = findSelectedCaptionIndex();
        if (selectedCaptionIndex < 0) {
            listener.onError(SubtitleSearchListener.Error.CAPTION_NOT_SELECTED);
        } else if (selectedCaptionIndex < captions.size()) {
            searchSubtitleFile(captions.get(selectedCaptionIndex).getUrl(), query,listener);
        }
    }

    /**
     * Runs on a new thread. The file is fetched and parsed once per url and cached, the cues are
     * matched without regard to case, and either the results or an error is posted to the main
     * looper.
     */
    private void searchSubtitleFile(String subtitleUrl, String query, SubtitleSearchListener listener) {
        new Thread(() -> {
            List<SubtitleCue> subtitleCues = new ArrayList<>();
            SubtitleCueList store;
            if (!subtitleCache.containsKey(subtitleUrl)) {
                try {
                    URL subtitleFileURL;
                    // A url with no http or https scheme is read as a local file path.
                    if (!subtitleUrl.contains("https://") && !subtitleUrl.contains("http://")){
                        subtitleFileURL =  new URL("file://" + subtitleUrl);
                    } else {
                        subtitleFileURL = new URL(subtitleUrl);
                    }
                    InputStream stream = subtitleFileURL.openStream();
                    store = new WebVttParser().parse(stream);
                } catch (Exception e) {
                    // Errors are delivered on the main thread. A bad URL, a failed fetch (unknown
                    // host, refused connection, HTTP error) and any other failure map to three
                    // different errors.
                    VdoUtils.logDebug(TAG, "Subtitle parser failed with msg:" + e.getMessage());
                    Handler mainHandler1 = new Handler(Looper.getMainLooper());
                    Runnable myRunnable1 = () -> {
                        if (e instanceof MalformedURLException) {
                            listener.onError(SubtitleSearchListener.Error.INVALID_FILE_URL);
                        } else if (e instanceof java.io.IOException) {
                            listener.onError(SubtitleSearchListener.Error.NETWORK_ERROR);
                        } else {
                            listener.onError(SubtitleSearchListener.Error.UNABLE_TO_PARSE_CAPTION_FILE);
                        }
                    };
                    mainHandler1.post(myRunnable1);
                    return;
                }
                // A parsed list is cached only after a successful parse, so failed urls are
                // fetched again next time.
                subtitleCues.addAll(store.getCues());
                subtitleCache.put(subtitleUrl, store);
            } else {
                if (subtitleCache != null && subtitleCache.get(subtitleUrl) != null) {
                    store = subtitleCache.get(subtitleUrl);
                    if (store != null) subtitleCues.addAll(store.getCues());
                }
            }

            List<SubtitleCue> results = new ArrayList<>();
            for (SubtitleCue cue : subtitleCues) {
                // Matching ignores case and copies each hit, so listeners cannot change the cached
                // cues. An empty query matches every cue with text.
                if (cue.getText() != null && cue.getText().toLowerCase().contains(query.toLowerCase())) {
                    results.add(new SubtitleCue(cue));
                }
            }

            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Results are always delivered, possibly as an empty list.
            Runnable myRunnable = () -> listener.onResult(results);
            mainHandler.post(myRunnable);

        }).start();
        return;
    }

    /**
     * The set is sent as a Serializable extra, so its type must be serializable; callers pass a
     * HashSet.
     */
    private void broadcastBitrates(Set<Integer> bitrates) {
        Intent intent = new Intent("action_playback_data");
        intent.putExtra("available_bitrate_set", (Serializable) bitrates);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void broadcastAdaptive(boolean adaptive) {
        Intent intent = new Intent("action_playback_data");
        intent.putExtra("is_adaptive_playback", adaptive);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The text is Base64 decoded without line wrapping, read as UTF-8 and parsed into watermarks;
     * an empty result delivers nothing.
     */
    void deliverCaptionData(String textOverlayData) throws UnsupportedEncodingException, JSONException {
        byte[] bytes = Base64.decode(textOverlayData, Base64.NO_WRAP);
        String data = new String(bytes, "UTF-8");
        WatermarkConfig[] watermarks = VdoUtils.parseTextOverlays(data);
        if (watermarks.length == 0) {
            return;
        }
        // Delivered on the main looper, and only while the tracks listener is still alive.
        mainHandler.post(() -> {
            TracksListener captionsListener = captionListenerRef.get();
            if (captionsListener != null) {
                captionsListener.onTracks(watermarks);
            }
        });
    }

    /**
     * Exceptions from logging are caught so that track selection still completes.
     */
    private void logTracks(Track[] allTracks, Track[] unsupportedTracks) {
        try {
            if (eventLogger != null) {
                for (Track track : allTracks) {
                    logTrack(track, "yes");
                }
                for (Track track : unsupportedTracks) {
                    logTrack(track, "no");
                }
            }
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    private void logTrack(Track track, String supported) {
        try {
            JSONObject trackObj = new JSONObject();
            trackObj.put("type", track.type);
            trackObj.put("codec", track.codec);
            trackObj.put("height", track.height);
            trackObj.put("width", track.width);
            trackObj.put("supported", supported);
            eventLogger.logTrackSupport(trackObj.toString());
        } catch (JSONException e) {
            VdoUtils.logError(TAG, "Error while adding track to JSONArray: " + e.getMessage());
        }
    }

    /**
     * Does nothing without a logger or when the current display list is empty; a display entry
     * that cannot be read is skipped.
     */
    private void notifyExternalDisplays(JSONArray allDisplays) {
        if (eventLogger == null || ExternalDisplayMonitor.getJsonArrayExternalDisplayInfo().length() == 0) {
            return;
        }
        IntStream.range(0, allDisplays.length())
                .forEach(index -> {
                    try {
                        eventLogger.logExternalDisplay(allDisplays.getJSONObject(index).toString());
                     } catch (JSONException ignored) {}
                });

    }

    /**
     * Reports code 1202 as a playback error and then posts stop. The message is queued first, so
     * it is handled before stop sets stopped and would drop it.
     */
    @Override
    public void onAdbEnabled() {
        ErrorInfo errorInfo = new ErrorInfo("adb", -1, null, null);
        LoadError error = new LoadError(1202, ErrorMessages.getErrorMessage(1202), errorInfo);
        mainHandler.obtainMessage(MSG_PLAYBACK_ERROR, error).sendToTarget();
        mainHandler.post(this::stop);
    }
    @Override
    public void prepare(SourceParams playbackRequest) {
        stopped = false;
        this.playbackRequest = playbackRequest;
        defaultSecurityLevel = PlayerUtils.SecurityLevel.L1;
        sessionSecurityLevel = PlayerUtils.SecurityLevel.NOT_SET;
        retryPolicy.reset();
        try{
            mediaDetails = new MetaParser(playbackRequest.url);
        } catch (Exception e){
            return;
        }

        if (adbMonitor != null) {
            adbMonitor.stop();
        }

        // check if allow_adb_debugging is set to true or context is debuggable
        if (playbackRequest.initParams.allowAdbDebugging || VdoUtils.isDebugBuild(context)) {
            // Allowed adb debugging or a debuggable build loads the media without any adb
            // monitoring.
            loadMedia(playbackRequest);
        } else {
            adbMonitor = new AdbPoller(context);

            // When adb is already on, the error and stop are queued and the media is not loaded.
            if(AdbChecker.isAdbEnabled(context)) {
                onAdbEnabled();
            } else {
                loadMedia(playbackRequest); // load the media parallel to the adb checker so that we can load the meta
            }

            // Polling starts in both branches, so turning adb on later also stops playback through
            // onAdbEnabled.
            adbMonitor.startPolling(this);
        }
    }

    protected abstract void loadMedia(SourceParams playbackRequest);

    /**
     * Drops the listeners, views and handlers and quits the worker thread; the receivers are
     * unregistered only by stop, so stop must run first. Handler-based methods cannot be used
     * afterwards.
     */
    @Override
    public void release3() {
        context = null;
        playbackListeners.clear();
        captions.clear();
        captionListenerRef = null;
        surfaceView = null;
        videoSizeListenerRef = null;
        textOutputRef = null;
        playerListener = null;
        mainHandler.removeCallbacksAndMessages(null);
        progressRunnable = null;
        mainHandler = null;
        workerHandler.removeCallbacksAndMessages(null);
        handlerThread.quitSafely();
        workerHandler = null;
    }

    @Override
    public void setPlaybackListener(WeakReference<TracksListener> captionListenerRef) {
        this.captionListenerRef = captionListenerRef;
    }

    @Override
    public void setDownloadListener(WeakReference<PlaybackProgressListener> videoSizeListenerRef) {
        this.videoSizeListenerRef = videoSizeListenerRef;
    }

    @Override
    public void setTrackListener(WeakReference<TextOutput> textOutputRef) {
        this.textOutputRef = textOutputRef;
    }

    @Override
    public long getCurrentTime() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    @Override
    public long getBufferedTime() {
        return player != null ? player.getBufferedPosition() : 0;
    }

    @Override
    public long getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    /**
     * Maps buffering to 2, ready to 3 and ended to 4; idle, any other state or a missing player
     * gives 1.
     */
    @Override
    public int getPlaybackState() {
        if (player != null) {
            switch (player.getPlaybackState()) {
                case Player.STATE_BUFFERING:
                    return 2;
                case Player.STATE_READY:
                    return 3;
                case Player.STATE_ENDED:
                    return 4;
            }
        }
        return 1;
    }

    /**
     * A connected MediaController left idle after a stop or end is prepared again first, so
     * setting the play flag actually resumes playback.
     */
    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (player == null) {
            return;
        }
        // When the player has been stopped, or ended, it  remains in the STATE_IDLE state until prepare() is called.
        if (player instanceof MediaController
                && ((MediaController)player).isConnected()
                && player.getPlaybackState() == Player.STATE_IDLE){
            player.prepare();
        }
        player.setPlayWhenReady(playWhenReady);
    }

    @Override
    public boolean getPlayWhenReady() {
        if (player != null) {
            return player.getPlayWhenReady();
        } else {
            // Without a player it reports the request's autoplay setting, or false when there is
            // no request.
            return playbackRequest != null && playbackRequest.initParams.autoplay;
        }
    }

    @Override
    public boolean isSpeedControlSupported() {
        return true;
    }

    /**
     * Speeds of zero or less reset to the default parameters; the pitch is always 1.0.
     */
    @Override
    public void setPlaybackSpeed(float playbackSpeed) {
        if (player != null) {
            PlaybackParameters params = playbackSpeed > 0
                    ? new PlaybackParameters(playbackSpeed, 1.0f)
                    : PlaybackParameters.DEFAULT;
            player.setPlaybackParameters(params);
        }
    }

    @Override
    public float getPlaybackSpeed() {
        if (player != null) {
            return player.getPlaybackParameters().speed;
        }
        return 1.0f;
    }

    /**
     * Only sets the flag; the error receiver and the lower-bitrate retry check it.
     */
    @Override
    public void release() {
        released = true;
    }

    @Override
    public boolean isCurrentMediaItemLive() {
        return player.isCurrentMediaItemLive();
    }

    @Override
    public boolean isCurrentWindowDynamic() {
        return player.isCurrentMediaItemDynamic();
    }

    @Override
    public boolean isCurrentMediaItemSeekable() {
        return player.isCurrentMediaItemSeekable();
    }

    @Override
    public long getCurrentLiveOffset() {
        return player.getCurrentLiveOffset();
    }

    @Override
    public VdoTimeLine getCurrentTimeline() {
        return new TimelineWrapper(player.getCurrentTimeline());
    }

    @Override
    public void seekToDefaultPosition() {
        player.seekToDefaultPosition();
    }

    @Override
    public int getCurrentMediaItemIndex() {
        return player.getCurrentMediaItemIndex();
    }

    /**
     * Reports the seek, seeks the player, then saves a resume point on the worker thread when the
     * media has an id. A reporting failure is logged and does not stop the seek.
     */
    @Override
    public void seekTo(long positionMs) {
        try {
            if (eventLogger != null) {
                EventReporter.reportSeek(eventLogger, true, (int) positionMs / 1000);
            }
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
        if (player != null) {
            player.seekTo(positionMs);

            if (!VdoUtils.isNullOrEmpty(playbackRequest.initParams.mediaId)) {
                // Read on the calling thread right after seeking, so the worker task saves the
                // position the player reports at that moment.
                long position = player.getCurrentPosition();
                workerHandler.post(() -> {
                    synchronized (lock) {
                        if (playbackRequest != null) {
                            long resumePoint = position;
                            // For a clipped item the position is relative to the clip, so the
                            // start time is added back. For example, 5,000 into a clip starting at
                            // 60,000 stores 65,000.
                            if (playbackRequest.initParams.clipped) {
                                resumePoint += playbackRequest.initParams.startTimeMs;
                            }
                            // update resume point in cache
                            if (VdoUtils.isMidwayPosition(resumePoint, durationMs)) {
                                // Only midway positions, as VdoUtils judges them against
                                // durationMs, update the stored auto-resume point.
                                resumeStore.updateAutoResumePosition(playbackRequest.initParams.mediaId, String.format("%s", resumePoint));
                            }

                            // For offline media the deletion entry is updated with false on each
                            // seek.
                            if (playbackRequest.status != null
                                    && playbackRequest.status.isReadyToPlay()) {
                                resumeStore.updateDeletionEntry(playbackRequest.initParams.mediaId, false);
                            }
                        }
                    }
                });

            }
        }
    }

    @Override
    public void addPlaybackEventListener(VdoPlayer.PlaybackEventListener listener) {
        if (listener != null) {
            playbackListeners.add(listener);
        }
    }

    @Override
    public void removePlaybackEventListener(VdoPlayer.PlaybackEventListener listener) {
        if (listener != null) {
            playbackListeners.remove(listener);
        }
    }

    /**
     * Pauses, stops adb polling, detaches the player listener, unregisters both receivers and
     * clears the per-load state so that the next prepare starts fresh. The player itself stays
     * usable.
     */
    @Override
    public void stop() {
        stopped = true;
        if (player != null && player instanceof ExoPlayer) {
            // Only an ExoPlayer is paused here.
            setPlayWhenReady(false);
        }
        if(adbMonitor != null){
            adbMonitor.stop();
        }
        if (player != null) {
            player.removeListener(playerListener);
        }

        LocalBroadcastManager.getInstance(context).unregisterReceiver(errorReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(protocolReceiver);
        // Clearing the request makes the worker task in seekTo and applyResumePosition skip their
        // work.
        playbackRequest = null;
        mediaId = null;
        offlineToken = null;
        captionUrl = null;
        durationMs = 0;
        currentMedia = null;
        captions.clear();
        totalPlayed = 0L;
        totalCovered = 0L;
        progressRunning = false;
        started = false;
    }

    @Override
    public Track[] getAvailableTracks() {
        return collectAvailableTracks();
    }

    @Override
    public Track[] getSelectedTracks() {
        return collectSelectedTracks();
    }

    /**
     * The first caption track of type 3 only updates the visibility metric, logging "true" once
     * until captions are disabled again. Then every track, including that one, is selected in
     * order.
     */
    @Override
    public void setSelectedTracks(Track[] tracksToEnable) {
        if (tracksToEnable == null || tracksToEnable.length == 0) return;
        for (Track t : tracksToEnable) {
            if(t.type != 3) continue;

            // log only the changes without duplication
            if (eventLogger != null) {
                if (t == Track.DISABLE_CAPTIONS) {
                    eventLogger.addMetric("captionVisibilityFalse", "");
                    captionsVisible = false;
                } else if(!captionsVisible){
                    eventLogger.addMetric("captionVisibilityTrue","");
                    captionsVisible = true;
                }
            }
            break;
        }
        for (Track t : tracksToEnable) {
            try {
                // A failing selection is logged and the remaining tracks are still applied.
                selectTrack(t);
            } catch (NullPointerException ex) {
                VdoUtils.logError(TAG, Log.getStackTraceString(ex));
            }
        }
    }

    @Override
    public boolean isAdaptive() {
        return isAdaptive2();
    }

    @Override
    public Object getPlaybackProperty(String property) {
        return getStatValue(property);
    }

    @Override
    public void setAutoResumeCallback(AutoResumeCallback autoResumeCallback) {
        this.autoResumeCallback = autoResumeCallback;
    }
    /**
     * Log generic event for the current session
     * @param event event name
     */
    void logEvent(String event) {
        if (eventLogger != null) {
            eventLogger.addMetric(event, "");
        }
    }


    /**
     * The player's timeline seen as a {@link VdoTimeLine}. Windows are read from the wrapped
     * timeline on each call.
     */
    static final class TimelineWrapper extends VdoTimeLine {
        /**
         * Kept as given; each window is read from it on demand.
         */
        private final Timeline timeline;

        TimelineWrapper(Timeline timeline) {
            this.timeline = timeline;
        }

        @Override
        public int getWindowCount() {
            return timeline.getWindowCount();
        }

        /**
         * Uses a default position projection of zero.
         */
        @Override
        public VdoWindow getWindow(int windowIndex) {
            return getWindow(windowIndex, 0);
        }

        @Override
        public VdoWindow getWindow(int windowIndex, long defaultPositionProjectionUs) {
            // A new Window is filled on each call, so returned windows are not shared.
            Timeline.Window window = timeline.getWindow(windowIndex, new Timeline.Window(), defaultPositionProjectionUs);
            return new VdoWindow().set(window.uid, window.presentationStartTimeMs, window.windowStartTimeMs,
                    window.elapsedRealtimeEpochOffsetMs, window.isSeekable, window.isDynamic,
                    window.getDefaultPositionMs(), window.getDurationMs(), window.durationUs);
        }
    }
}
