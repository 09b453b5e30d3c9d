/*
 * Inflates the control overlay and drives it from a VdoPlayer's playback events and from calls by
 * the host view. Every widget's visibility is recomputed in updateButtons, from a few flags
 * (stalled, errored, locked, loader locked, seek preview) and from the player options. So each
 * state change sets its flag and then calls updateButtons. A single hide callback on the main
 * handler hides the controls after a delay, and is cancelled on touch, on state changes and on
 * detach. The open methods only build item lists for the menu listener. The scrub preview runs on
 * its own ExoPlayer, built on first use and freed by releaseScrubPlayer.
 */
package com.ralronia.aegis.ui.view.internal;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.DisplayCutout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastState;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.audio.Priority;
import com.ralronia.aegis.core.audio.StatusCallback;
import com.ralronia.aegis.core.cache.ScrubCache;
import com.ralronia.aegis.core.config.PlayerUtils;
import com.ralronia.aegis.core.device.PlaybackSessionManager;
import com.ralronia.aegis.core.device.Session2;
import com.ralronia.aegis.core.meta.PlayerOptions;
import com.ralronia.aegis.media.Chapter;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoTexturePlayerView;
import com.ralronia.aegis.player.VdoTimeLine;
import com.ralronia.aegis.ui.view.FullScreenActionListener;
import com.ralronia.aegis.ui.view.VdoParamsGenerator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player UI's controls: play/pause, a seek bar with chapter markers and scrub preview, time,
 * lock, fullscreen, picture-in-picture, cast, save-offline and a settings button. Sheets are not
 * shown here: each menu is handed to the menu listener as (sheet type, selected index, items),
 * with sheet types 1 speed, 2 chapters, 3 captions, 4 more options and 6 video quality.
 */
public class PlayerControlView extends FrameLayout {

    /**
     * How long the controls stay after show or a state change before they hide by themselves.
     */
    private static final long HIDE_DELAY_MS = 3000;
    /**
     * Used until the player options give a non-empty speed list. getSpeed and the speed sheet
     * index whichever array is current.
     */
    private static final float[] DEFAULT_SPEEDS = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f};

    /**
     * A track shown in the caption or quality sheet, labelled by its toString.
     */
    public static class TrackItem implements Serializable {
        private final Track track;
        private final String label;

        /**
         * The label is stored apart from the track, so sentinel tracks such as the caption "Off"
         * and quality "Auto" entries can carry their own text.
         */
        TrackItem(Track track, String label) {
            this.track = track;
            this.label = label;
        }

        public Track getTrack() {
            return track;
        }

        @NonNull
        @Override
        public String toString() {
            return label;
        }
    }

    public interface PipRequestListener {
        void onPipRequested();
    }

    public interface ControllerVisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    /**
     * The handler is on the main looper, so hideAction and every view change it triggers run on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final View controls;
    private final ImageButton playPauseButton;
    private final ImageButton retryButton;
    private final ImageButton lockButton;
    private final ImageButton fullscreenButton;
    private final ImageButton pipButton;
    private final ImageButton settingsButton;
    private final View saveOfflineButton;
    private final FrameLayout castButtonContainer;
    private final CustomAppCompatSeekbar seekBar;
    private final TextView positionText;
    private final TextView durationText;
    private final ProgressBar loader;
    private final VdoTexturePlayerView scrubPreview;

    @Nullable private VdoPlayer player;
    @Nullable private VdoParamsGenerator vdoParamsGenerator;
    @Nullable private StatusCallback menuListener;
    @Nullable private PipRequestListener pipRequestListener;
    @Nullable private FullScreenActionListener fullscreenActionListener;
    @Nullable private ControllerVisibilityListener controllerVisibilityListener;
    @Nullable private VdoInitParams initParams;
    @Nullable private MediaRouteButton castButton;
    @Nullable private ExoPlayer scrubPlayer;
    @Nullable private Dialog subtitleSearchDialog;
    @Nullable private Runnable stallAction;

    /**
     * Replaced by applyPlayerOptions when the meta has speed options. An empty list leaves the
     * current array in place.
     */
    private float[] speeds = DEFAULT_SPEEDS;
    private boolean fullscreen = false;
    private boolean castVisible = true;
    /**
     * Starts true, so the cast button stays hidden until the host calls setSavedOffline(false).
     */
    private boolean savedOffline = true;
    /**
     * Set by lockLoader. While true, the loader is hidden and onProgress does not move the seek
     * bar.
     */
    private boolean loaderLocked = false;
    private boolean seekPreviewShowing = false;
    private boolean trackingTouch = false;
    private boolean inPictureInPicture = false;
    /**
     * Set only by stallPlayerControls. While true, retry runs stallAction instead of reloading.
     */
    private boolean stalled = false;
    /**
     * Set by load or playback errors and cleared on loading, on loaded, on a new player and on
     * retry. It shows the retry button.
     */
    private boolean errored = false;
    private boolean controlsLocked = false;
    private boolean videoLoaded = false;
    /**
     * Compared against LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES in onApplyWindowInsets.
     */
    private int displayCutoutMode = 0;
    /**
     * Furthest caption-search step reached in the open search dialog. It is reported and reset
     * when the dialog is dismissed.
     */
    private Priority captionSearchStep = Priority.DEFAULT;

    /**
     * Kept as one instance, so removeCallbacks can cancel exactly the pending hide.
     */
    private final Runnable hideAction = this::hide;

    public PlayerControlView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.vdo_player_control_view, this);
        controls = findViewById(R.id.vdo_controls);
        playPauseButton = findViewById(R.id.vdo_play_pause);
        retryButton = findViewById(R.id.vdo_retry);
        lockButton = findViewById(R.id.vdo_lock);
        fullscreenButton = findViewById(R.id.vdo_fullscreen);
        pipButton = findViewById(R.id.vdo_pip);
        settingsButton = findViewById(R.id.vdo_settings);
        saveOfflineButton = findViewById(R.id.vdo_save_offline);
        castButtonContainer = findViewById(R.id.vdo_cast_container);
        seekBar = findViewById(R.id.vdo_seekbar);
        positionText = findViewById(R.id.vdo_position);
        durationText = findViewById(R.id.vdo_duration);
        loader = findViewById(R.id.vdo_loader);
        scrubPreview = findViewById(R.id.vdo_scrubbing_preview);

        // A single tap reaches here through performClick and toggles the controls.
        setOnClickListener(v -> {
            if (controllerVisible()) hide();
            else show();
        });
        playPauseButton.setOnClickListener(v -> togglePlayPause());
        retryButton.setOnClickListener(v -> retry());
        lockButton.setOnClickListener(v -> setControlsLocked(!controlsLocked));
        fullscreenButton.setOnClickListener(v -> {
            if (fullscreenActionListener != null) {
                // Asks for the opposite of the current state. The icon and the fullscreen flag
                // change only when the host then calls setFullscreenState.
                fullscreenActionListener.onFullscreenAction(!fullscreen);
            }
        });
        pipButton.setOnClickListener(v -> {
            if (pipRequestListener != null) pipRequestListener.onPipRequested();
        });
        settingsButton.setOnClickListener(v -> openMoreMenu());
        seekBar.setSeekBarChangeListener(seekbarCallbacks);
        // Sets the first visibility with no player and no options: the play button, lock and
        // settings show, while PiP, save offline and cast stay hidden.
        updateButtons();
    }

    /* ------------------------------ player ------------------------------ */

    @Nullable
    public VdoPlayer getPlayer() {
        return player;
    }

    public void setPlayer(@Nullable VdoPlayer player) {
        // Setting the same player again keeps its single listener registration.
        if (this.player == player) return;
        if (this.player != null) {
            this.player.removePlaybackEventListener(playbackListener);
        }
        this.player = player;
        // Stall and error states belong to the old player and are reset.
        stalled = false;
        errored = false;
        if (player != null) {
            player.addPlaybackEventListener(playbackListener);
            // A player that already has options gets them applied now, because onMetaDataLoaded
            // for it may already have fired.
            if (player.getPlayerOptions() != null) {
                applyPlayerOptions(player.getPlayerOptions());
            }
            updateProgress(player.getCurrentTime());
            updateDuration(player.getDuration());
        }
        updateButtons();
    }

    public void setVdoParamsGenerator(@Nullable VdoParamsGenerator vdoParamsGenerator) {
        this.vdoParamsGenerator = vdoParamsGenerator;
    }

    private final VdoPlayer.PlaybackEventListener playbackListener = new VdoPlayer.PlaybackEventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            updateButtons();
            // Controls hide by themselves only while playing.
            if (playWhenReady && playbackState == VdoPlayer.STATE_READY && controllerVisible()) {
                // Any play-ready event re-arms the hide timer while the controls are showing.
                scheduleHide();
            } else {
                // Paused, buffering, ended or idle states cancel a pending hide, so the controls
                // stay up.
                handler.removeCallbacks(hideAction);
            }
        }

        @Override
        public void onSeekTo(long updatedCurrentTime) {
            updateProgress(updatedCurrentTime);
        }

        @Override
        public void onProgress(long updatedCurrentTime) {
            // A seek from double tap has already moved the bar; it stays until the loader unlocks.
            if (!loaderLocked) updateProgress(updatedCurrentTime);
        }

        @Override
        public void onBufferUpdate(long updatedBufferedTime) {
            // The seek bar is in milliseconds (setMax takes the duration in ms), so the buffered
            // time goes in directly.
            seekBar.setSecondaryProgress((int) updatedBufferedTime);
        }

        @Override
        public void onPlaybackSpeedChanged(float updatedPlaybackSpeed) {
        }

        @Override
        public void onLoading(VdoInitParams vdoInitParams) {
            initParams = vdoInitParams;
            videoLoaded = false;
            errored = false;
            updateButtons();
        }

        @Override
        public void onLoaded(VdoInitParams vdoInitParams) {
            initParams = vdoInitParams;
            // videoLoaded is exposed through isVideoLoaded. It is false from onLoading until this
            // callback.
            videoLoaded = true;
            errored = false;
            if (player != null) {
                updateDuration(player.getDuration());
                if (player.getPlayerOptions() != null) applyPlayerOptions(player.getPlayerOptions());
            }
            updateButtons();
        }

        @Override
        public void onLoadError(VdoInitParams vdoInitParams, ErrorDescription errorDescription) {
            errored = true;
            updateButtons();
            // The error shows the retry button and brings up the controls.
            show();
        }

        @Override
        public void onMediaEnded(VdoInitParams vdoInitParams) {
            updateButtons();
            show();
        }

        @Override
        public void onError(VdoInitParams vdoInitParams, ErrorDescription errorDescription) {
            // Playback errors take the same path as load errors: retry shows and the controls
            // appear.
            onLoadError(vdoInitParams, errorDescription);
        }

        @Override
        public void onTracksChanged(Track[] availableTracks, Track[] selectedTracks) {
        }

        @Override
        public void onMetaDataLoaded(PlayerOption playerOptions) {
            if (playerOptions != null) applyPlayerOptions(playerOptions);
        }

        @Override
        public void onTimelineChanged(VdoTimeLine vdoTimeLine, int timelineChangeReason) {
            if (player != null) updateDuration(player.getDuration());
        }
    };

    @Nullable
    private PlayerOptions options() {
        // Null if any link of the chain is missing. Callers treat null as "every option at its
        // default".
        if (player == null || player.getPlayerOptions() == null
                || player.getPlayerOptions().getPlayerConfig() == null) {
            return null;
        }
        return player.getPlayerOptions().getPlayerConfig().getOptions();
    }

    private void applyPlayerOptions(@NonNull PlayerOption playerOption) {
        PlayerOptions options = playerOption.getPlayerConfig() != null
                ? playerOption.getPlayerConfig().getOptions() : null;
        if (options != null && !options.getPlaybackSpeedOptions().isEmpty()) {
            // MetaParser keeps only numbers in the speed options.
            speeds = new float[options.getPlaybackSpeedOptions().size()];
            for (int i = 0; i < speeds.length; i++) {
                speeds[i] = ((Number) options.getPlaybackSpeedOptions().get(i)).floatValue();
            }
        }
        // The player's duration wins when positive. Otherwise the meta duration in seconds is
        // scaled, for example 95 to 95,000 ms. Otherwise it is 0.
        long durationMs = player != null && player.getDuration() > 0
                ? player.getDuration() : (playerOption.getDuration() != null ? playerOption.getDuration() * 1000 : 0);
        if (initParams != null && initParams.clipped) {
            // For a clip, the seek bar is told the full duration together with the clip's start,
            // end and marker colour.
            seekBar.configureClipping(durationMs, initParams.startTimeMs, initParams.endTimeMs,
                    false, initParams.markerColor);
        }
        if (playerOption.getChapters() != null && !playerOption.getChapters().isEmpty()
                && (options == null || !Boolean.FALSE.equals(options.getShowChapters()))) {
            seekBar.setChapters(chapters(), durationMs);
        }
        updateButtons();
    }

    /**
     * Chapters of the current media; for a clip, only those inside it, with clip-relative times.
     */
    private ArrayList<Chapter> chapters() {
        if (player == null || player.getPlayerOptions() == null
                || player.getPlayerOptions().getChapters() == null) {
            return new ArrayList<>();
        }
        ArrayList<Chapter> chapters = player.getPlayerOptions().getChapters();
        if (initParams != null && initParams.clipped) {
            return PlayerUtils.filterChaptersInRange(initParams.startTimeMs, initParams.endTimeMs, chapters);
        }
        return chapters;
    }

    private void togglePlayPause() {
        if (player == null) return;
        // At the end, the button restarts from 0 and plays instead of toggling.
        if (player.getPlaybackState() == VdoPlayer.STATE_ENDED) {
            player.seekTo(0);
            player.setPlayWhenReady(true);
        } else {
            player.setPlayWhenReady(!player.getPlayWhenReady());
        }
        updateButtons();
        // show re-arms the hide timer after the state change.
        show();
    }

    /**
     * After an error the player loads the media again, with fresh init params from the generator
     * when it gives any; after de-initialization the stall action starts a new player.
     */
    private void retry() {
        // A stall takes precedence over an error, because the stalled player is no longer acted
        // on.
        if (stalled) {
            stalled = false;
            Runnable action = stallAction;
            // Cleared before it runs, so an action that stalls the controls again keeps the new
            // stallAction it sets.
            stallAction = null;
            updateButtons();
            if (action != null) action.run();
            return;
        }
        if (player == null) return;
        errored = false;
        // When there is no generator, or the generator returns null, the player retries with its
        // current params.
        VdoInitParams newParams = vdoParamsGenerator != null ? vdoParamsGenerator.getNewVdoInitParams() : null;
        if (newParams != null) {
            player.load(newParams);
        } else {
            player.retry();
        }
        updateButtons();
    }

    private void updateProgress(long positionMs) {
        // While the thumb is being dragged, player updates are ignored so the thumb stays under
        // the finger.
        if (trackingTouch) return;
        seekBar.setProgress((int) positionMs);
        positionText.setText(PlayerUtils.INSTANCE.formatDuration((int) positionMs));
    }

    private void updateDuration(long durationMs) {
        // Zero or negative durations (not known yet) keep the previous max and text.
        if (durationMs <= 0) return;
        seekBar.setMax((int) durationMs);
        durationText.setText(PlayerUtils.INSTANCE.formatDuration((int) durationMs));
    }

    private void updateButtons() {
        PlayerOptions options = options();
        // Counts as playing whenever playWhenReady is set, even while buffering, so the pause icon
        // stays during a stall. Ended shows the play icon.
        boolean playing = player != null && player.getPlayWhenReady()
                && player.getPlaybackState() != VdoPlayer.STATE_ENDED;
        playPauseButton.setImageResource(playing ? R.drawable.vdo_ic_pause : R.drawable.vdo_ic_play);
        boolean buffering = player != null && player.getPlaybackState() == VdoPlayer.STATE_BUFFERING;
        // The loader shows only while buffering with no lock, seek preview, stall or error in the
        // way.
        loader.setVisibility(buffering && !loaderLocked && !seekPreviewShowing && !stalled && !errored
                ? VISIBLE : GONE);
        retryButton.setVisibility(stalled || errored ? VISIBLE : GONE);
        // Hidden options are opt-out: only an explicit FALSE hides them, and a null option or null
        // options show them.
        playPauseButton.setVisibility(stalled || errored || seekPreviewShowing || controlsLocked
                || (options != null && Boolean.FALSE.equals(options.getShowPlayPauseBtn())) ? GONE : VISIBLE);
        lockButton.setVisibility(options != null && Boolean.FALSE.equals(options.getEnableLockControls())
                ? GONE : VISIBLE);
        lockButton.setImageResource(controlsLocked ? R.drawable.vdo_ic_lock : R.drawable.vdo_ic_lock_open);
        // While locked, every control below is GONE, and only the lock button remains to unlock.
        int unlocked = controlsLocked ? GONE : VISIBLE;
        seekBar.setVisibility(options != null && Boolean.FALSE.equals(options.getShowProgressBar()) ? GONE : unlocked);
        int timeVisibility = options != null && Boolean.FALSE.equals(options.getShowTimeText()) ? GONE : unlocked;
        positionText.setVisibility(timeVisibility);
        durationText.setVisibility(timeVisibility);
        fullscreenButton.setVisibility(options != null && Boolean.FALSE.equals(options.getShowFullScreen())
                ? GONE : unlocked);
        // PiP and save offline are opt-in: they need an explicit TRUE.
        pipButton.setVisibility(options != null && Boolean.TRUE.equals(options.getEnablePip()) ? unlocked : GONE);
        settingsButton.setVisibility(unlocked);
        saveOfflineButton.setVisibility(options != null && Boolean.TRUE.equals(options.getEnableSaveOffline())
                ? unlocked : GONE);
        updateCastButton();
    }

    /* ------------------------------ visibility ------------------------------ */

    public void show() {
        // In picture-in-picture the controls never show.
        if (inPictureInPicture) return;
        boolean wasVisible = controllerVisible();
        controls.setVisibility(VISIBLE);
        // The listener hears only real changes, not a repeated show.
        if (!wasVisible && controllerVisibilityListener != null) {
            controllerVisibilityListener.onVisibilityChanged(VISIBLE);
        }
        // Every show re-arms the hide timer, even when the controls were already visible.
        scheduleHide();
    }

    public void hide() {
        handler.removeCallbacks(hideAction);
        boolean wasVisible = controllerVisible();
        controls.setVisibility(GONE);
        if (wasVisible && controllerVisibilityListener != null) {
            controllerVisibilityListener.onVisibilityChanged(GONE);
        }
    }

    public boolean controllerVisible() {
        return controls.getVisibility() == VISIBLE;
    }

    private void scheduleHide() {
        handler.removeCallbacks(hideAction);
        // Stricter than updateButtons: buffering does not count, so the controls stay up while the
        // player loads.
        boolean playing = player != null && player.getPlayWhenReady()
                && player.getPlaybackState() == VdoPlayer.STATE_READY;
        PlayerOptions options = options();
        // Paused controls stay, unless the player options ask to hide them on pause too.
        if (playing || (options != null && Boolean.TRUE.equals(options.getHideControlsOnPause()))) {
            handler.postDelayed(hideAction, HIDE_DELAY_MS);
        }
    }

    /* ------------------------------ state from the host ------------------------------ */

    public void setFullscreenState(boolean fullscreen) {
        this.fullscreen = fullscreen;
        fullscreenButton.setImageResource(fullscreen ? R.drawable.vdo_ic_fullscreen_exit : R.drawable.vdo_ic_fullscreen);
        // The cutout padding depends on fullscreen, so the insets are applied again.
        requestApplyInsets();
    }

    public void setCastVisibility(boolean visible) {
        castVisible = visible;
        updateCastButton();
    }

    /**
     * The cast button shows while casting is allowed, a cast device can be found and the media is
     * not saved offline.
     */
    public void updateCastButton() {
        // Every condition must hold, including both cast-state checks against
        // PlayerUtils.INSTANCE.getCastState().
        boolean show = castVisible && !controlsLocked && !savedOffline
                && PlayerUtils.INSTANCE.getCastState() != CastState.NO_DEVICES_AVAILABLE
                && PlayerUtils.INSTANCE.getCastState() != 0;
        // The route button is built once, the first time it should show. Afterwards only the
        // container's visibility changes.
        if (show && castButton == null) {
            try {
                MediaRouteButton button = new MediaRouteButton(getContext());
                CastButtonFactory.setUpMediaRouteButton(getContext().getApplicationContext(), button);
                castButtonContainer.addView(button);
                castButton = button;
            } catch (Exception e) {
                // If setup fails, the container is hidden and castButton stays null, so the next
                // call tries again.
                show = false;
            }
        }
        castButtonContainer.setVisibility(show ? VISIBLE : GONE);
    }

    public void setSavedOffline(boolean savedOffline) {
        this.savedOffline = savedOffline;
        updateCastButton();
    }

    /**
     * While locked, buffering shows no loader and player progress does not move the seek bar.
     */
    public void lockLoader(boolean lock) {
        loaderLocked = lock;
        // On unlock, the bar jumps to the real position, since onProgress updates were skipped
        // while locked.
        if (!lock && player != null) updateProgress(player.getCurrentTime());
        updateButtons();
    }

    public void setSeekbarProgress(int progressMs) {
        // Writes the bar and text directly, without the trackingTouch check in updateProgress.
        seekBar.setProgress(progressMs);
        positionText.setText(PlayerUtils.INSTANCE.formatDuration(progressMs));
    }

    public float getSpeed(int position) {
        // The position is an index into the current speeds. An index outside the array throws
        // ArrayIndexOutOfBoundsException.
        return speeds[position];
    }

    public void setPictureInPictureMode(boolean inPictureInPicture) {
        this.inPictureInPicture = inPictureInPicture;
        if (inPictureInPicture) {
            // Entering PiP hides the controls and closes the search dialog. Leaving PiP does not
            // show them again.
            hide();
            closeAllDialogs();
        }
    }

    /**
     * Content drawn into the display cutout (short edges) keeps the controls clear of it.
     */
    public void setDisplayCutoutMode(int mode) {
        displayCutoutMode = mode;
        requestApplyInsets();
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // DisplayCutout exists from API 28. Below that, the padding is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = insets.getDisplayCutout();
            if (fullscreen && cutout != null
                    && displayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES) {
                controls.setPadding(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                        cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
            } else {
                // Otherwise the padding is reset, so cutout padding does not outlive fullscreen or
                // the short-edges mode.
                controls.setPadding(0, 0, 0, 0);
            }
        }
        return super.onApplyWindowInsets(insets);
    }

    private void setControlsLocked(boolean locked) {
        controlsLocked = locked;
        updateButtons();
        // Locking or unlocking shows the controls, so the change is visible and the timer re-arms.
        show();
    }

    /* ------------------------------ menus ------------------------------ */

    private void openMoreMenu() {
        if (menuListener == null || player == null) return;
        PlayerOptions options = options();
        ArrayList<String> items = new ArrayList<>();
        // Items are keys, not labels. Each control is listed unless its option is explicitly
        // false.
        if (options == null || !Boolean.FALSE.equals(options.getShowCaptionsControl())) items.add("captions");
        if (options == null || !Boolean.FALSE.equals(options.getShowSpeedControl())) items.add("speed");
        if (options == null || !Boolean.FALSE.equals(options.getShowQualityControl())) items.add("quality");
        if (!chapters().isEmpty()) items.add("chapters");
        if (options == null || !Boolean.FALSE.equals(options.getEnableCaptionSearch())) items.add("captionSearch");
        // Save offline is offered only when it is enabled and the media is not saved yet.
        if (options != null && Boolean.TRUE.equals(options.getEnableSaveOffline()) && !savedOffline) {
            items.add("saveOffline");
        }
        if (options != null && options.getShowClearStorageOption()) items.add("clearOfflineVideos");
        items.add("feedback");
        items.add("aboutPlayer");
        // Sheet type 4 with no selected index. Feedback and aboutPlayer are always the last two
        // items.
        menuListener.onStatus(4, null, items);
    }

    public void openCaptionMenu() {
        if (menuListener == null || player == null) return;
        ArrayList<Object> items = new ArrayList<>();
        // "Off" sits at index 0 and stays selected when no caption track is selected.
        items.add(new TrackItem(Track.DISABLE_CAPTIONS, "Off"));
        int selected = 0;
        for (Track track : tracksOfType(player.getAvailableTracks(), Track.TYPE_CAPTIONS)) {
            // items.size() before the add is the index this track gets. For example, the first
            // caption track is 1.
            if (isSelected(track)) selected = items.size();
            String label = track.label != null && !track.label.isEmpty() ? track.label
                    : track.language != null ? track.language : "Captions " + items.size();
            items.add(new TrackItem(track, label));
        }
        // The selected index travels as a string in the listener's second argument.
        menuListener.onStatus(3, String.valueOf(selected), (List) items);
    }

    public void openSpeedControl() {
        if (menuListener == null || player == null) return;
        ArrayList<Object> items = new ArrayList<>();
        for (float speed : speeds) items.add(speed);
        // The selected index is whatever PlayerUtils.findClosestIndex returns for the current
        // speed over the current speeds.
        int selected = PlayerUtils.findClosestIndex(speeds, player.getPlaybackSpeed());
        menuListener.onStatus(1, String.valueOf(selected), (List) items);
    }

    public void openVideoMenu() {
        if (menuListener == null || player == null) return;
        ArrayList<Object> items = new ArrayList<>();
        items.add(new TrackItem(Track.SET_ADAPTIVE, "Auto"));
        int audioBitrate = 0;
        // The highest bitrate among the selected audio tracks, or 0 if none, goes into each video
        // label.
        for (Track track : tracksOfType(player.getSelectedTracks(), Track.TYPE_AUDIO)) {
            audioBitrate = Math.max(audioBitrate, track.bitrate);
        }
        int selected = 0;
        for (Track track : tracksOfType(player.getAvailableTracks(), Track.TYPE_VIDEO)) {
            // In adaptive mode no video track is marked, so "Auto" at index 0 stays selected.
            if (!player.isAdaptive() && isSelected(track)) selected = items.size();
            items.add(new TrackItem(track, PlayerUtils.formatTrackLabel(track, audioBitrate, player.getDuration())));
        }
        menuListener.onStatus(6, String.valueOf(selected), (List) items);
    }

    public void openChapterMenu() {
        if (menuListener == null || player == null) return;
        // Uses chapters(), so a clip shows only its own chapters.
        menuListener.onStatus(2, null, (List) chapters());
    }

    public void openClearStorageBottomSheetFragment() {
        if (menuListener != null) menuListener.onReset();
    }

    /**
     * A dialog to search the selected captions; a tapped result seeks to its cue.
     */
    public void openSubtitleSearchDialog() {
        if (player == null) return;
        // Any open search dialog is closed first, which also reports its step.
        closeAllDialogs();
        Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.vdo_caption_search_dialog_view);
        SearchView searchView = dialog.findViewById(R.id.et_search);
        RecyclerView results = dialog.findViewById(R.id.rv_search_result);
        AppCompatTextView errorText = dialog.findViewById(R.id.tv_error_msg);
        searchView.setQueryHint(PlayerUtils.INSTANCE.getLocalizedString(getContext(), "TYPE_HERE", R.string.vdo_type_here));
        boolean clipped = initParams != null && initParams.clipped;
        SubtitleResultAdapter adapter = new SubtitleResultAdapter(getContext(), clipped,
                clipped ? initParams.startTimeMs : 0, clipped ? initParams.endTimeMs : 0, cue -> {
            // SEEK is recorded before the seek. The dismiss below then triggers the report.
            sendCationSearchStep(Priority.SEEK);
            if (player != null) player.seekTo(cue.getStartTime());
            dialog.dismiss();
        });
        results.setLayoutManager(new LinearLayoutManager(getContext()));
        results.setAdapter(adapter);
        searchView.setOnQueryTextListener(new SubtitleQueryListener(this, adapter, errorText));
        // Each dialog starts from DEFAULT and records CLICK, so it reports its own furthest step.
        captionSearchStep = Priority.DEFAULT;
        sendCationSearchStep(Priority.CLICK);
        // The report runs on every dismiss, including one from closeAllDialogs.
        dialog.setOnDismissListener(d -> reportCaptionSearch());
        subtitleSearchDialog = dialog;
        dialog.show();
    }

    public void closeAllDialogs() {
        if (subtitleSearchDialog != null) {
            subtitleSearchDialog.dismiss();
            // Cleared, so a second closeAllDialogs does nothing.
            subtitleSearchDialog = null;
        }
    }

    /**
     * Keeps the furthest step the user has reached in a caption search: opened, searched, seeked.
     */
    public void sendCationSearchStep(Priority step) {
        // Only a higher-ranking step replaces the stored one. For example, CLICK after SEEK leaves
        // SEEK.
        if (step.comparePriority(captionSearchStep) > 0) {
            captionSearchStep = step;
        }
    }

    private void reportCaptionSearch() {
        // Nothing is reported if the dialog never recorded a step or the player is gone.
        if (captionSearchStep == Priority.DEFAULT || player == null) return;
        MediaInfo media = player.getCurrentMedia();
        if (media != null && media.mediaId != null) {
            Session2 session = PlaybackSessionManager.getInstance()
                    .getSession(media.mediaId, media.type == MediaInfo.TYPE_OFFLINE);
            if (session != null) {
                session.addMetric("captionSearch" + captionSearchStep, media.mediaId);
            }
        }
        // Reset, so one dialog reports at most once.
        captionSearchStep = Priority.DEFAULT;
    }

    private static List<Track> tracksOfType(@Nullable Track[] tracks, int type) {
        List<Track> result = new ArrayList<>();
        if (tracks == null) return result;
        for (Track track : tracks) {
            // Null entries, other types and negative ids are left out of the sheets.
            if (track != null && track.type == type && track.id >= 0) result.add(track);
        }
        return result;
    }

    private boolean isSelected(Track track) {
        // Membership uses Track.equals against the player's selected tracks.
        return player != null && player.getSelectedTracks() != null
                && Arrays.asList(player.getSelectedTracks()).contains(track);
    }

    /* ------------------------------ seek bar and scrub preview ------------------------------ */

    private final CustomAppCompatSeekbar.SeekbarCallbacks seekbarCallbacks = new CustomAppCompatSeekbar.SeekbarCallbacks() {
        @Override
        public void onStartTrackingTouch2(CustomAppCompatSeekbar bar, int position) {
            trackingTouch = true;
            // The pending hide is cancelled, so the controls stay while dragging.
            handler.removeCallbacks(hideAction);
            showScrubPreview(position);
        }

        @Override
        public void onStopTrackingTouch2(CustomAppCompatSeekbar bar, int position) {
            trackingTouch = false;
            scrubPreview.setVisibility(GONE);
            // The player seeks once, on release, and not while the thumb moves.
            if (player != null) player.seekTo(position);
            scheduleHide();
        }

        @Override
        public void onProgressChanged2(CustomAppCompatSeekbar bar, int position, boolean fromUser) {
            // Only user drags update the text and preview. Programmatic setProgress calls do not.
            if (fromUser) {
                positionText.setText(PlayerUtils.INSTANCE.formatDuration(position));
                showScrubPreview(position);
            }
        }

        @Override
        public void onFocusLost() {
            // Losing focus ends the drag without seeking.
            trackingTouch = false;
            scrubPreview.setVisibility(GONE);
        }
    };

    /**
     * Shows the preview video at the dragged position, when the player options enable scrubbing
     * previews and the media has a preview URL. The preview player is built on first use.
     */
    private void showScrubPreview(long positionMs) {
        PlayerOptions options = options();
        String url = player != null && player.getPlayerOptions() != null
                ? player.getPlayerOptions().getScrubbingPreviewUrl() : null;
        // The preview is opt-in: it needs showScrubbingPreview TRUE and a non-empty preview URL.
        if (options == null || !Boolean.TRUE.equals(options.getShowScrubbingPreview())
                || url == null || url.isEmpty()) {
            return;
        }
        if (scrubPlayer == null) {
            // The preview player reads through the source factory from ScrubCache, rooted in the
            // app cache dir.
            scrubPlayer = new ExoPlayer.Builder(getContext())
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(
                            ScrubCache.createCacheFactory(getContext(), getContext().getCacheDir())))
                    .build();
            scrubPlayer.addListener(new PlayerErrorLogger());
            // The media item is set only when the player is built. Later calls just seek, so a new
            // URL is used only after releaseScrubPlayer.
            scrubPlayer.setMediaItem(MediaItem.fromUri(url));
            scrubPlayer.prepare();
            scrubPreview.setPlayer(scrubPlayer);
        }
        scrubPreview.setVisibility(VISIBLE);
        scrubPlayer.seekTo(positionMs);
    }

    public void releaseScrubPlayer() {
        if (scrubPlayer != null) {
            scrubPlayer.release();
            // Nulling the field lets the next preview build a fresh player.
            scrubPlayer = null;
            scrubPreview.setPlayer(null);
        }
        scrubPreview.setVisibility(GONE);
    }

    /* ------------------------------ gestures and player state ------------------------------ */

    /**
     * The player was de-initialized: controls stop acting on it, and retry runs the action.
     */
    public void stallPlayerControls(Runnable onRetry) {
        // Sets the stalled flag and the retry action before the buttons are recomputed and shown.
        stalled = true;
        stallAction = onRetry;
        updateButtons();
        show();
    }

    /**
     * While a double-tap seek preview shows, the centre button and loader step aside.
     */
    public void updateDoubleTapSeekPreview(boolean showing) {
        seekPreviewShowing = showing;
        // The flag hides the play button and loader while the double-tap preview shows.
        updateButtons();
    }

    public boolean isPlayerStalled() {
        return stalled;
    }

    public boolean hasEncounteredError() {
        return errored;
    }

    public boolean isControlsLocked() {
        return controlsLocked;
    }

    public boolean isVideoLoaded() {
        return videoLoaded;
    }

    /* ------------------------------ listeners ------------------------------ */

    public void setMenuListener(@Nullable StatusCallback menuListener) {
        this.menuListener = menuListener;
    }

    public void setPipRequestListener(@Nullable PipRequestListener pipRequestListener) {
        this.pipRequestListener = pipRequestListener;
    }

    public void setFullscreenActionListener(@Nullable FullScreenActionListener fullscreenActionListener) {
        this.fullscreenActionListener = fullscreenActionListener;
    }

    public void setControllerVisibilityListener(@Nullable ControllerVisibilityListener listener) {
        this.controllerVisibilityListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        // A pending hide is dropped, so it cannot run after the view leaves the window.
        handler.removeCallbacks(hideAction);
        super.onDetachedFromWindow();
    }
}
