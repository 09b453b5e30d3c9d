/*
 * Hosts a VdoPlayerView inside an AndroidX fragment and relays the player's initialization results
 * to registered listeners on the main thread. A caller invokes initialize, which registers its
 * listener and sets the initializing flag. If an activity is attached, initialization starts on
 * the view at once; if not, it is retried once after 1.5 seconds. Success keeps the listener set,
 * while failure and de-initialization clear it. onStop saves the last playback state and packs up
 * the view, onResume resumes a packed-up view, and onDetach may release the player. Layout
 * settings are cached in fields so that every newly created view receives them.
 */
package com.ralronia.aegis.player;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.media3.exoplayer.offline.Download;

import com.ralronia.aegis.VdoSdkInit;
import com.ralronia.aegis.core.config.PlayerUtils;
import com.ralronia.aegis.core.download.DownloadTracker;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.playback.BaseVdoSettings;
import com.ralronia.aegis.core.work.ThreadChecker;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadStatus;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A {@link Fragment} implementation of {@link PlayerHost}.
 */
public final class VdoPlayerSupportFragment extends Fragment implements PlayerHost {

    private static final String TAG = "VdoPlayerSupportFragmnt";

    /**
     * Used only by initialize, as the single delay before retrying when no activity is attached
     * yet.
     */
    private static final long INIT_RETRY_DELAY_MS = 1500L;

    /**
     * Listeners are iterated inside posted runnables while callers may add or remove them, so
     * iteration runs over a snapshot. Adding the same listener twice has no effect.
     */
    private final CopyOnWriteArraySet<InitializationListener> initListeners = new CopyOnWriteArraySet<>();

    private VdoPlayerView playerView;
    /**
     * Captured in onStop and handed to the view by restore(). It is null if onStop found no view,
     * or if onStop has not run yet.
     */
    private PlaybackState lastPlaybackState;

    /**
     * Defaults to 16:9, since 16 / 9 = 1.7777778.
     */
    private float aspectRatio = 1.7777778F;
    /**
     * setVideoStretchMode accepts only 1 or 2, so the field always holds one of those values.
     */
    private int videoStretchMode = 1;
    private int resizeMode;

    /**
     * Created in onCreate, and only when the fragment is attached. initialize and every listener
     * relay post to it, so they need onCreate to have run first.
     */
    private Handler handler;
    /**
     * Set by initialize. It is cleared by each initListener callback, by onStop, and by an attach
     * failure. startInit and reinitialize do nothing while it is false, so stopping the fragment
     * cancels a pending initialization.
     */
    private boolean initializing = false;
    private boolean stopped = false;
    /**
     * Stays null until an attached onCreate runs. Every public setter, getter and initialize calls
     * recordCaller on it first.
     */
    private ThreadChecker sdkGuard = null;

    private void startInit() {
        VdoUtils.logWarning(TAG,"init2");
        // A retry that was posted earlier may run after onStop has already cleared the flag, so it
        // is checked again here.
        if(!initializing)
            return;
        final Activity activity = getActivity();
        if(activity == null) {
            VdoUtils.logWarning(TAG,"not attached to any host");
            initializing = false;
            // Code 6110 is reported through the normal failure path, so listeners hear about it
            // the same way as any other initialization error.
            failInitialization(6110);
            return;
        }
        VdoUtils.logWarning(TAG,"init new playback");
        reinitialize();
    }

    // retries initialization once the fragment has been attached, unless it was stopped meanwhile
    private final Runnable initRetryRunnable = () -> {
        if(!stopped)
            startInit();
    };

    /**
     * Passed to playerView.initialize. It clears the flag in each callback before relaying the
     * event to the fragment's own listeners.
     */
    private final PlayerHost.InitializationListener initListener = new PlayerHost.InitializationListener() {
        @Override
        public void onInitializationSuccess(@NonNull PlayerHost playerHost, @NonNull VdoPlayer player, final boolean wasRestored) {
            initializing = false;
            // Hooks playbackListener into the new player so that load, metadata and error events
            // can set album art or pack up the view.
            player.addPlaybackEventListener(playbackListener);
            handler.post(() -> {
                // The view may have been packed up, for example by onStop, between this callback
                // and the posted run. Listeners are then not told about the success.
                if (playerView.isPackedUp()) {
                    VdoUtils.logDebug(TAG, "packed up");
                    return;
                }
                for (InitializationListener listener : initListeners) {
                    listener.onInitializationSuccess(VdoPlayerSupportFragment.this, player, wasRestored);
                }
            });
        }

        @Override
        public void onInitializationFailure(@NonNull PlayerHost playerHost, @NonNull final ErrorDescription errorDescription) {
            initializing = false;
            handler.post(() -> {
                for (InitializationListener listener : initListeners) {
                    listener.onInitializationFailure(VdoPlayerSupportFragment.this, errorDescription);
                }
                // After a failure the set is emptied. Listeners added only through
                // addInitializationListener must be added again before the next initialize.
                initListeners.clear();
            });
        }

        @Override
        public void onDeInitializationSuccess() {
            initializing = false;
            handler.post(() -> {
                for (InitializationListener listener : initListeners) {
                    listener.onDeInitializationSuccess();
                }
                initListeners.clear();
            });
        }
    };

    private void reinitialize() {
        if(!initializing || getActivity() == null)
            return;
        VdoUtils.logDebug(TAG, "rinit");
        playerView.initialize(initListener);
    }

    /**
     * Looks up the message for the code and wraps both in an ErrorDescription whose third argument
     * is -1. Delivery is posted to the main thread and the set is cleared afterwards, matching
     * onInitializationFailure.
     */
    private void failInitialization(int errorCode) {
        final String errorMessage = ErrorMessages.getErrorMessage(errorCode);
        handler.post(() -> {
            for(InitializationListener listener : initListeners) {
                listener.onInitializationFailure(VdoPlayerSupportFragment.this,
                        new ErrorDescription(errorCode, errorMessage, -1));
            }
            initListeners.clear();
        });
    }

    /**
     * Only onLoaded, onError and onMetaDataLoaded act. Every other callback is left empty.
     */
    private final VdoPlayer.PlaybackEventListener playbackListener = new VdoPlayer.PlaybackEventListener() {
        @Override
        public void onPlayerStateChanged(boolean b, int i) {

        }

        @Override
        public void onSeekTo(long newPosition) {

        }

        @Override
        public void onProgress(long progress) {

        }

        @Override
        public void onBufferUpdate(long bufferTime) {

        }

        @Override
        public void onPlaybackSpeedChanged(float speed) {

        }

        @Override
        public void onLoading(VdoInitParams vdoParams) {

        }

        @Override
        public void onLoaded(final VdoInitParams vdoParams) {
            final PlayerOption playerOptions;
            try {
                playerOptions = getPlayer().getPlayerOptions();
                // Null options pass the outer test but are stopped by the inner one. In effect,
                // album art is loaded here only for non-null, audio-only options.
                if(playerOptions == null || playerOptions.getAudioOnly()) {
                    if(playerOptions != null)
                        loadAlbumArt(playerOptions);
                }
            } catch (PlayerHostNotReadyException e) {
                // getPlayer throws when no view exists yet, and the load event is then ignored.
                return;
            }
        }

        @Override
        public void onLoadError(VdoInitParams vdoParams, ErrorDescription errorDescription) {

        }

        @Override
        public void onMediaEnded(VdoInitParams vdoParams) {

        }

        @Override
        public void onError(VdoInitParams vdoParams, ErrorDescription errorDescription) {
            // Packs up the view only when the fragment still has an activity and the app is in the
            // background. Errors in the foreground leave the view as it is.
            if (getActivity() != null && !PlayerUtils.INSTANCE.isAppInForeground()) {
                playerView.packUp();
            }
        }

        @Override
        public void onTracksChanged(Track[] tracks, Track[] selectedTracks) {

        }

        @Override
        public void onMetaDataLoaded(PlayerOption options) {
            // Unlike onLoaded, this sets album art whether or not the media is audio-only.
            loadAlbumArt(options);
        }

        @Override
        public void onTimelineChanged(VdoTimeLine currentTimeline, int reason) {

        }
    };

    /**
     * Prefers a poster file stored with the download for this media id and shows it by file Uri.
     * Otherwise it shows the URL of the first listed poster. With neither available, the album art
     * is left unchanged.
     */
    private void loadAlbumArt(final PlayerOption playerOptions) {
        if(!isAdded() || getContext() == null)
            return;
        final DownloadTracker downloadTracker = DownloadUtil.getDownloadHelper(requireContext());
        DownloadStatus status = null;
        try {
            if (playerOptions.getMediaId() != null) {
                Download d = downloadTracker.getDownload(playerOptions.getMediaId());
                if (d != null)
                    status = DownloadStatus.getDownloadStatus(d);
            }
        } catch (IOException e) {
            // A failed download lookup is only logged, so the remote poster fallback still
            // applies.
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
        if (status != null && status.poster != null) {
            File downloadedAlbumArt = new File(status.poster);
            playerView.setAlbumArt(null, Uri.fromFile(downloadedAlbumArt));
        } else if (playerOptions.getPosters() != null && !playerOptions.getPosters().isEmpty()) {
            playerView.setAlbumArt(playerOptions.getPosters().get(0).getUrl(), null);
        }
    }

    @Override
    public void onAttach(Context context) {
        VdoUtils.logWarning(TAG, "fragment onAttach called");
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        VdoUtils.logWarning(TAG, String.format(Locale.US, "fragment onCreate called with %s state", savedInstanceState != null ? "SAVED" : "NULL"));

        // When the fragment is neither added nor attached, sdkGuard, SDK init and handler are all
        // skipped and stay unset.
        if (!isAdded() && getActivity() == null) {
            super.onCreate(savedInstanceState);
            return;
        }

        sdkGuard = ThreadChecker.getInstance(requireContext());

        super.onCreate(savedInstanceState);

        VdoSdkInit.init(getContext());

        // A saved player-state bundle is detected but only logged. Nothing is restored from it.
        if (savedInstanceState != null && savedInstanceState.getBundle("VdoPlayer.PlayerHost.Player_State") != null) {
            try {
                VdoUtils.logWarning(TAG, "obtained retained state");
            } catch (Exception re) {
                VdoUtils.logWarning(TAG, "Error retrieving retained state: " + Log.getStackTraceString(re));
            }
        }
        // The instance is not retained across activity recreation, so a new fragment and a new
        // view are built each time.
        setRetainInstance(false);

        handler = new Handler(Looper.getMainLooper());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VdoUtils.logWarning(TAG, "fragment onCreateView called");
        stopped = false;
        // A new view is made for each view creation. Aspect ratio, stretch mode and resize mode
        // stored earlier are reapplied to it.
        playerView = new VdoPlayerView(getActivity());
        playerView.setAspectRatio(aspectRatio);
        playerView.setVideoStretchMode(videoStretchMode);
        playerView.setResizeMode(resizeMode);
        return playerView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        VdoUtils.logWarning(TAG, "fragment onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        VdoUtils.logWarning(TAG, "fragment onViewStateRestored");
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart() {
        VdoUtils.logWarning(TAG, "fragment onStart");
        super.onStart();
        stopped = false;
    }

    @Override
    public void onResume() {
        VdoUtils.logWarning(TAG, "fragment onResume");
        super.onResume();
        // resume a player view that was packed up in onStop
        if (playerView != null && !playerView.isPlayerReleased() && playerView.isPackedUp()) {
            VdoUtils.logDebug(TAG, "restore pv");
            resume();
        }
    }

    public void restore() {
        playerView.restore(lastPlaybackState);
    }

    public void resume() {
        playerView.resume();
    }

    @Override
    public void onPause() {
        VdoUtils.logWarning(TAG, "fragment onPause");
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        VdoUtils.logWarning(TAG, "fragment onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        VdoUtils.logWarning(TAG, "fragment onStop");
        super.onStop();
        stopped = true;
        initializing = false;
        // Cancels any pending attach retry, so a stopped fragment never starts initializing later.
        handler.removeCallbacks(initRetryRunnable);

        if (playerView != null) {
            // The state is read before the view is packed up, so restore() gets what was playing
            // at stop time.
            lastPlaybackState = playerView.getLastPlaybackState();

            playerView.packUp();
        } else {
            lastPlaybackState = null;
        }
    }

    @Override
    public void onDestroyView() {
        VdoUtils.logWarning(TAG, "fragment onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        VdoUtils.logWarning(TAG, "fragment onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        VdoUtils.logWarning(TAG, "fragment onDetached called");
        super.onDetach();
        // The player is released only when the stored playback mode equals DEFAULT. In any other
        // mode it is not released here.
        if (getContext() != null && BaseVdoSettings.getVdoPlayingPlaybackMode(requireContext()).equals(VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString()))
            stopPlayer();
    }

    public void stopPlayer() {
        playerView.releasePlayer();
    }

    /**
     * Sets the width to height aspect ratio for the player.
     *
     * @param aspectRatio the aspect ratio, should be > 0.
     */
    public void setAspectRatio(float aspectRatio) {
        sdkGuard.recordCaller();
        // Values that are non-positive or unchanged are ignored. The stored value is also applied
        // to any view created later.
        if (this.aspectRatio != aspectRatio && aspectRatio > 0f) {
            this.aspectRatio = aspectRatio;
            if (playerView != null) {
                playerView.setAspectRatio(aspectRatio);
            }
        }
    }

    /**
     * @return current player stretch mode
     */
    @Deprecated
    public int getVideoStretchMode() {
        sdkGuard.recordCaller();
        return videoStretchMode;
    }

    /**
     * @param videoStretchMode the stretch mode, either 1 or 2.
     */
    @Deprecated
    public void setVideoStretchMode(final int videoStretchMode) {
        sdkGuard.recordCaller();
        if (this.videoStretchMode != videoStretchMode) {
            // Any other value, such as 3, is logged and ignored, and the previous mode stays in
            // place.
            if (videoStretchMode != 1 &&
                    videoStretchMode != 2) {
                Log.w(TAG, "Invalid video stretch mode : " + videoStretchMode);
                return;
            }
            this.videoStretchMode = videoStretchMode;
            if (playerView != null) {
                playerView.setVideoStretchMode(videoStretchMode);
            }
        }
    }

    /**
     * Returns current player resize mode.
     */
    public int getResizeMode() {
        sdkGuard.recordCaller();
        return resizeMode;
    }

    /**
     * Sets the player resize mode.
     * @param resizeMode the resize mode
     */
    public void setResizeMode(int resizeMode) {
        sdkGuard.recordCaller();
        if (this.resizeMode != resizeMode) {
            // Stored so that the next view created in onCreateView gets the same mode.
            this.resizeMode = resizeMode;
            playerView.setResizeMode(resizeMode);
        }
    }

    /**
     * Registers a listener to listen to player initialization events.
     *
     * @param listener the listener
     */
    public void addInitializationListener(InitializationListener listener) {
        sdkGuard.recordCaller();
        if (listener != null) {
            initListeners.add(listener);
        }
    }

    /**
     * Unregisters a player initialization listener.
     *
     * @param listener the listener
     */
    public void removeInitializationListener(InitializationListener listener) {
        sdkGuard.recordCaller();
        if (listener != null) {
            initListeners.remove(listener);
        }
    }

    /**
     * Returns the {@link VdoPlayer} initialized in this player host.
     * May raise a {@link PlayerHostNotReadyException} if player has not been initialized yet.
     *
     * @return the {@link VdoPlayer} instance
     * @throws PlayerHostNotReadyException if player has not been initialized yet
     */
    @Override
    public VdoPlayer getPlayer() throws PlayerHostNotReadyException {
        sdkGuard.recordCaller();
        if (playerView != null) {
            return playerView.getPlayer();
        } else {
            throw new PlayerHostNotReadyException();
        }
    }

    /**
     * Initialize this player host.
     *
     * @param listener the initialization listener
     */
    public void initialize(InitializationListener listener) {
        sdkGuard.recordCaller();
        VdoUtils.logWarning(TAG, "initialize");
        // A null listener is skipped, but initialization still proceeds.
        addInitializationListener(listener);
        initializing = true;

        final Activity activity = getActivity();
        if (activity == null) {
            VdoUtils.logWarning(TAG, "not attached yet");
            // Posts one retry on the main handler. It runs startInit only if the fragment has not
            // stopped, and startInit reports 6110 if there is still no activity.
            handler.postDelayed(initRetryRunnable, INIT_RETRY_DELAY_MS);
            return;
        }

        startInit();
    }
}
