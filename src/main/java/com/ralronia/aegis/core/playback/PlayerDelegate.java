/*
 * Implements VdoPlayer by forwarding each call to the per-stream player in the current
 * PlaybackSession, returning neutral defaults while none is attached. A state machine governs it:
 * the constructor enters UNPACKED, pack() drops listeners, surface and session, and release()
 * enters RELEASED, which can only move to itself. load() or loadMediaItem() runs startSession,
 * then startLoading, which starts the session's LoadSpecPreparer; results come back through
 * onSpecReady or onError2, and onSpecReady builds a player chosen by StreamType. Listener
 * notifications are posted to the main looper, and a play-when-ready set before any player exists
 * is held and applied at attach.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.lifecycle.MutableLiveData;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.text.TextOutput;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.config.PlayerUtils;
import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.device.Session2;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.FetchException;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.work.ThreadChecker;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Posters;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.PlaybackState;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoMediaMetadata;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerView;
import com.ralronia.aegis.player.VdoTimeLine;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.util.AutoResumeCallback;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class PlayerDelegate implements VdoPlayer, LoadSpecPreparer.Listener {
    private static final String TAG = "PDelegate";
    /**
     * Milliseconds the constructor waits before showing the waiting text if the underlying player
     * is still idle; this delay is its only use.
     */
    private static final int PLAY_ERROR_DELAY = 5000;
    private final Context context;
    private final Player exoPlayer;
    /**
     * Obtained per context; most public methods call recordCaller() on it before doing anything
     * else.
     */
    private final ThreadChecker guard;
    /**
     * Copy-on-write so the loops posted to eventHandler can iterate while listeners are added or
     * removed; pack() clears it, and addListenersTo registers each entry on every newly built
     * player.
     */
    private final CopyOnWriteArraySet<PlaybackEventListener> listeners;
    /**
     * The three weak references are handed unchanged to each attached player: sourceRef as its
     * download listener, playerRef as its track listener, surfaceRef as its playback listener.
     */
    private final WeakReference<VdoPlayerApi.PlaybackProgressListener> sourceRef;
    private final WeakReference<TextOutput> playerRef;
    private final WeakReference<VdoPlayerApi.TracksListener> surfaceRef;
    /**
     * Both handlers post to the main looper but are kept apart so clearing one leaves the other's
     * work queued: load() and seekTo() clear uiHandler, which holds the delayed waiting-text task,
     * while PACKED clears eventHandler, which holds listener notifications.
     */
    private final Handler eventHandler;
    private final Handler uiHandler;
    /**
     * Set on entering UNPACKED and nulled on PACKED; attachPlayer does nothing without it because
     * every player is built on its surfaceView.
     */
    private SecureSurfaceLayout container;
    private TextView waitingText;
    @Nullable
    private String sourceUrl;
    /**
     * Caption language remembered by setSelectedTracks, or "none" once captions were disabled;
     * carried into the PlaybackState built by getSnapshot().
     */
    private String selectedLanguage = null;
    /**
     * Last value given to setPlayWhenReady; getPlayWhenReady returns it while no player is
     * attached.
     */
    private boolean playWhenReady;
    // Set while no player is attached; the next player to attach starts with it.
    @Nullable private Boolean pendingPlayWhenReady;
    private AutoResumeCallback autoResumeCallback;
    private VdoPlayerApi.PlayerOptionListener metadataListener;
    /**
     * CREATED exists only until the constructor's transition; UNPACKED and PACKED may move
     * anywhere except back to CREATED, and RELEASED only to itself.
     */
    enum State {CREATED, UNPACKED, PACKED, RELEASED}
    private State state = State.CREATED;
    /**
     * The current load: replaced by startSession and cleared by pack, stop, release and retry.
     * onSpecReady and onError2 compare their sessionRef with it by identity, so results from an
     * older session are dropped.
     */
    @Nullable private PlaybackSession session;
    /**
     * Set by loadMediaItem and cleared by load(); onSpecReady calls onPrepared on it only when the
     * underlying player is already ready or buffering.
     */
    @Nullable private VdoPlayerView.Callback callback;

    @OptIn(markerClass = UnstableApi.class)
    public PlayerDelegate(Context context, Player exoPlayer,
                          SecureSurfaceLayout container, WeakReference<TextOutput> playerRef,
                          WeakReference<VdoPlayerApi.PlaybackProgressListener> sourceRef, WeakReference<VdoPlayerApi.TracksListener> surfaceRef,
                          VdoPlayerApi.PlayerOptionListener metadataListener) {
        this.context = context;
        this.exoPlayer = exoPlayer;
        this.playerRef = playerRef;
        this.sourceRef = sourceRef;
        this.surfaceRef = surfaceRef;
        this.metadataListener = metadataListener;
        this.guard = ThreadChecker.getInstance(context);
        this.listeners = new CopyOnWriteArraySet<>();
        this.eventHandler = new Handler(Looper.getMainLooper());
        this.uiHandler = new Handler(Looper.getMainLooper());

        // The pair carries the container with a null PlaybackState, so entering UNPACKED here only
        // stores the container and starts no session; any exception is only logged.
        try {
            transition(State.UNPACKED, Pair.create(container, null));
        }
        catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        this.autoResumeCallback = null;

        // show a waiting message if nothing has been loaded after a delay
        if (exoPlayer.getPlaybackState() == Player.STATE_IDLE) {
            uiHandler.postDelayed(() -> {
                // The state check covers a pack() or release() during the delay; load() and
                // seekTo() cancel the task outright by clearing uiHandler.
                if (state != State.UNPACKED) {
                    return;
                }
                // Here container is the constructor parameter, which shadows the field, so the
                // text goes into the layout given at construction regardless of the field's later
                // value.
                waitingText = new TextView(container.getContext());
                String waitingString = PlayerUtils.INSTANCE.getLocalizedString(container.getContext(), "VDO_WAITING_FOR_VIDEO", R.string.vdo_waiting_for_video);

                waitingText.setText(waitingString);
                waitingText.setTextColor(Color.WHITE);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                params.gravity = Gravity.CENTER;

                container.addView(waitingText, params);
            }, PLAY_ERROR_DELAY);
        }
    }

    /**
     * One load attempt: the init params, an optional restore snapshot and the preparer that
     * fetches its spec. streamType, resolver and downloadInfo are filled in by onSpecReady, and
     * player by attachPlayer.
     */
    private static class PlaybackSession {
        final VdoInitParams params;
        final PlaybackState playbackState; //may be null
        @NonNull final LoadSpecPreparer loader;
        @Nullable StreamType streamType;
        @Nullable VdoPlayerApi.SourceParams resolver;
        @Nullable VdoPlayerApi player;
        @Nullable Session2 downloadInfo;

        PlaybackSession(String sourceUrl, VdoInitParams params, Player exoPlayer,
                        PlaybackState playbackState, Context context, LoadSpecPreparer.Listener listener) {
            this.params = params;
            this.playbackState = playbackState;

            // The result of VdoUtils.isCurrentMediaParams for the underlying player becomes the
            // preparer's skipDrm flag; startLoading posts no onLoading when it is set.
            boolean skipDrm = VdoUtils.isCurrentMediaParams(exoPlayer, params);
            this.loader = new LoadSpecPreparer(context, sourceUrl, params,
                    playbackState, skipDrm, DbAdapter.getInstance(context), listener);
        }

        /**
         * Releases the preparer, then stops and releases the attached player if one was built.
         */
        void release() {
            loader.release();
            if (player != null) {
                player.stop();
                player.release();
                player.release3();
            }
        }
    }

    /**
     * Checks the move, sets state and applies its side effects. Only UNPACKED or PACKED to
     * CREATED, and RELEASED to anything but RELEASED, are refused, with IllegalStateException; the
     * three callers (constructor, pack, release) catch and log it. Re-entering the current state
     * is allowed and reapplies its effects, e.g. a second release() finds session already null.
     */
    private void transition(@NonNull State newState, @Nullable Pair<?, ?> stateParams) {
        final String transitionString = state + " -> " + newState;
        // check if transition allowed
        switch (state) {
            case UNPACKED:
            case PACKED:
                if (newState == State.CREATED) {
                    throw new IllegalStateException("Transition not allowed: " + transitionString);
                }
                break;
            case RELEASED:
                if (newState != State.RELEASED) {
                    throw new IllegalStateException("Transition not allowed: " + transitionString);
                }
                break;
        }
        state = newState;
        VdoUtils.logDebug(TAG, "Transition " + transitionString);
        applyState(stateParams);
    }

    @OptIn(markerClass = UnstableApi.class)
    private void applyState(@Nullable Pair<?, ?> stateParams) {
        switch (state) {
            case UNPACKED:
                //init state params
                if (stateParams != null) {
                    container = (SecureSurfaceLayout) stateParams.first;
                    final PlaybackState playbackState = (PlaybackState) stateParams.second;
                    // A non-null PlaybackState restores a snapshot: a new session is built from
                    // its init params and carries that state to the preparer.
                    if (playbackState != null) {
                        final PlaybackSession session = new PlaybackSession(sourceUrl, playbackState.initParams,
                                exoPlayer, playbackState, context, this);
                        startSession(session);
                    }
                }
                break;

            case PACKED:
                // Guarded by COMMAND_SET_VIDEO_SURFACE so the surface is cleared only when the
                // player reports that surface commands are available.
                if (exoPlayer.getAvailableCommands().contains(Player.COMMAND_SET_VIDEO_SURFACE)) {
                    exoPlayer.clearVideoSurface();
                }
                container = null;
                // Drops listener notifications already posted but not yet delivered, and a pending
                // play-when-ready: a restore takes it from its snapshot.
                eventHandler.removeCallbacksAndMessages(null);
                pendingPlayWhenReady = null;
                if (session != null) {
                    session.release();
                }
                session = null;

                break;

            // Unlike PACKED, RELEASED only drops the session; container, queued notifications and
            // pendingPlayWhenReady are left as they are.
            case RELEASED:
                if (session != null) {
                    session.release();
                }
                session = null;
                break;
        }
    }

    /**
     * Resets the container, checks Media3 compatibility, then makes the session current and starts
     * loading. On a compatibility failure it posts onLoadError with code 1203 and returns before
     * installing the session, so the previous one stays current. A previous session with different
     * params is released before being replaced.
     */
    private void startSession(PlaybackSession session) {
        //clean previous state
        if (container != null) {
            container.onShutter();
        }

        //check media3 dependency compat
        try {
            if (!session.params.skipMedia3VersionCheck) {
                VdoUtils.checkMedia3Version();
            }
        } catch (RuntimeException e) {
            // Both messages fall back when the exception carries none: the log uses a fixed text,
            // while the reported error uses the message for code 1203.
            final String logMessage = e.getMessage() != null ? e.getMessage() : "ExoPlayer not found";
            Log.e("VdoPlayer", logMessage);
            final String errorMessage = e.getMessage() != null ? e.getMessage() : ErrorMessages.getErrorMessage(1203);
            final ErrorDescription errorDescription = new ErrorDescription(1203, errorMessage, -1);
            // Posted, so listeners hear of the failure on the main looper after this call has
            // returned.
            eventHandler.post(() -> {
                if (listeners != null) {
                    for (PlaybackEventListener listener : listeners) {
                        listener.onLoadError(session.params, errorDescription);
                    }
                }
            });
            return;
        }

        // Checked after the compatibility check, so a released delegate can still report the 1203
        // error before refusing to load.
        if (state == State.RELEASED) {
            VdoUtils.logError(TAG, "released, cannot load");
            return;
        }

        if (this.session != null && !this.session.params.equals(session.params)) {
            //current session not required
            this.session.release();
        }
        this.session = session;
        startLoading(session);
    }

    /**
     * Loads only while UNPACKED; when startSession runs in another state the session is installed
     * but its preparer is never started.
     */
    private void startLoading(PlaybackSession session) {
        if (state != State.UNPACKED) {
            VdoUtils.logError(TAG, "abort handle");
            return;
        }

        // One onLoading per listener is posted unless the session's skipDrm flag is set; listeners
        // are read when the task runs, not now.
        eventHandler.post(() -> {
            if (listeners != null && !session.loader.skipDrm) {
                for (PlaybackEventListener listener : listeners) {
                    listener.onLoading(session.params);
                }
            }
        });

        try {
            // The session object travels with the request, and the callbacks accept a result only
            // when their sessionRef is still the current session; an exception here is only logged
            // and leaves the session without a player.
            session.loader.load(context, session);
        }
        catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    @OptIn(markerClass = UnstableApi.class)
    private void attachPlayer(PlaybackSession session) {
        //container required
        if (container == null) {
            return;
        }

        //create and prep
        if (StreamType.DASH == session.streamType) {
            session.player = new DashPlayer(context, exoPlayer, container.surfaceView, session.downloadInfo);
        }
        else if (StreamType.HLSE == session.streamType) {
            session.player = new HlsPlayer(context, exoPlayer, container.surfaceView, session.downloadInfo);
        }
        else if (StreamType.H6 == session.streamType) {
            session.player = new VdoPlayerImpl(context, exoPlayer, container.surfaceView, session.downloadInfo);
        }
        else {
            //open-url, live-01 and other stream types
            session.player = new VdoExternalPlayer(context, exoPlayer, container.surfaceView, session.downloadInfo);
        }

        session.player.setDownloadListener(sourceRef);
        session.player.setTrackListener(playerRef);
        session.player.setPlaybackListener(surfaceRef);
        addListenersTo(session.player);
        // SourceParams is rebuilt with every field copied except the play-when-ready argument,
        // which takes the pending value; clearing it afterwards limits it to one attach. Example:
        // setPlayWhenReady(true) while the spec is loading leaves true pending, and this player is
        // prepared with true.
        final VdoPlayerApi.SourceParams spec = session.resolver;
        if (pendingPlayWhenReady != null && spec != null) {
            session.resolver = new VdoPlayerApi.SourceParams(spec.initParams, spec.url, spec.position, spec.label,
                    spec.tracks, spec.config, spec.token, spec.signature, spec.download, spec.status, spec.speed,
                    pendingPlayWhenReady, spec.secure, spec.scrubbingUrl, spec.playerTag, spec.flag);
            pendingPlayWhenReady = null;
        }
        session.player.prepare(session.resolver);
        session.player.setAutoResumeCallback(autoResumeCallback);
    }

    /**
     * Registers every delegate listener on a newly built player so its events reach them directly.
     */
    private void addListenersTo(VdoPlayer player) {
        if (listeners != null) {
            for (PlaybackEventListener listener : listeners) {
                player.addPlaybackEventListener(listener);
            }
        }
    }

    /**
     * Records the URL and callback, then, if the underlying player already holds a media item
     * whose init params can be read, starts a session for it without a snapshot; otherwise no
     * session starts here.
     */
    public void loadMediaItem(@Nullable final String sourceUrl, @NonNull VdoPlayerView.Callback callback) {
        this.sourceUrl = sourceUrl;
        this.callback = callback;

        //re-init session if media item present
        final MediaItem mediaItem = exoPlayer.getCurrentMediaItem();
        if (mediaItem != null) {
            final VdoInitParams params = PlayerUtils.getInitParamsFromItem(mediaItem);
            if (params != null) {
                final PlaybackSession session = new PlaybackSession(sourceUrl, params, exoPlayer,
                        null, context, this);
                startSession(session);
            }
        }
    }

    public boolean isReleased() {
        return state == State.RELEASED;
    }

    public boolean isPacked() {
        return state == State.PACKED;
    }

    /**
     * Captures params, position, caption language, speed and play-when-ready of the current
     * session, or returns null without one. Selected tracks are recorded only for non-adaptive
     * playback and stay null otherwise; with no player yet the position is 0.
     */
    public PlaybackState getSnapshot() {
        guard.recordCaller();
        Track[] selectedTracks = null;
        long currentTime = 0;
        if (this.session != null && this.session.player != null) {
            currentTime = this.session.player.getCurrentTime();
            if(!this.session.player.isAdaptive()) {
                selectedTracks = this.session.player.getSelectedTracks();
            }
        }
        return this.session != null ?
                new PlaybackState(this.session.params, currentTime,
                        selectedLanguage, selectedTracks, getPlaybackSpeed(), getPlayWhenReady())
        : null;
    }

    /**
     * Listeners are cleared first, and the PACKED transition then also drops notifications already
     * posted; packing a released delegate throws inside transition and is only logged.
     */
    public void pack() {
        guard.recordCaller();
        //clear listeners
        listeners.clear();
        //release state
        try {
            transition(State.PACKED, null);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    //region VdoPlayer impl
    @Override
    public void load(VdoInitParams initParams) {
        // A repeat load with the current session's params returns before anything else, including
        // the caller check and cancelling the waiting text.
        if (this.session != null && this.session.params.equals(initParams)) {
            return;
        }
        guard.recordCaller();
        // Cancels the delayed waiting text and drops the loadMediaItem callback, so onSpecReady
        // calls no onPrepared for this load.
        uiHandler.removeCallbacksAndMessages(null);
        callback = null;

        //config ui from init params
        if (container != null) {
            container.onInitParams(initParams);
        }

        // A waiting text already added is hidden and taken out of the container.
        if (waitingText!= null) {
            waitingText.setVisibility(View.GONE);
            if (container != null) {
                container.removeView(waitingText);
            }
        }

        // Only UNPACKED starts a session; PACKED and RELEASED just log, and the final log covers
        // the remaining state, CREATED.
        if (state == State.UNPACKED) {
            final PlaybackSession session = new PlaybackSession(sourceUrl, initParams,
                    exoPlayer, null, context, this);
            startSession(session);
            return;
        }

        if (state == State.PACKED) {
            VdoUtils.logError(TAG, "Cannot load, player not ready");
            return;
        }

        if (state == State.RELEASED) {
            VdoUtils.logError(TAG, "released, cannot load");
            return;
        }

        VdoUtils.logError(TAG, "Error loading");
    }

    @Override
    public void retry() {
        guard.recordCaller();
        if (this.session != null && this.session.player != null) {
            this.session.player.retry();
        } else if (this.session != null) {
            //reload with the same params; load() ignores the params of the current session, so
            //the failed session is released and dropped first
            PlaybackSession failed = this.session;
            this.session = null;
            failed.release();
            load(failed.params);
        }
    }

    @Override
    public int getPlaybackState() {
        guard.recordCaller();
        if (this.session == null) {
            return Player.STATE_IDLE;
        }
        if (this.session.player == null) {
            return Player.STATE_IDLE;
        }
        return this.session.player.getPlaybackState();
    }

    @Override
    public boolean getPlayWhenReady() {
        guard.recordCaller();
        if (this.session == null) {
            return this.playWhenReady;
        }
        if (this.session.player == null) {
            return this.playWhenReady;
        }
        return this.session.player.getPlayWhenReady();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        // The value is always stored; with a player it is forwarded, otherwise it becomes pending
        // for attachPlayer.
        guard.recordCaller();
        this.playWhenReady = playWhenReady;
        if (this.session != null && this.session.player != null) {
            this.session.player.setPlayWhenReady(playWhenReady);
        } else {
            pendingPlayWhenReady = playWhenReady;
        }
    }

    @Override
    public long getDuration() {
        guard.recordCaller();
        if (this.session == null) {
            return 0;
        }
        if (this.session.player == null) {
            return 0;
        }
        return this.session.player.getDuration();
    }

    @Override
    public boolean isSpeedControlSupported() {
        guard.recordCaller();
        return this.session != null && this.session.player != null
                && this.session.player.isSpeedControlSupported();
    }

    @Override
    public void setPlaybackSpeed(float playbackSpeed) {
        guard.recordCaller();
        if (this.session != null && this.session.player != null) {
            this.session.player.setPlaybackSpeed(playbackSpeed);
        }
    }

    @Override
    public float getPlaybackSpeed() {
        guard.recordCaller();
        if (this.session == null) {
            return 1.0f;
        }
        if (this.session.player == null) {
            return 1.0f;
        }
        return this.session.player.getPlaybackSpeed();
    }

    @Override
    public long getCurrentTime() {
        guard.recordCaller();
        if (this.session == null) {
            return 0;
        }
        if (this.session.player == null) {
            return 0;
        }
        return this.session.player.getCurrentTime();
    }

    @Override
    public long getBufferedTime() {
        guard.recordCaller();
        if (this.session == null) {
            return 0;
        }
        if (this.session.player == null) {
            return 0;
        }
        return this.session.player.getBufferedTime();
    }

    @Override
    public void seekTo(long positionMs) {
        guard.recordCaller();
        if (this.session != null && this.session.player != null) {
            this.session.player.seekTo(positionMs);
        }
        uiHandler.removeCallbacksAndMessages(null);
        if (waitingText!= null && container != null) {
            waitingText.setVisibility(View.GONE);
            container.removeView(waitingText);
        }
    }

    @Override
    public void addPlaybackEventListener(@Nullable PlaybackEventListener listener) {
        guard.recordCaller();
        if (listener != null && listeners != null) {
            listeners.add(listener);
            if (this.session != null && this.session.player != null) {
                this.session.player.addPlaybackEventListener(listener);
            }
        }
    }

    @Override
    public void removePlaybackEventListener(@Nullable PlaybackEventListener listener) {
        guard.recordCaller();
        if (listener != null && listeners != null) {
            listeners.remove(listener);
            if (this.session != null && this.session.player != null) {
                this.session.player.removePlaybackEventListener(listener);
            }
        }
    }

    @Override
    public Track[] getAvailableTracks() {
        guard.recordCaller();
        if (this.session == null) {
            return new Track[0];
        }
        if (this.session.player == null) {
            return new Track[0];
        }
        return this.session.player.getAvailableTracks();
    }

    @Override
    public Track[] getSelectedTracks() {
        guard.recordCaller();
        if (this.session == null) {
            return new Track[0];
        }
        if (this.session.player == null) {
            return new Track[0];
        }
        return this.session.player.getSelectedTracks();
    }

    @Override
    public void setSelectedTracks(Track[] tracks) {
        guard.recordCaller();
        //remember the selected caption language
        for (Track track : tracks) {
            if (track.type == Track.TYPE_CAPTIONS) {
                selectedLanguage = track == Track.DISABLE_CAPTIONS? "none" : track.language;
                break;
            }
        }
        if (this.session != null && this.session.player != null) {
            this.session.player.setSelectedTracks(tracks);
        }
    }

    @Override
    public boolean isAdaptive() {
        guard.recordCaller();
        return this.session != null && this.session.player != null
                && this.session.player.isAdaptive();
    }

    @Override
    public MediaInfo getCurrentMedia() {
        guard.recordCaller();
        if (this.session == null) {
            return null;
        }
        if (this.session.player == null) {
            return null;
        }
        return this.session.player.getCurrentMedia();
    }

    @Override
    public Object getPlaybackProperty(String key) {
        guard.recordCaller();
        if (this.session == null) {
            return null;
        }
        if (this.session.player == null) {
            return null;
        }
        return this.session.player.getPlaybackProperty(key);
    }

    @Override
    public void searchInSelectedSubtitle(String query, @Nullable SubtitleSearchListener listener) {
        guard.recordCaller();
        if (this.session != null && this.session.player != null) {
            this.session.player.searchInSelectedSubtitle(query, listener);
        }
    }

    @Override
    public void setAutoResumeCallback(AutoResumeCallback autoResumeCallback) {
        guard.recordCaller();
        this.autoResumeCallback = autoResumeCallback;
        if (this.session != null && this.session.player != null) {
            this.session.player.setAutoResumeCallback(autoResumeCallback);
        }
    }

    @Override
    public boolean isCurrentMediaItemLive() {
        guard.recordCaller();
        return this.session != null && this.session.player != null
                && this.session.player.isCurrentMediaItemLive();
    }

    @Override
    public boolean isCurrentWindowDynamic() {
        guard.recordCaller();
        return this.session != null && this.session.player != null
                && this.session.player.isCurrentWindowDynamic();
    }

    @Override
    public boolean isCurrentMediaItemSeekable() {
        guard.recordCaller();
        return this.session != null && this.session.player != null
                && this.session.player.isCurrentMediaItemSeekable();
    }

    @Override
    public long getCurrentLiveOffset() {
        guard.recordCaller();
        return (this.session != null && this.session.player != null)?
                this.session.player.getCurrentLiveOffset() : 0;
    }

    @Override
    public int getCurrentMediaItemIndex() {
        guard.recordCaller();
        return (this.session != null && this.session.player != null)?
                this.session.player.getCurrentMediaItemIndex() : 0;
    }

    @Override
    public VdoTimeLine getCurrentTimeline() {
        guard.recordCaller();
        return (this.session != null && this.session.player != null)?
                this.session.player.getCurrentTimeline() : VdoTimeLine.EMPTY;
    }

    @Override
    public void seekToDefaultPosition() {
        guard.recordCaller();
        if (this.session != null && this.session.player != null) {
            this.session.player.seekToDefaultPosition();
        }
    }

    @Override
    public PlayerOption getPlayerOptions() {
        guard.recordCaller();
        if (this.session == null) {
            return new PlayerOption();
        }
        if (this.session.player == null) {
            return new PlayerOption();
        }
        return this.session.player.getPlayerOptions();
    }

    @Override
    public void stop() {
        if (this.session != null) {
            this.session.release();
        }
        this.session = null;
    }

    @Override
    public void release() {
        try {
            transition(State.RELEASED, null);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    //endregion

    @Override
    public void onSpecReady(Object sessionRef, VdoPlayerApi.SourceParams resolver,
                            StreamType streamType, @Nullable Session2 downloadInfo) {
        guard.recordCaller();
        VdoUtils.logDebug(TAG, "prepared");
        if (state != State.UNPACKED || session == null || session != sessionRef) {
            return;
        }

        //cache result
        session.resolver = resolver;
        session.streamType = streamType;
        session.downloadInfo = downloadInfo;

        // setValue is LiveData's main-thread setter, so this callback has to arrive on the main
        // thread; the value may be null.
        dataLiveData.setValue(downloadInfo);

        attachPlayer(session);

        // onPrepared is called here only if the underlying player is READY or BUFFERING right
        // after attach; in IDLE or ENDED this method makes no call.
        if ((exoPlayer.getPlaybackState() == Player.STATE_READY ||
                exoPlayer.getPlaybackState() == Player.STATE_BUFFERING)
                && callback != null) {
            //notify callback if the player is already ready or buffering
            callback.onPrepared();
        }
    }

    @Override
    public void onError2(Object sessionRef, ErrorDescription error) {
        guard.recordCaller();
        VdoUtils.logError(TAG, "not prepared " + error.toString());
        if (state != State.UNPACKED || session == null || session != sessionRef) {
            return;
        }
        // Delivered later on the main looper, with the params of the session that failed.
        final VdoInitParams params = session.params;
        eventHandler.post(() -> {
            // The session is checked again when the task runs, so an error posted just before
            // stop() is not delivered; pack() removes the task from the queue instead.
            if (listeners != null && session != null) {
                for (PlaybackEventListener listener : listeners) {
                    listener.onLoadError(params, error);
                }
            }
        });
    }

    /**
     * Receives each accepted spec's downloadInfo, null included.
     */
    private MutableLiveData dataLiveData = new MutableLiveData<>();

    @Override
    public void onMetaLoaded(String playerOptions) {
        try {
            MetaParser responseParser = new MetaParser(playerOptions);
            String otp = "";
            HashMap<String, Object> config = new HashMap<>();
            // Read once into a local so config, id and poster all come from the same session even
            // if the field changes meanwhile.
            PlaybackSession session = this.session;
            if (session != null) {
                config = session.params.configMap;
                otp = session.params.mediaId;
            }
            PlayerOption playerOption = null;
            Posters posters = new Posters();
            VdoMediaMetadata mediaMetadata = session != null ? session.params.vdoMediaMetadata : null;

            if (mediaMetadata != null && mediaMetadata.getPoster() != null) {
                posters = posters.copy(mediaMetadata.getPoster().toString(), 0);
                playerOption = responseParser.createPlayerOption( otp, config, null, posters);
            } else {
                playerOption = responseParser.createPlayerOption(otp, config, null);
            }
            for (PlaybackEventListener listener : listeners) {
                listener.onMetaDataLoaded(playerOption);
            }
            metadataListener.onPlayerOptions(playerOption);
        } catch (FetchException exception) {
            VdoUtils.logError(TAG, Log.getStackTraceString(exception));
        }
    }

}
