/*
 * A deprecated Fragment that hosts a VdoPlayerView and hands out its player through PlayerHost.
 * initialize records a listener and sets initPending, then either starts at once or, with no
 * activity yet, posts a retry 1500 ms later; initPlayback and reinitPlayer pass the request to
 * playerView.initialize with an internal listener that reposts every result onto the main thread.
 * onCreateView builds a fresh view from the stored aspect ratio and stretch mode. onStop cancels
 * pending work and packs the view up, and onResume resumes a view that was packed up and not
 * released.
 */
package com.ralronia.aegis.player;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.core.work.ThreadChecker;
import com.ralronia.aegis.media.ErrorDescription;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;

@Deprecated
public final class VdoPlayerFragment extends Fragment implements PlayerHost {
    /**
     * Assigned in onAttach, and each public method below calls recordCaller on it first, so those
     * methods need onAttach to have run.
     */
    private ThreadChecker accessGuard;
    /**
     * A copy-on-write set lets the posted loops iterate while listeners are added or removed, and
     * it ignores duplicates. It is cleared after a failure or de-initialization, but not after a
     * success.
     */
    private final CopyOnWriteArraySet<PlayerHost.InitializationListener> initListeners = new CopyOnWriteArraySet<>();
    private VdoPlayerView playerView;
    /**
     * Kept here so that a view created later in onCreateView picks it up; the default is 16/9,
     * about 1.778.
     */
    private float aspectRatio = 16f/9;
    /**
     * setVideoStretchMode only accepts 1 or 2.
     */
    private int videoStretchMode = 1;
    private Handler mainHandler;
    /**
     * Taken from the view in onStop, or set to null when there is no view.
     */
    private PlaybackState lastPlaybackState;
    /**
     * True from initialize until a success, a failure or onStop. While it is false, initPlayback
     * and reinitPlayer return early, so a late retry does nothing.
     */
    private boolean initPending = false;
    /**
     * True from onStop until the next onStart or onCreateView; attachRetryTask checks it before
     * retrying.
     */
    private boolean stopped = false;

    /**
     * Still having no activity when the retry runs counts as a failure, reported with code 6110;
     * it is not retried again.
     */
    private void initPlayback() {
        VdoUtils.logWarning("VdoPlayerFragment", "init2");
        if (!initPending) {
            return;
        }
        Activity host = getActivity();
        if (host == null) {
            VdoUtils.logWarning("VdoPlayerFragment", "not attached to any host");
            initPending = false;
            notifyInitFailure(6110);
            return;
        }
        VdoUtils.logWarning("VdoPlayerFragment", "init new playback");
        reinitPlayer();
    }

    private void reinitPlayer() {
        if (!initPending || getActivity() == null) {
            return;
        }
        VdoUtils.logDebug("VdoPlayerFragment", "rinit");
        playerView.initialize(initListener);
    }

    /**
     * The message is looked up before posting, and delivery happens on the main looper. Clearing
     * the set afterwards means each listener hears about the failure once and must register again.
     */
    private void notifyInitFailure(int errorCode) {
        String errorMessage = ErrorMessages.getErrorMessage(errorCode);
        mainHandler.post(() -> {
            for (PlayerHost.InitializationListener listener: initListeners) {
                listener.onInitializationFailure(
                        this,
                        new ErrorDescription(errorCode, errorMessage, -1)
                );
            }
            initListeners.clear();
        });
    }

    @Override
    public void onAttach(Context context) {
        VdoUtils.logWarning("VdoPlayerFragment", "fragment onAttach called");
        this.accessGuard = ThreadChecker.getInstance(context);
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        VdoUtils.logWarning("VdoPlayerFragment", String.format(Locale.US, "fragment onCreate called with %s state", savedInstanceState != null ? "SAVED" : "NULL"));
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Bundle savedPlayerState = savedInstanceState.getBundle(PLAYER_STATE);
            if (savedPlayerState != null) {
                try {
                    VdoUtils.logWarning("VdoPlayerFragment", "obtained retained state");
                } catch (Exception e) {
                    VdoUtils.logWarning("VdoPlayerFragment", "Error retrieving retained state: " + Log.getStackTraceString(e));
                }
            }
        }
        // The fragment is not retained, so a configuration change recreates it, along with its
        // view and handler.
        setRetainInstance(false);
        // Created here, so initialize and the failure paths depend on onCreate having run.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VdoUtils.logWarning("VdoPlayerFragment", "fragment onCreateView called");
        stopped = false;
        // A new view is built on every call, and the stored settings are applied so that values
        // set before the view existed take effect.
        VdoPlayerView playerView = new VdoPlayerView(getActivity());
        this.playerView = playerView;
        playerView.setAspectRatio(aspectRatio);
        this.playerView.setVideoStretchMode(videoStretchMode);
        return this.playerView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        VdoUtils.logWarning("VdoPlayerFragment", "fragment onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        VdoUtils.logWarning("VdoPlayerFragment", "fragment onViewStateRestored");
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart() {
        VdoUtils.logWarning("VdoPlayerFragment", "fragment onStart");
        super.onStart();
        stopped = false;
    }

    @Override
    public void onResume() {
        VdoUtils.logWarning("VdoPlayerFragment", "fragment onResume");
        super.onResume();
        // Resume only a view that onStop packed up and whose player is not released.
        if (playerView != null && !playerView.isPlayerReleased() && playerView.isPackedUp()) {
            VdoUtils.logDebug("VdoPlayerFragment", "restore pv");
            playerView.resume();
        }
    }

    @Override
    public void onPause() {
        VdoUtils.logWarning("VdoPlayerFragment", "fragment onPause");
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        VdoUtils.logWarning("VdoPlayerFragment", "fragment onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        VdoUtils.logWarning("VdoPlayerFragment", "fragment onStop");
        super.onStop();
        // Clearing initPending and removing the retry task stop an initialization from starting
        // while the fragment is stopped.
        stopped = true;
        initPending = false;
        mainHandler.removeCallbacks(attachRetryTask);
        if (playerView != null) {
            // The state is read before packUp, while the view still holds it.
            lastPlaybackState = playerView.getLastPlaybackState();
            playerView.packUp();
        } else {
            lastPlaybackState = null;
        }
    }

    @Override
    public void onDestroyView() {
        VdoUtils.logWarning("VdoPlayerFragment", "fragment onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        VdoUtils.logWarning("VdoPlayerFragment", "fragment onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        VdoUtils.logWarning("VdoPlayerFragment", "fragment onDetached called");
        super.onDetach();
    }

    public void setAspectRatio(float aspectRatio) {
        accessGuard.recordCaller();
        // The guard ignores the current value, zero, negatives and NaN, since NaN > 0 is false.
        // For example, 0 leaves the ratio at 16/9.
        if (this.aspectRatio != aspectRatio && aspectRatio > 0) {
            this.aspectRatio = aspectRatio;
            if (playerView != null) {
                playerView.setAspectRatio(aspectRatio);
            }
        }
    }

    public int getVideoStretchMode() {
        accessGuard.recordCaller();
        return videoStretchMode;
    }

    public void setVideoStretchMode(int videoStretchMode) {
        accessGuard.recordCaller();
        // The equality check comes before validation, so passing the current value never logs a
        // warning.
        if (this.videoStretchMode == videoStretchMode) {
            return;
        }
        // Any other value, such as 3, logs a warning and keeps the previous mode.
        if (videoStretchMode != 1 && videoStretchMode != 2) {
            Log.w("VdoPlayerFragment", "Invalid video stretch mode : " + videoStretchMode);
        } else {
            this.videoStretchMode = videoStretchMode;
            if (playerView != null) {
                playerView.setVideoStretchMode(videoStretchMode);
            }
        }
    }

    @Override
    public void addInitializationListener(PlayerHost.InitializationListener listener) {
        accessGuard.recordCaller();
        if (listener != null) {
            initListeners.add(listener);
        }
    }

    @Override
    public void removeInitializationListener(PlayerHost.InitializationListener listener) {
        accessGuard.recordCaller();
        if (listener != null) {
            initListeners.remove(listener);
        }
    }

    /**
     * The exception is thrown until onCreateView has created the view.
     */
    @Override
    public VdoPlayer getPlayer() throws PlayerHost.PlayerHostNotReadyException {
        accessGuard.recordCaller();
        if (playerView != null) {
            return playerView.getPlayer();
        }
        throw new PlayerHost.PlayerHostNotReadyException();
    }

    // Retries initialization once the fragment has been attached to an activity.
    private final Runnable attachRetryTask = () -> {
        // initPlayback repeats the initPending check, so this retry is harmless even after a
        // success or a failure.
        if (!stopped) {
            VdoPlayerFragment.this.initPlayback();
        }
    };

    /**
     * Each result clears initPending on the calling thread and then forwards to the registered
     * listeners through mainHandler.
     */
    private final InitializationListener initListener = new InitializationListener() {
        @Override
        public void onInitializationSuccess(PlayerHost player, VdoPlayer vdoPlayer, boolean wasRestored) {
            initPending = false;
            mainHandler.post(() -> {
                // The packed-up check runs when the posted task executes. If onStop packed the
                // view up in the meantime, listeners get no success call. wasRestored is always
                // passed on as false.
                if (playerView.isPackedUp()) {
                    VdoUtils.logDebug("VdoPlayerFragment", "packed up");
                } else {
                    for (PlayerHost.InitializationListener listener: initListeners) {
                        listener.onInitializationSuccess(VdoPlayerFragment.this, vdoPlayer, false);
                    }
                }
            });
        }

        @Override
        public void onInitializationFailure(PlayerHost player, ErrorDescription errorDescription) {
            initPending = false;
            mainHandler.post(() -> {
                for (PlayerHost.InitializationListener listener: initListeners) {
                    listener.onInitializationFailure(VdoPlayerFragment.this, errorDescription);
                }
                // Clearing the set means a caller must pass its listener to initialize again after
                // a failure.
                initListeners.clear();
            });
        }

        @Override
        public void onDeInitializationSuccess() {
            // A de-initialization leaves initPending unchanged and drops all registered listeners.
            mainHandler.post(() -> {
                for (PlayerHost.InitializationListener listener: initListeners) {
                    listener.onDeInitializationSuccess();
                }
                initListeners.clear();
            });
        }
    };
    /**
     * Initialize this player.
     *
     * @param listener {@link PlayerHost.InitializationListener} to respond to initialization events.
     */
    @Override
    public void initialize(PlayerHost.InitializationListener listener) {
        accessGuard.recordCaller();
        VdoUtils.logWarning("VdoPlayerFragment", "initialize");
        // addInitializationListener ignores a null listener, but initialization still goes ahead.
        addInitializationListener(listener);
        initPending = true;
        if (getActivity() == null) {
            VdoUtils.logWarning("VdoPlayerFragment", "not attached yet");
            // A single delayed attempt is made after 1500 ms. It is skipped if onStop runs first,
            // since onStop removes it.
            mainHandler.postDelayed(attachRetryTask, 1500);
        } else {
            initPlayback();
        }
    }

    /**
     * Looked up in onCreate's saved state, where the bundle is only logged.
     */
    private static final String PLAYER_STATE = "VdoPlayer.PlayerHost.Player_State";
}
