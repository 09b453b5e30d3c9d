/*
 * Hosts an inner VdoPlayerSupportFragment and layers the control view, gestures, fullscreen and
 * picture-in-picture handling, audio focus, Cast switching and offline saving on top of it.
 * initialize passes PlayerInitListener to the inner fragment, whose success callback stores the
 * local player and wires this fragment's listeners; onLoaded then records the media tokens and
 * checks the offline state. The showControls flag, set from arguments or layout attributes before
 * the view exists, gates most of this work. currentPlayer tracks whether the local or Cast player
 * is active, and switchPlayer carries the position and autoplay flag across in initParams.
 */
package com.ralronia.aegis.ui.view;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.PictureInPictureModeChangedInfo;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.media3.common.util.Util;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ralronia.aegis.R;
import com.ralronia.aegis.cast.CastSessionAvailabilityListener;
import com.ralronia.aegis.cast.CastVdoPlayer;
import com.ralronia.aegis.cast.internal.CastConnectView;
import com.ralronia.aegis.core.audio.AudioFocusHelper;
import com.ralronia.aegis.core.audio.OptionSelectorDialog;
import com.ralronia.aegis.core.audio.PlayerGestureDetector;
import com.ralronia.aegis.core.audio.PlaybackListener;
import com.ralronia.aegis.core.audio.SavedVideosSheet;
import com.ralronia.aegis.core.audio.StatusCallback;
import com.ralronia.aegis.core.config.NetworkLiveData;
import com.ralronia.aegis.core.config.PlayerUtils;
import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.device.PlaybackSessionManager;
import com.ralronia.aegis.core.device.Session2;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.core.work.ThreadChecker;
import com.ralronia.aegis.media.Chapter;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadSelections;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerSupportFragment;
import com.ralronia.aegis.player.VdoTimeLine;
import com.ralronia.aegis.ui.view.internal.OptionsSheetFragment;
import com.ralronia.aegis.ui.view.internal.PlayerControlView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;

/**
 * Represents a video player fragment
 */
public class VdoPlayerUIFragment extends Fragment implements PlayerHost {

    private final String TAG = "VdoPlayerUIFragment";

    /**
     * Found by id in onViewCreated; stays null when the layout has no such fragment, and the
     * delegating methods then do nothing.
     */
    @Nullable
    VdoPlayerSupportFragment playerFragment;

    /**
     * Host listener stored by initialize; PlayerInitListener forwards every initialization result
     * to it.
     */
    @Nullable
    InitializationListener initializationListener;

    /**
     * Found in onViewCreated only when controls are shown, and cleared in onDestroy.
     */
    @Nullable
    VdoPlayerControlView controlView;

    /**
     * Parameters of the last loaded media: set by onLoaded, rebuilt by switchPlayer with the
     * resume time and autoplay flag, and saved across recreation in onSaveInstanceState.
     */
    @Nullable
    VdoInitParams initParams = null;

    /**
     * Local player, assigned only when PlayerInitListener receives initialization success.
     */
    @Nullable
    VdoPlayer player;

    /**
     * Extra listener attached to the local player on initialization success when non-null, and
     * removed again in onStop.
     */
    @Nullable
    VdoPlayer.PlaybackEventListener playbackListener;

    /**
     * Created afresh in each onResume when Cast is supported, and released in onStop above API 23
     * or in onPause at 23 and below.
     */
    @Nullable
    CastVdoPlayer castPlayer;

    /**
     * Obtained in onCreate or showControls; most public methods call recordCaller on it, so they
     * assume one of those has already run.
     */
    private ThreadChecker usageTracker;

    /**
     * Last orientation seen in onViewCreated or onConfigurationChanged; onBackPressed and the PiP
     * handler compare against it.
     */
    private int orientation;

    /**
     * Keeps a reference to the current player, one of local player or cast player.
     */
    @Nullable
    private VdoPlayer currentPlayer;

    /**
     * Held weakly and set only when isPlaybackSupported is true; a null reference or a cleared one
     * skips every Cast path.
     */
    private WeakReference<CastContext> castContextRef;

    /**
     * Set when entering PiP moves the controls into the activity overlay; scheduleOrientationCheck
     * consumes it once to restore the matching layout.
     */
    private boolean restoreFromPip = false;

    /**
     * Starts true; showSavedOfflineButton sets it and showSaveOfflineButton clears it, and the
     * active-download query returns early while it is true.
     */
    private volatile boolean savedOffline = true;

    /**
     * Mirror of the active player's playWhenReady, updated from state changes and read by
     * switchPlayer before building resume params.
     */
    private boolean playWhenReady = false;

    /**
     * The rlView layout that moves between videoContainer and overlayContainer as fullscreen or
     * PiP toggles.
     */
    private RelativeLayout playerRoot;

    private RelativeLayout videoContainer;

    /**
     * Created lazily by createOverlay and attached to the activity's content view only while the
     * controls live there; being VISIBLE marks that state.
     */
    @Nullable
    LinearLayout overlayContainer;

    /**
     * Requested orientation of the activity captured in onViewCreated and restored when fullscreen
     * exits.
     */
    private int savedOrientation;

    /**
     * Set on initialization failure or de-initialization and cleared on success; gestures, audio
     * focus changes and state callbacks do nothing while it is set.
     */
    boolean playerFailed = false;

    /**
     * audio focus helper
     */
    @Nullable
    AudioFocusHelper audioFocusHelper;

    /**
     * Built by PlayerInitListener on initialization success; onLoaded may disable its double tap.
     */
    @Nullable
    PlayerGestureDetector gestureListener;

    // audio focus listener so that local player is paused when focus is lost, and
    // playback is resumed when focus is regained
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Only full loss and gain are handled; any other focus change, such as a
                    // transient loss, leaves playback as it is.
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_LOSS:
                            if (player != null && !playerFailed) {
                                player.setPlayWhenReady(false);
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            if (player != null && !playerFailed) {
                                player.setPlayWhenReady(true);
                            }
                            break;
                    }
                }
            };

    /**
     * Last dialog opened from the more-options sheet, dismissed and cleared by dismissSheets.
     */
    private Dialog activeDialog = null;
    /**
     * Decor view flags captured in onCreate and restored by applySystemUi when leaving fullscreen.
     */
    private int savedSystemUiVisibility = 0;
    /**
     * Set when the offline sheet opens so that the next matching onQueued shows one toast, which
     * then clears it.
     */
    private boolean savingOffline = false;
    /**
     * Captured in onCreate so leaving fullscreen shows the action bar again only if it was visible
     * at first.
     */
    private boolean actionBarWasShowing = false;

    private OnSaveOfflineListenerV2 offlineListenerV2 = null;

    @Nullable
    private OnSaveOfflineListener offlineListener = null;
    /**
     * Session for the current media, obtained in onLoaded; reportEvent drops metrics while it is
     * null.
     */
    @Nullable
    private Session2 offlineEventLogger = null;

    RelativeLayout fastForwardLayout;
    TextView forward, rewind;
    private boolean fullscreen = false;
    /**
     * Layout params of the inner player view captured in onViewCreated, used when the orientation
     * is neither portrait nor landscape.
     */
    private ViewGroup.LayoutParams defaultLayoutParams;

    /**
     * Last reported fullscreen action; starts empty, so the first request of either kind always
     * proceeds.
     */
    private String lastFullscreenAction = "";

    /**
     * From the handleBackPress layout attribute, default true; when false the back callback always
     * passes the press on.
     */
    private boolean handleBackPress = true;
    private boolean showControls = true;
    /**
     * Set when the view starts in landscape, or when a tall video is shown in landscape;
     * onConfigurationChanged uses it to size the player on return to portrait.
     */
    private boolean wasLandscape = false;

    private CastConnectView castView;

    /**
     * Token, playback info and player id of the last loaded media, restored from saved state and
     * handed to the offline and feedback dialogs.
     */
    private volatile String otp;
    private volatile String playbackInfo;
    private volatile String customPlayerId;

    /**
     * Registered in onViewCreated for the view lifecycle. On a TV with the controller showing it
     * only hides the controller; on a phone in fullscreen it exits fullscreen; any other case
     * hands the press on.
     */
    OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // close controller on back press on tv controls
            if (isTvMode() && controlView.controllerVisible()) {
                controlView.hide();
            } else if (handleBackPress) {
                if (!isTvMode()) {
                    // Exits fullscreen only when the overlay is absent or showing; a hidden
                    // overlay sends the press on like the non-fullscreen case.
                    if (fullscreen && (overlayContainer == null || overlayContainer.getVisibility() == View.VISIBLE)) {
                        setFullscreen(false);
                        controlView.setFullscreenState(false);
                    } else {
                        // The callback is disabled while re-dispatching, so the dispatcher skips
                        // it and passes back to the next handler or the activity's default;
                        // otherwise it would be called again. It is enabled again afterwards.
                        setEnabled(false);
                        requireActivity().onBackPressed();
                        setEnabled(true);
                    }
                } else {
                    setEnabled(false);
                    requireActivity().onBackPressed();
                    setEnabled(true);
                }
            } else {
                setEnabled(false);
                requireActivity().onBackPressed();
                setEnabled(true);
            }
        }
    };

    /**
     * Added in onResume and removed in onStop or onPause; it stores the new state in PlayerUtils,
     * then refreshes the cast button.
     */
    CastStateListener castStateListener = new CastStateListener() {
        @Override
        public void onCastStateChanged(int state) {
            PlayerUtils.INSTANCE.setCastState(state);
            if (controlView != null) {
                controlView.updateCastButton();
            }
        }
    };

    /**
     * Reads the fields when clicked rather than when created, so it always uses the tokens of the
     * latest loaded media.
     */
    private final View.OnClickListener saveOfflineClick = v ->
            showOfflineSheet(otp, playbackInfo, customPlayerId);

    // callback to manage selected offline download options
    private final OptionSelectorDialog.DownloadListener downloadCallback =
            (downloadOptions, selectedTracks, hasPersistentOtp) -> {
                Log.i(TAG, selectedTracks.length +
                        " options selected: " + Arrays.toString(selectedTracks));
                startDownload(downloadOptions, selectedTracks, hasPersistentOtp);
            };

    /**
     * One instance, passed to the inner fragment on each initPlayer and removed from it in
     * onDestroy.
     */
    PlayerHost.InitializationListener playerInitListener = new PlayerInitListener(this);

    /**
     * onReset opens the saved videos sheet for the media now playing; onStatus opens an options
     * sheet whose choices come back through sheetListener.
     */
    StatusCallback menuListener = new StatusCallback() {
        @Override
        public void onReset() {
            String currentPlayingMediaId = player.getCurrentMedia().mediaId;
            Bundle bundle = new Bundle();
            bundle.putString("current_playing_media_id", currentPlayingMediaId);

            BottomSheetDialogFragment bottomSheetFragment = new SavedVideosSheet();
            bottomSheetFragment.setArguments(bundle);
            bottomSheetFragment.show(getChildFragmentManager(), SavedVideosSheet.class.getName());
        }

        @Override
        public void onStatus(int status, String menuTitle, List menuList) {
            // Copied into an ArrayList because newInstance takes that list type.
            ArrayList<Object> arrayList = new ArrayList<>(menuList);
            BottomSheetDialogFragment fragment =
                    (BottomSheetDialogFragment) OptionsSheetFragment.Companion.newInstance(status, menuTitle, arrayList);
            OptionsSheetFragment fragmentNew = (OptionsSheetFragment) fragment;
            fragmentNew.setActionCallBack(sheetListener);
            fragment.show(getChildFragmentManager(), OptionsSheetFragment.class.getName());
        }
    };

    /**
     * Applies a choice from an options sheet to the local player; a choice is ignored when its
     * item is not of the class the sheet type expects.
     */
    PlaybackListener sheetListener = new PlaybackListener() {
        @Override
        public void onEvent(Object item, int position, Integer type) {

            if (player == null) return;
            // sheet types: 1 speed, 2 chapters, 3 and 6 tracks, 4 more options
            if (1 == type) {
                // position indexes the control view's list of speeds.
                float speedVal = controlView.getSpeed(position);
                player.setPlaybackSpeed(speedVal);
            } else if (3 == type && item instanceof PlayerControlView.TrackItem) {
                Track currentTrack = ((PlayerControlView.TrackItem) item).getTrack();

                if (player != null) {
                    player.setSelectedTracks(new Track[]{currentTrack});
                }
            } else if (6 == type && item instanceof PlayerControlView.TrackItem) {

                Track currentTrack = ((PlayerControlView.TrackItem) item).getTrack();
                if (player != null) {
                    player.setSelectedTracks(new Track[]{currentTrack});
                }
            } else if (2 == type && item instanceof Chapter) {

                Chapter chapter = (Chapter) item;
                // Chapter start times are in seconds, so a chapter starting at 90 seeks to 90000
                // ms.
                player.seekTo(chapter.getStartTime() * 1000L);

            } else if (4 == type && item instanceof String) {
                String optionSelected = item.toString();
                // Each check asks whether the selected value contains the literal; branch order
                // decides which branch wins when a value fits several literals.
                if (optionSelected.contains("captions")) {
                    controlView.openCaptionMenu();
                } else if (optionSelected.contains("aboutPlayer")) {
                    activeDialog = PlayerUtils.INSTANCE.showAboutPlayerDialog(requireContext());
                } else if (optionSelected.contains("speed")) {
                    controlView.openSpeedControl();
                } else if (optionSelected.contains("quality")) {
                    controlView.openVideoMenu();
                } else if (optionSelected.contains("chapters")) {
                    controlView.openChapterMenu();
                } else if (optionSelected.contains("clearOfflineVideos")) {
                    controlView.openClearStorageBottomSheetFragment();
                } else if (optionSelected.contains("feedback")) {
                    activeDialog = PlayerUtils.INSTANCE.showFeedbackDialog(requireContext(), otp, playbackInfo);
                } else if (optionSelected.contains("captionSearch")) {
                    controlView.openSubtitleSearchDialog();
                } else if (optionSelected.contains("saveOffline")) {
                    showOfflineSheet(otp, playbackInfo, customPlayerId);
                }
            }
        }
    };

    /**
     * listener for download state change
     */
    private final VdoDownloadManager.EventListener downloadEventListener =
            new VdoDownloadManager.EventListener() {
                // Set only by onQueued, so the other callbacks ignore every event until an
                // onQueued has resolved the current media id.
                String currentMediaId = null;

                @Override
                public void onQueued(String mediaId, DownloadStatus status) {
                    try {
                        // Prefers the id decoded from playbackInfo and falls back to initParams; a
                        // decode failure or a null initParams is logged and keeps the previous
                        // value.
                        currentMediaId = playbackInfo != null ?
                                VdoUtils.decodeVideoId(playbackInfo) : initParams.mediaId;
                    } catch (UnsupportedEncodingException | IllegalArgumentException |
                             NullPointerException | JSONException e) {
                        VdoUtils.logError(TAG, Log.getStackTraceString(e));
                    }
                    // The toast appears only for the media being played and only for the first
                    // queue event after the offline sheet opened.
                    if (currentMediaId != null && currentMediaId.equals(mediaId) && savingOffline) {
                        Toast.makeText(requireContext(), "Saving offline...",
                                Toast.LENGTH_SHORT).show();
                        savingOffline = false;
                    }
                }

                @Override
                public void onChanged(String mediaId, DownloadStatus status) {
                    // Only the completed status changes the button here; other statuses leave it
                    // as it is.
                    if (currentMediaId != null && currentMediaId.equals(mediaId) &&
                            status.status == VdoDownloadManager.STATUS_COMPLETED) {
                        showSavedOfflineButton();
                    }
                }

                @Override
                public void onCompleted(String mediaId, DownloadStatus status) {
                    if (currentMediaId != null && currentMediaId.equals(mediaId)) {
                        // offline saved
                        showSavedOfflineButton();
                    }
                }

                @Override
                public void onFailed(String mediaId, DownloadStatus status) {
                    if (currentMediaId != null && currentMediaId.equals(mediaId)) {
                        // saving offline failed
                        showSaveOfflineButton();
                    }
                }

                @Override
                public void onDeleted(String mediaId) {
                    if (currentMediaId != null && currentMediaId.equals(mediaId)) {
                        // deleted
                        showSaveOfflineButton();
                    }
                }
            };

    /**
     * Called by GestureCallback. Locks the control view's loader, then clamps the target to the
     * range from 0 to the duration: at 5000 ms, seekBy(-10) gives -5000, clamped to 0, and a
     * forward seek near the end stops at the duration. The seekbar is moved to the target before
     * the player seeks.
     */
    void seekBy(int seekSeconds) {
        usageTracker.recordCaller();
        if (player != null) {
            controlView.lockLoader(true);
            long currentPosition = player.getCurrentTime();
            long seekPosition = currentPosition + ((long) seekSeconds) * 1000L;
            if (seekPosition < 0)
                seekPosition = 0;
            if (seekPosition > player.getDuration())
                seekPosition = player.getDuration();
            controlView.setSeekbarProgress((int) seekPosition);
            player.seekTo(seekPosition);
        }
    }

    /**
     * Attached to the local player by PlayerInitListener when controls exist and removed in
     * onStop. It logs track changes, requests or abandons audio focus from state changes, and in
     * onLoaded records the media details, offline state, session logger and Cast hand-off.
     */
    final VdoPlayer.PlaybackEventListener playbackEventListener = new VdoPlayer.PlaybackEventListener() {
        @Override
        public void onTracksChanged(Track[] availableTracks, Track[] selectedTracks) {
            Log.i(TAG, "onTracksChanged");
            StringBuilder availableVideo = new StringBuilder("available video bitrates: ");
            for (Track track : availableTracks) {
                if (track.type == Track.TYPE_VIDEO) {
                    // Divides the bitrate by 1000 to log it in kbps.
                    availableVideo.append(track.bitrate / 1000).append(" kbps, ");
                }
            }
            Log.i(TAG, availableVideo.toString());

            StringBuilder selectedVideo = new StringBuilder("selected video bitrate: ");
            for (Track track : selectedTracks) {
                if (track.type == Track.TYPE_VIDEO) {
                    // With several selected video tracks, their bitrates are appended one after
                    // another.
                    selectedVideo.append(track.bitrate / 1000).append(" kbps");
                }
            }
            Log.i(TAG, selectedVideo.toString());
        }

        @Override
        public void onMetaDataLoaded(PlayerOption playerOption) {

        }

        @Override
        public void onTimelineChanged(VdoTimeLine timeline, int reason) {
        }

        @Override
        public void onBufferUpdate(long bufferTime) {
        }

        @Override
        public void onSeekTo(long pos) {
            Log.i(TAG, "onSeekTo: " + pos);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

            // Focus is wanted only when playback should run and the state is not idle, ended or
            // buffering; buffering with playWhenReady true requests nothing and keeps whatever
            // focus is held.
            boolean requestAudioFocus =
                    playbackState != VdoPlayer.STATE_IDLE &&
                            playbackState != VdoPlayer.STATE_ENDED &&
                            playbackState != VdoPlayer.STATE_BUFFERING &&
                            playWhenReady;
            // After a failure the state is ignored entirely, including the playWhenReady mirror.
            if (playerFailed)
                return;

            if (requestAudioFocus) {
                // A missing helper and a refused request are both only logged; playback is not
                // stopped.
                if (audioFocusHelper == null || !audioFocusHelper.requestFocus()) {
                    Log.i(TAG, "Audio focus not granted");
                }
            } else if (playbackState == VdoPlayer.STATE_ENDED) {
                if (audioFocusHelper != null) {
                    audioFocusHelper.abandonFocus();
                }
            }
            VdoPlayerUIFragment.this.playWhenReady = playWhenReady;
        }

        @Override
        public void onProgress(long progress) {

        }

        @Override
        public void onPlaybackSpeedChanged(float speed) {
            Log.i(TAG, "onPlaybackSpeedChanged " + speed);
        }

        @Override
        public void onLoading(VdoInitParams media) {
            Log.i(TAG, "onLoading");
        }

        @Override
        public void onLoadError(VdoInitParams media, ErrorDescription error) {
            Log.e(TAG, "onLoadError code: " + error.errorCode + ": " + error.errorMsg);
        }

        @Override
        public void onLoaded(VdoInitParams media) {
            // The params and tokens are stored first because updateOfflineState, the session
            // lookup and the Cast hand-off below read them.
            initParams = media;

            otp = media.token;
            playbackInfo = media.playbackInfo;
            customPlayerId = media.customPlayerId;

            updateOfflineState(media);
            Log.i(TAG, "onLoaded");
            // When isMediaUrlOnly is true the session logger, Cast join, usage report and
            // double-tap setup are all skipped.
            if (VdoUtils.isMediaUrlOnly(media)) {
                return;
            }

            String mediaId = null;
            // A non-empty mediaId wins; otherwise the id is decoded from playbackInfo, and a
            // decode failure leaves it null so no session is fetched.
            if (media.mediaId != null && !media.mediaId.isEmpty())
                mediaId = media.mediaId;
            else {
                try {
                    mediaId = VdoUtils.decodeVideoId(playbackInfo);
                } catch (UnsupportedEncodingException | JSONException ignored) {
                }
            }
            if (mediaId != null) {
                offlineEventLogger =
                        PlaybackSessionManager.getInstance().getSession(mediaId, media.offlinePlayback);
            }
            // With a Cast session already running, local playback is paused and the media is
            // joined on the Cast player, which becomes currentPlayer.
            if (castContextRef != null && castContextRef.get() != null &&
                    castContextRef.get().getSessionManager().getCurrentCastSession() != null) {
                player.setPlayWhenReady(false);
                if (castPlayer != null) {
                    castView.update(true, playbackInfo, castPlayer.getTitle());
                    currentPlayer = castPlayer;
                    castPlayer.joinSession(media);
                }
            }

            // Only the built-in controls report usingPlayerUI, and only once offlineEventLogger
            // exists.
            if (showControls) {
                reportEvent("usingPlayerUI");
            }

            // Disable double tap, if the double-tap skip option is false
            Boolean isAutoPlay = getAutoplayFlag();
            // Only an explicit false disables double tap; an unset (null) option keeps it.
            if (Boolean.FALSE.equals(isAutoPlay) && gestureListener != null) {
                gestureListener.disableDoubleTap();
            }
        }

        @Override
        public void onError(VdoInitParams media, ErrorDescription error) {
            Log.e(TAG, "onError code " + error.errorCode + ": " + error.errorMsg);
        }

        @Override
        public void onMediaEnded(VdoInitParams media) {
            Log.i(TAG, "onMediaEnded");
        }

    };

    /**
     * Can run from onInflate before onCreate, so it creates usageTracker itself when needed.
     */
    private void showControls(boolean show) {
        if (usageTracker == null) {
            usageTracker = ThreadChecker.getInstance(requireContext());
        }
        usageTracker.recordCaller();
        showControls = show;
    }

    // check if device is android tv
    private boolean isTvMode() {
        UiModeManager uiModeManager = (UiModeManager) requireContext().getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * savingOffline lets the next matching onQueued show its toast; the dialog gets both listener
     * versions, either of which may be null.
     */
    private void showOfflineSheet(String otp, String playbackInfo, String customPlayerId) {
        savingOffline = true;
        OptionSelectorDialog fragment = new OptionSelectorDialog(otp, playbackInfo, customPlayerId,
                downloadCallback, offlineListenerV2, offlineListener);
        fragment.show(getChildFragmentManager(), OptionSelectorDialog.class.getName());
    }

    /**
     * Runs two lookups for the current media, one over saved items and one over active downloads.
     * A match, or media lacking playbackInfo or token, shows the saved state; otherwise the save
     * button appears. Does nothing while detached from a context.
     */
    private void updateOfflineState(@NonNull VdoInitParams vdoInitParam) {
        if (getContext() != null) {
            VdoDownloadManager offlineManager = VdoDownloadManager.getInstance(requireContext());
            String mediaId = null;
            try {
                // Same id resolution as onQueued; a decode failure leaves mediaId null and skips
                // both lookups.
                mediaId = playbackInfo != null ?
                        VdoUtils.decodeVideoId(playbackInfo) : vdoInitParam.mediaId;
            } catch (UnsupportedEncodingException | IllegalArgumentException | JSONException e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
            if (mediaId != null) {
                VdoDownloadManager.Query query = new VdoDownloadManager.Query();
                try {
                    // A failure to build the filter is logged and ends the update without touching
                    // the button.
                    query.setFilterByMediaId(new String[]{mediaId});
                } catch (Exception e) {
                    VdoUtils.logError(TAG, e.getMessage());
                    return;
                }
                // check if current media is already saved
                offlineManager.getSavedMediaItems(query, statuses -> {
                    if (!statuses.isEmpty()) {
                        showSavedOfflineButton();
                    } else if (vdoInitParam.playbackInfo == null || vdoInitParam.token == null) {
                        showSavedOfflineButton();
                    } else {
                        showSaveOfflineButton();
                    }
                });
                // check if current media is being downloaded at the moment
                offlineManager.query(query, statuses -> {
                    // Returns whenever the state is already saved, so this lookup only ever moves
                    // an unsaved state to saved or keeps it unsaved.
                    if (savedOffline) {
                        return;
                    }
                    // if downloading or enqueued, show saved button
                    if (!statuses.isEmpty()) {
                        showSavedOfflineButton();
                    } else if (vdoInitParam.playbackInfo == null || vdoInitParam.token == null) {
                        showSavedOfflineButton();
                    } else {
                        showSaveOfflineButton();
                    }
                });
            }
        }
    }

    /**
     * hasPersistentToken picks enqueueV2 over saveOffline; argument or state errors from either
     * call are logged and shown as a toast rather than thrown.
     */
    private void startDownload(DownloadOptions options, int[] selectedIds,
                               boolean hasPersistentToken) {
        DownloadSelections selections = new DownloadSelections(options, selectedIds);
        DownloadRequest request = new DownloadRequest.Builder(selections).build();
        VdoDownloadManager downloadManager = VdoDownloadManager.getInstance(requireContext());
        try {
            if (hasPersistentToken) {
                downloadManager.enqueueV2(request);
            } else {
                downloadManager.saveOffline(request);
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            String message = "enqueue failed: " + e.getMessage();
            Log.e(TAG, message);
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes every sheet and dialog this fragment may have opened: options, saved videos, offline
     * options, the control view's own dialogs and activeDialog. Called when entering PiP.
     */
    private void dismissSheets() {
        Fragment fragmentOptions = getChildFragmentManager()
                .findFragmentByTag(OptionsSheetFragment.class.getName());
        if (fragmentOptions != null) {
            OptionsSheetFragment sheet = (OptionsSheetFragment) fragmentOptions;
            sheet.dismiss();
        }
        Fragment fragmentSavedVideos = getChildFragmentManager()
                .findFragmentByTag(SavedVideosSheet.class.getName());
        if (fragmentSavedVideos != null) {
            SavedVideosSheet sheet = (SavedVideosSheet) fragmentSavedVideos;
            sheet.dismiss();
        }
        Fragment fragmentOfflineOptions = getChildFragmentManager()
                .findFragmentByTag(OptionSelectorDialog.class.getName());
        if (fragmentOfflineOptions != null) {
            OptionSelectorDialog optionSelectorDialog = (OptionSelectorDialog) fragmentOfflineOptions;
            optionSelectorDialog.dismiss();
        }
        if (controlView != null) {
            controlView.closeAllDialogs();
        }
        if(activeDialog!=null){
            activeDialog.dismiss();
            activeDialog = null;
        }

    }

    /**
     * Also used as the retry action after de-initialization; does nothing until the inner fragment
     * has been found.
     */
    final void initPlayer() {
        if (playerFragment != null) {
            playerFragment.initialize(playerInitListener);
        }
    }

    /**
     * Assumes controlView is set, as it is after onViewCreated with controls shown.
     */
    private void setControlsVisible(boolean visible) {
        Log.v(TAG, (visible ? "show" : "hide") + " controls");
        if (visible) {
            controlView.show();
        } else {
            controlView.hide();
        }
    }

    /**
     * Metrics are dropped until onLoaded has obtained a session for the media.
     */
    private void reportEvent(@NonNull String eventName) {
        if (offlineEventLogger != null) {
            offlineEventLogger.addMetric(eventName, "");
        }
    }

    /**
     * Marks the media unsaved, restores the save icon and click handler, and lets the cast button
     * show.
     */
    private void showSaveOfflineButton() {
        if (controlView == null) {
            return;
        }
        savedOffline = false;
        ImageButton offlineButton =
                controlView.findViewById(R.id.vdo_save_offline);
        offlineButton.setImageResource(R.drawable.vdo_ic_outline_save_offline_24);
        offlineButton.setOnClickListener(saveOfflineClick);
        controlView.setSavedOffline(false);
        controlView.setCastVisibility(true);
    }

    /**
     * Marks the media saved, swaps in the done icon, removes the click handler so no new save
     * starts, and hides the cast button.
     */
    private void showSavedOfflineButton() {
        if (controlView == null) {
            return;
        }
        savedOffline = true;
        ImageButton offlineButton =
                controlView.findViewById(R.id.vdo_save_offline);
        offlineButton.setImageResource(R.drawable.vdo_ic_outline_cloud_done_24);
        offlineButton.setOnClickListener(null);
        controlView.setSavedOffline(true);
        controlView.setCastVisibility(false);
    }

   /**
    * Returns the enableDoubleTapSkip option, or null when the player or any link of the options
    * chain is missing; onLoaded treats null as leaving double tap on.
    */
   private Boolean getAutoplayFlag(){
        if(player!=null && player.getPlayerOptions()!=null && player.getPlayerOptions().getPlayerConfig()!=null
                && player.getPlayerOptions().getPlayerConfig().getOptions() != null) {
            return player.getPlayerOptions().getPlayerConfig().getOptions().getEnableDoubleTapSkip();
        }
        return null;
    }

    /**
     * Check orientation after update from PIP or other modes.
     */
    private void scheduleOrientationCheck() {
        // Posted 200 ms later on the calling thread's looper. Landscape always marks fullscreen;
        // otherwise it acts only right after PiP, moving the controls according to the fullscreen
        // flag.
        new Handler().postDelayed(() -> {
            if (getActivity() != null) {
                if (getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE) {
                    // Landscape does not clear restoreFromPip, so a later check in portrait can
                    // still restore the layout.
                    controlView.setFullscreenState(true);
                } else if (restoreFromPip) {
                    restoreFromPip = false;
                    if (fullscreen) {
                        controlView.setFullscreenState(true);
                        moveControlsToActivity();
                    } else {
                        controlView.setFullscreenState(false);
                        moveControlsBack();
                    }
                }
            }
        }, 200);
    }

    /**
     * @return true if app has PiP permission granted, and this feature is implemented for the
     * device's Android version
     */
    private boolean isPipAllowedByAppOps() {
        AppOpsManager appOpsManager =
                (AppOpsManager) requireContext().getSystemService(Context.APP_OPS_SERVICE);
        // The op is checked only from API O; Q and later use unsafeCheckOpNoThrow, which replaced
        // checkOpNoThrow there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return appOpsManager.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                        Process.myUid(), requireActivity().getPackageName())
                        == AppOpsManager.MODE_ALLOWED;
            } else {
                return appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                        Process.myUid(), requireActivity().getPackageName())
                        == AppOpsManager.MODE_ALLOWED;
            }
        }
        return false;
    }

    /**
     * @return true if current context has PiP feature
     */
    private boolean hasPipFeature() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return requireActivity().getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_PICTURE_IN_PICTURE);
        }
        return false;
    }

    /**
     * @return true if pip mode can be entered by user
     */
    private boolean canEnterPip() {
        // Requires a non-TV device, the system feature, the app-op allowed and API O or higher,
        // since pipRequester builds PictureInPictureParams, which exists from O.
        return !isTvMode() && hasPipFeature() && isPipAllowedByAppOps()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * On enter it locks orientation from the aspect ratio, fills the screen and moves playerRoot
     * into the activity overlay; on exit it restores savedOrientation, sizes the player by
     * orientation and moves it back. Both then apply system UI and notify fullscreenListener.
     */
    private void setFullscreen(boolean enter) {
        Log.v(TAG, (enter ? "enter" : "exit") + " fullscreen");
        if (playerFragment == null)
            return;
        String action;
        if (enter) {
            action = "fullScreenEnter";
        } else {
            action = "fullScreenExit";
        }
        // A repeat of the last action returns before any layout change, so two enter requests in a
        // row do nothing the second time.
        if (!action.equals(lastFullscreenAction)) {
            reportEvent(action);
            lastFullscreenAction = action;
        } else {
            return;
        }
        if (overlayContainer == null)
            createOverlay();
        if (enter) {
            // Skipped when isCalledFrom reports onConfigurationChanged, leaving the requested
            // orientation as it is.
            if (!PlayerUtils.INSTANCE.isCalledFrom("onConfigurationChanged")) {
                // A ratio below 1 other than 0 locks sensor portrait, e.g. 0.5625; a ratio of 0 or
                // 1.78 locks sensor landscape.
                if (player != null &&
                        player.getPlayerOptions().getAspectRatio() < 1.0 &&
                        player.getPlayerOptions().getAspectRatio() != 0.0) {
                    requireActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    requireActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }
            playerFragment.requireView()
                    .setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            fullscreen = true;
            moveControlsToActivity();

        } else {
            // After restoring savedOrientation, landscape fills the screen, portrait wraps the
            // height, and any other orientation gets the original params.
            requireActivity().setRequestedOrientation(savedOrientation);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                playerFragment.requireView().setLayoutParams(defaultLayoutParams);
            }
            fullscreen = false;
            moveControlsBack();
        }
        // The inner fragment's view is dereferenced here without a check, which relies on it
        // having a view.
        if (controlView != null) {
            controlView.setFitsSystemWindows(false);
            playerFragment.getView().setFitsSystemWindows(false);
        }
        applySystemUi();

        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenAction(fullscreen);
        }
    }

    /**
     * Fullscreen hides the status and navigation bars with sticky immersive flags and hides the
     * action bar; otherwise it restores the flags from onCreate and shows the action bar only if
     * it was showing then. Does nothing while detached.
     */
    private void applySystemUi() {
        if (getActivity() != null) {
            if (fullscreen) {
                requireActivity().getWindow().getDecorView()
                        .setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                if (requireActivity() instanceof AppCompatActivity) {
                    if (((AppCompatActivity) requireActivity()).getSupportActionBar() != null) {
                        Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar()).hide();
                    }
                }
            } else {
                requireActivity().getWindow().getDecorView()
                        .setSystemUiVisibility(savedSystemUiVisibility);
                if (requireActivity() instanceof AppCompatActivity) {
                    ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
                    if (actionBar != null && actionBarWasShowing) {
                        Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar()).show();
                    }
                }
            }
            if (controlView != null) {
                controlView.setFullscreenState(fullscreen);
            }
        }
    }

    /**
     * Switches the {@link VdoPlayer} currently in use by the fragment. Used both for local playback
     * and Chromecast.
     * @param newPlayer the new player
     * @param restored true if the player was restored
     */
    void switchPlayer(@Nullable VdoPlayer newPlayer, boolean restored) {
        // Returns when the player is unchanged or no media has been loaded, because the resume
        // data lives in initParams.
        if (currentPlayer == newPlayer || initParams == null) {
            return;
        }
        // update initialized params
        if (currentPlayer != null) {
            playWhenReady = currentPlayer.getPlayWhenReady();
            long currentPosition = currentPlayer.getCurrentTime();
            // A position of 0 is replaced by the stored auto-resume time for the media; any
            // failure to read or parse it keeps 0.
            if (currentPosition == 0L) {
                try {
                    String resumeTime = (String) DbAdapter.getInstance(getContext()).getAutoResume(initParams.mediaId).first;
                    currentPosition = Integer.parseInt(resumeTime);
                } catch (Exception ignored) {
                    currentPosition = 0L;
                }
            }
            // For example, leaving Cast at 65000 ms while playing rebuilds the params with resume
            // time 65000 and autoplay true.
            initParams = initParams.getBuilder()
                    .setResumeTime((int) currentPosition)
                    .setAutoplay(playWhenReady)
                    .build();
        }

        if (newPlayer == null) {
            // player removed (Cast ended and no local player)
            if (currentPlayer != null) {
                currentPlayer.stop();
            }
        } else if (newPlayer == castPlayer) {
            // switched to Cast, turn off localPlayer to pause local playback
            if (player != null) {
                player.setPlayWhenReady(false);
            }
        } else {
            // turned off Cast, turn on localPlayer
            if (castPlayer != null) {
                castPlayer.stop();
            }
        }

        // Set before resuming so later callbacks see the new player as active.
        currentPlayer = newPlayer;

        resumePlayer(newPlayer, restored);
    }

    /**
     * A Cast player that is already playing is joined whatever newPlayer is. Switching to Cast
     * joins, else loads afresh; switching back to local seeks and applies autoplay from initParams
     * unless restored, where PlayerInitListener has already loaded initParams.
     */
    private void resumePlayer(@Nullable VdoPlayer newPlayer, boolean restored) {
        if (castPlayer != null && castPlayer.isVideoPlaying() && initParams != null) {
            castPlayer.joinSession(initParams);
        } else // if not cast
            if (newPlayer != null && initParams != null) {
                if (newPlayer == castPlayer) {
                    // turned on cast for this media
                    boolean joined = castPlayer.joinSession(initParams);
                    if (!joined) {
                        // could not join, load media afresh
                        castPlayer.load(initParams);
                    }
                } else if (!restored) {
                    // turned off cast for this media
                    newPlayer.seekTo(initParams.resumeTimeMs);
                    newPlayer.setPlayWhenReady(initParams.autoplay);
                }
            }
    }

    /**
     * Requires overlayContainer to exist, which setFullscreen and the PiP handler ensure. Detaches
     * the overlay from any old parent, adds it to the activity content, then moves playerRoot into
     * it so the player covers the whole activity.
     */
    private void moveControlsToActivity() {
        if (getActivity() == null)
            return;
        ViewGroup androidContent = (ViewGroup) getActivity().findViewById(android.R.id.content);
        if (overlayContainer.getParent() != null) {
            ((ViewGroup) overlayContainer.getParent()).removeView(overlayContainer);
        }
        androidContent.addView(overlayContainer);
        overlayContainer.removeAllViews();

        videoContainer.removeView(playerRoot);

        overlayContainer.addView(playerRoot);
        overlayContainer.setVisibility(View.VISIBLE);
    }

    private void moveControlsBack() {
        // Works only while playerRoot sits in the overlay; it is found there by rlView, returned
        // to videoContainer, and the overlay is hidden and detached.
        if (getActivity() == null || overlayContainer == null || overlayContainer.findViewById(R.id.rlView) == null)
            return;
        playerRoot = (RelativeLayout) overlayContainer.findViewById(R.id.rlView);

        overlayContainer.removeView(playerRoot);

        videoContainer.addView(playerRoot);
        overlayContainer.setVisibility(View.GONE);
        ((ViewGroup) requireActivity().findViewById(android.R.id.content)).removeView(overlayContainer);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Captures the decor flags and action bar visibility before any fullscreen change, so
        // applySystemUi can restore them.
        super.onCreate(savedInstanceState);

        if (usageTracker == null) {
            usageTracker = ThreadChecker.getInstance(requireContext());
        }

        Bundle arguments = getArguments();
        // Arguments override showControls only when the key is present; otherwise the value from
        // onInflate or the default true stays.
        if (arguments != null && arguments.containsKey("showControls")) {
            showControls(arguments.getBoolean("showControls", true));
        }

        savedSystemUiVisibility = requireActivity().getWindow().getDecorView().getSystemUiVisibility();
        ActionBar actionBar = null;
        if (requireActivity() instanceof AppCompatActivity) {
            actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        }
        if (actionBar != null) {
            actionBarWasShowing = actionBar.isShowing();
        }
    }

    @Override
    public void onInflate(@NonNull Context context, @NonNull AttributeSet attrs,
                          @Nullable Bundle savedInstanceState) {
        // For a fragment declared in a layout this runs before onCreate, which is why showControls
        // creates usageTracker itself.
        super.onInflate(context, attrs, savedInstanceState);

        TypedArray attributes = requireActivity().obtainStyledAttributes(attrs,
                R.styleable.VdoPlayerUIFragment);
        handleBackPress = attributes.getBoolean(R.styleable.VdoPlayerUIFragment_handleBackPress, true);
        if (attributes.hasValue(R.styleable.VdoPlayerUIFragment_showControls)) {
            showControls(attributes.getBoolean(R.styleable.VdoPlayerUIFragment_showControls, true));
        }
        attributes.recycle();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        // With controls, a network observer tied to the view lifecycle shows the cast button only
        // while a network is available.
        if (showControls) {
            NetworkLiveData networkLiveData =
                    new NetworkLiveData(new WeakReference<>(requireContext().getApplicationContext()));
            networkLiveData.observe(getViewLifecycleOwner(), hasNetwork -> {
                if (controlView != null) {
                    controlView.setCastVisibility(hasNetwork);
                }
            });
        }
        return inflater.inflate(R.layout.vdo_sample_player, container, false);
    }

    private FullScreenActionListener fullscreenListener;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.v(TAG, "onCreate called");
        savedOrientation = requireActivity().getRequestedOrientation();

        Fragment fr = getChildFragmentManager().findFragmentById(R.id.online_vdo_player_fragment);

        // The cast runs even when fr is null, leaving playerFragment null and defaultLayoutParams
        // unset.
        playerFragment = (VdoPlayerSupportFragment) fr;
        if (fr != null)
            defaultLayoutParams = playerFragment.getView().getLayoutParams();
        playerRoot = view.findViewById(R.id.rlView);
        videoContainer = view.findViewById(R.id.rlVideo);
        if (showControls) {
            // Restores the media tokens and params saved by onSaveInstanceState, so
            // PlayerInitListener can reload them after a restore.
            if (savedInstanceState != null) {
                otp = savedInstanceState.getString("otp");
                playbackInfo = savedInstanceState.getString("playbackInfo");
                customPlayerId = savedInstanceState.getString("customPlayerId");
                initParams = savedInstanceState.getParcelable("vdoInitParams");
            }

            // CastContext is fetched only when isPlaybackSupported is true; otherwise
            // castContextRef stays null and every Cast path is skipped.
            if (PlayerUtils.INSTANCE.isPlaybackSupported(requireContext())) {
                // save a weak reference to cast context
                castContextRef = new WeakReference<>(CastContext.getSharedInstance());
            }

            // Tied to the view lifecycle; onDestroyView also removes it explicitly.
            requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);

            // The screen stays on for as long as the activity window keeps this flag.
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            requireActivity().getWindow().getDecorView()
                    .setOnSystemUiVisibilityChangeListener(systemUiListener);

            // Audio focus changes pause or resume the local player through audioFocusListener.
            audioFocusHelper = new AudioFocusHelper(requireContext(), audioFocusListener);

            fastForwardLayout = view.findViewById(R.id.rlfastForward);
            fastForwardLayout.setVisibility(View.GONE);

            forward = view.findViewById(R.id.tvRight);
            forward.setVisibility(View.GONE);

            rewind = view.findViewById(R.id.tvLeft);
            rewind.setVisibility(View.GONE);

            controlView = view.findViewById(R.id.vdo_player_control_view);

            controlView.findViewById(R.id.vdo_save_offline).setOnClickListener(saveOfflineClick);

            castView = view.findViewById(R.id.player_cast_view);
            castView.setCastVideoPlayerListener(castConnectListener);

            // An already connected Cast session shows the cast view in place of the controls.
            if (castContextRef != null && castContextRef.get() != null) {
                CastContext castContext = castContextRef.get();
                castView.setCastContext(castContext);
                if (castContext.getSessionManager().getCurrentCastSession() != null
                        && castContext.getSessionManager().getCurrentCastSession().isConnected()) {
                    castView.setVisibility(View.VISIBLE);
                    controlView.setVisibility(View.GONE);
                } else {
                    castView.setVisibility(View.GONE);
                    controlView.setVisibility(View.VISIBLE);
                }
            } else {
                castView.setVisibility(View.GONE);
                controlView.setVisibility(View.VISIBLE);
            }

            // The controller starts hidden.
            setControlsVisible(false);

            orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                wasLandscape = true;
            // Display cutout mode exists from API P; any failure reading it is logged and leaves
            // the control view as it is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    controlView.setDisplayCutoutMode(requireActivity().getWindow()
                            .getAttributes().layoutInDisplayCutoutMode);
                } catch (Exception e) {
                    VdoUtils.logError(TAG, Log.getStackTraceString(e));
                }
            }
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        // Reapplies the button from savedOffline, which is kept only in memory, so a new instance
        // shows the saved state until updateOfflineState runs.
        super.onViewStateRestored(savedInstanceState);
        if (showControls) {
            if (savedOffline) {
                showSavedOfflineButton();
            } else {
                showSaveOfflineButton();
            }
        }
    }

    @Override
    public void onStart() {
        // Download events and PiP changes are listened to only between onStart and onStop.
        usageTracker.recordCaller();
        Log.d(TAG, "onStart called");
        super.onStart();
        if (showControls) {
            VdoDownloadManager.getInstance(requireContext()).addEventListener(downloadEventListener);
            if (getActivity() != null) {
                getActivity().addOnPictureInPictureModeChangedListener(pipListener);
            }
        }
    }

    @Override
    public void onStop() {
        usageTracker.recordCaller();
        Log.d(TAG, "onStop called");
        if (showControls) {
            VdoDownloadManager.getInstance(requireContext()).removeEventListener(downloadEventListener);
            // Above API 23 the scrub player and Cast resources are released here; at 23 and below
            // onPause does it instead.
            if (Util.SDK_INT > 23) {
                controlView.releaseScrubPlayer();
                if (castPlayer != null) {
                    castPlayer.setSessionAvailabilityListenerWeakRef(null);
                    castPlayer.release();
                }
                castPlayer = null;
                if (castContextRef != null && castContextRef.get() != null) {
                    CastContext castContext = castContextRef.get();
                    castContext.removeCastStateListener(castStateListener);
                }
            }

            if (getActivity() != null) {
                getActivity().removeOnPictureInPictureModeChangedListener(pipListener);
            }
            if (player != null) {
                if (playbackEventListener != null) {
                    player.removePlaybackEventListener(playbackEventListener);
                }
                if (playbackListener != null) {
                    player.removePlaybackEventListener(playbackListener);
                }
            }
            // Focus is given up whenever the fragment stops.
            if (audioFocusHelper != null) {
                audioFocusHelper.abandonFocus();
            }
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Log.v(TAG, "onSaveInstanceState called");
        super.onSaveInstanceState(outState);
        // Saves the media only when both otp and playbackInfo exist, so media lacking either is
        // not restored on recreation.
        if (showControls && otp != null && playbackInfo != null) {
            outState.putString("otp", otp);
            outState.putString("playbackInfo", playbackInfo);
            outState.putString("customPlayerId", customPlayerId);
            outState.putParcelable("vdoInitParams", initParams);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        usageTracker.recordCaller();
        if (playerFragment== null) return;
        // wasLandscape is set when a tall video, with a ratio below 1, is shown in landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && player != null && player.getPlayerOptions() != null
                && player.getPlayerOptions().getAspectRatio() < 1.0)
            wasLandscape = true;
        orientation = newConfig.orientation;
        if (showControls) {
            Log.i(TAG, "new orientation " + (orientation == Configuration.ORIENTATION_PORTRAIT ? "PORTRAIT"
                    : orientation == Configuration.ORIENTATION_LANDSCAPE ? "LANDSCAPE" : "UNKNOWN"));
            super.onConfigurationChanged(newConfig);
            // Landscape always fills the screen. In portrait the player fills when fullscreen,
            // wraps when it was never landscape, and otherwise sizes by the current orientation.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                controlView.setFitsSystemWindows(false);
            } else {
                // For example, not fullscreen with wasLandscape false gives full width and wrapped
                // height.
                if (!wasLandscape || fullscreen) {
                    playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            fullscreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
                } else {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    } else {
                        playerFragment.requireView().setLayoutParams(defaultLayoutParams);
                    }
                }
                controlView.setFitsSystemWindows(false);
                controlView.setPadding(0, 0, 0, 0);
            }

            applySystemUi();
        } else {
            // Without built-in controls only the player size follows the orientation.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Exits fullscreen when controls are shown and the orientation is landscape.
     */
    @Deprecated
    public void onBackPressed() {
        usageTracker.recordCaller();
        // Uses the orientation recorded at the last configuration change, not a fresh read.
        if (showControls && orientation== Configuration.ORIENTATION_LANDSCAPE) {
            setFullscreen(false);
            controlView.setFullscreenState(false);
        }
    }

    /**
     * Initializes this player. Subsequently to initialization, the {@code VdoPlayerUIFragment}
     * will contain a {@link VdoPlayer} that is associated with it.
     *
     * @param listener An {@link InitializationListener} for obtaining this fragment's
     *                 {@linkplain VdoPlayer} instance
     */
    @Override
    public void initialize(@NonNull InitializationListener listener) {
        usageTracker.recordCaller();
        // Stored before initializing so PlayerInitListener can forward the result to it.
        initializationListener = listener;
        initPlayer();
    }

    @Override
    public void addInitializationListener(@NonNull InitializationListener listener) {
        usageTracker.recordCaller();
        if (playerFragment != null) {
            playerFragment.addInitializationListener(listener);
        }
    }

    @Override
    public void removeInitializationListener(@NonNull InitializationListener listener) {
        usageTracker.recordCaller();
        if (playerFragment != null) {
            playerFragment.removeInitializationListener(listener);
        }
    }

    @NonNull
    @Override
    public VdoPlayer getPlayer() throws PlayerHostNotReadyException {
        usageTracker.recordCaller();
        if (player == null) {
            throw new PlayerHostNotReadyException();
        }
        return player;
    }

    public void setAspectRatio(float aspectRatio) {
        usageTracker.recordCaller();
        if (playerFragment!= null) {
            playerFragment.setAspectRatio(aspectRatio);
        }
    }

    @Deprecated
    public int getVideoStretchMode() {
        usageTracker.recordCaller();
        if (playerFragment != null) {
            return playerFragment.getVideoStretchMode();
        }
        // Returns 0 before the inner fragment exists, whereas getResizeMode throws in that case.
        return 0;
    }

    @Deprecated
    public void setVideoStretchMode(int videoStretchMode) {
        usageTracker.recordCaller();
        if (playerFragment != null) {
            playerFragment.setVideoStretchMode(videoStretchMode);
        }
    }

    public int getResizeMode() {
        usageTracker.recordCaller();
        if (playerFragment != null) {
            return playerFragment.getResizeMode();
        }
        throw new IllegalStateException("Player is not initialized yet");
    }

    public void setResizeMode(int resizeMode) {
        usageTracker.recordCaller();
        if (playerFragment != null) {
            playerFragment.setResizeMode(resizeMode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (playerFragment!= null) {
            playerFragment.onResume();
        }
        if (showControls) {
            // A new cast player is created on every resume, and any previous one still held is
            // released first.
            if (PlayerUtils.INSTANCE.isPlaybackSupported(requireContext()) && castContextRef != null && castContextRef.get() != null) {
                CastContext castContext = castContextRef.get();
                if (castPlayer != null) {
                    castPlayer.setSessionAvailabilityListenerWeakRef(null);
                    castPlayer.release();
                }
                castPlayer = new CastVdoPlayer(castContext);
                castPlayer.setSessionAvailabilityListenerWeakRef(castAvailabilityListener);
                // With a Cast session present, switches to Cast when its session is available,
                // else to the local player; with no session but loaded media, it tries
                // joinSession.
                if (castContext.getSessionManager().getCurrentCastSession() != null) {
                    // switchPlayer returns without change while initParams is still null.
                    switchPlayer(castPlayer.isCastSessionAvailable() ? castPlayer : player, false);
                } else if (initParams != null) {
                    castPlayer.joinSession(initParams);
                }
                castContext.addCastStateListener(castStateListener);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (showControls) {
            // At API 23 and below release happens here instead of in onStop, so it mirrors the
            // cast player created in onResume.
            if (Util.SDK_INT <= 23) {
                controlView.releaseScrubPlayer();
                if (castPlayer != null) {
                    castPlayer.setSessionAvailabilityListenerWeakRef(null);
                    castPlayer.release();
                }
                castPlayer = null;
                if (castContextRef != null && castContextRef.get() != null) {
                    CastContext castContext = castContextRef.get();
                    castContext.removeCastStateListener(castStateListener);
                }
            }
        }
    }

    public void addOnSavedOfflineListener(OnSaveOfflineListener offlineListener) {
        usageTracker.recordCaller();
        this.offlineListener = offlineListener;
    }

    /**
     * Adds a {@link OnSaveOfflineListenerV2}
     * @param offlineListener the listener to be added
     */
    public void addOnSavedOfflineListenerV2(OnSaveOfflineListenerV2 offlineListener) {
        usageTracker.recordCaller();
        offlineListenerV2 = offlineListener;
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        // The event is reported whether or not controls are shown.
        reportEvent(isInPictureInPictureMode ? "pipEnter" : "pipExit");
        if (showControls) {
            if (overlayContainer == null)
                createOverlay();
            // On entry the controls move into the activity overlay and restoreFromPip is set; on
            // exit the delayed orientation check moves them back.
            if (isInPictureInPictureMode) {
                // A visible overlay in landscape means fullscreen already placed the controls
                // there, so restoreFromPip is left unset.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE && overlayContainer.getVisibility() == View.VISIBLE) {
                    return;
                }
                moveControlsToActivity();
                restoreFromPip = true;
            } else {
                scheduleOrientationCheck();
            }
            // If the fragment is only in the CREATED state when the PiP mode changes, the activity
            // is finished.
            if (VdoPlayerUIFragment.this.getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
                getActivity().finish();
            }

        }
    }

    /**
     * Method to create overlay container for activity based fullscreens
     */
    void createOverlay() {
        // Hidden black full-size vertical container; it is attached to the activity only by
        // moveControlsToActivity.
        overlayContainer = new LinearLayout(getActivity());
        overlayContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        overlayContainer.setGravity(Gravity.CENTER);
        overlayContainer.setBackgroundColor(Color.BLACK);
        overlayContainer.setOrientation(LinearLayout.VERTICAL);
        overlayContainer.setVisibility(View.GONE);
    }

    /**
     * PictureInPictureModeChangedListener
     */
    Consumer pipListener = given -> {
        PictureInPictureModeChangedInfo info = (PictureInPictureModeChangedInfo) given;
        setControlsVisible(info.isInPictureInPictureMode());
        controlView.setPictureInPictureMode(info.isInPictureInPictureMode());
        controlView.hide();
        scheduleOrientationCheck();
        if (info.isInPictureInPictureMode()) {
            dismissSheets(); //remove any existing sheet on PiP
        }
    };

    /**
     * @deprecated No longer has any effect.
     */
    @Deprecated
    public void setPictureInPictureSupport(boolean enable) {
    }

    // pip request listener
    final PlayerControlView.PipRequestListener pipRequester = () -> {
        // Enters PiP only when canEnterPip allows it; any exception is logged rather than thrown.
        try {
            if (canEnterPip()) {
                requireActivity().enterPictureInPictureMode(
                        new PictureInPictureParams.Builder().build());
            }
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
    };

    /**
     * Sets the UI to be in fullscreen mode.
     */
    public void enterFullScreen() {
        // Without built-in controls the host manages fullscreen, so the request is only logged.
        if (!showControls) {
            Log.e(VdoPlayerUIFragment.class.getName(), "Please manage fullscreen mode within your " +
                    "custom implementation.");
            return;
        }
        setFullscreen(true);
    }

    /**
     * Sets the UI to be in normal screen mode.
     */
    public void exitFullScreen() {
        if (!showControls) {
            Log.e(VdoPlayerUIFragment.class.getName(), "Please manage exit fullscreen mode within " +
                    "your custom implementation.");
            return;
        }
        setFullscreen(false);
    }

    // fullscreen request listener
    final FullScreenActionListener fullscreenRequester = enter -> {
        setFullscreen(enter);
        return true;
    };

    /**
     *  Sets call for onBackPressed from host activity.
     */
    public void setBackPressCalled() {
        // Same checks as backCallback, but it never passes the press on: on a TV with the
        // controller hidden, or on a phone outside fullscreen, it does nothing.
        if (isTvMode() && controlView.controllerVisible()) {
            controlView.hide();
        } else if (!isTvMode()) {
            if (fullscreen && (overlayContainer == null || overlayContainer.getVisibility() == View.VISIBLE)) {
                setFullscreen(false);
                controlView.setFullscreenState(false);
            }
        }
    }

    public void setFullscreenActionListener(FullScreenActionListener listener) {
        this.fullscreenListener = listener;
    }

    // cast listener
    CastConnectView.CastStateListener2 castConnectListener = new CastConnectView.CastStateListener2() {
        @Override
        public void onPlayRequested() {
            if (castPlayer.isCastSessionAvailable() && initParams != null) {
                castPlayer.load(initParams);
                castView.update(true, initParams.playbackInfo, castPlayer.getTitle());
            }
        }
    };

    //cast availability listener
    private CastSessionAvailabilityListener castAvailabilityListener =
            new CastSessionAvailabilityListener() {
                @Override
                public void onCastSessionAvailable() {
                    if (showControls) {
                            if (castPlayer == null) {
                                return;
                            }
                            // switchPlayer pauses local playback and joins or loads the media on
                            // Cast before the cast view is shown.
                            switchPlayer(castPlayer, false);
                            if(player!=null){
                                // Then moves Cast to the local player's current position.
                                castPlayer.seekTo(player.getCurrentTime());
                            }
                            castView.setVisibility(View.VISIBLE);
                            castView.update(true, playbackInfo, castPlayer.getTitle());
                            controlView.setVisibility(View.GONE);
                    }
                    reportEvent("chromecastStarted");
                }

                @Override
                public void onCastSessionUnavailable() {
                    if (showControls) {
                            // Switches back to the local player, which stops the Cast player and
                            // seeks the local one to the carried resume time.
                            switchPlayer(player, false);
                            castView.update(false, playbackInfo, null);
                            castView.setVisibility(View.GONE);
                            controlView.setVisibility(View.VISIBLE);
                    }
                    reportEvent("chromecastEnded");
                }
            };

    // controller visibility listener
    final PlayerControlView.ControllerVisibilityListener controllerVisibilityListener =
            new PlayerControlView.ControllerVisibilityListener() {
                @Override
                public void onVisibilityChanged(int visibility) {
                    Log.i(TAG, "controller visibility " + visibility);
                    // Reapplies the system UI for the current fullscreen state when the controller
                    // is not visible and isFlutterPresent is an explicit false.
                    if(Boolean.FALSE.equals(PlayerUtils.INSTANCE.isFlutterPresent()) && visibility!=View.VISIBLE) {
                        applySystemUi();
                    }
                }
            };

    // listen for system ui visibility change, show our controls if the system ui is visible.
    private final View.OnSystemUiVisibilityChangeListener systemUiListener = visibility -> {
        Log.v(TAG, "onSystemUiVisibilityChange");
        // A cleared FULLSCREEN flag means the status bar is showing, so the controls are shown to
        // match.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            Log.v(TAG, "system ui visible, making controls visible");
            setControlsVisible(true);
        }
    };

    @Override
    public void onDestroyView() {
        // Removes the back callback and the system UI listener set in onViewCreated.
        super.onDestroyView();
        if (backCallback != null){
            backCallback.remove();
        }
        requireActivity().getWindow().getDecorView()
                .setOnSystemUiVisibilityChangeListener(null);
    }

    @Override
    public void onDestroy() {
        // Detaches the init listener from the inner fragment and drops the control view and the
        // cast availability listener.
        super.onDestroy();
        if (playerFragment != null) {
            playerFragment.removeInitializationListener(playerInitListener);
        }
        controlView = null;
        castAvailabilityListener = null;
    }

    /**
     * Listener to add and get OTP/persistent OTP to download a video
     */
    public interface OnSaveOfflineListener {
        /**
         * Returns an OTP used for downloading a video
         * @param playbackInfo playbackInfo of the media
         * @return otp returned by host app
         */
        @WorkerThread
        String retrievePersistableOtp(String playbackInfo);
    }

    /**
     * Listener to get a token to download a media.
     */
    public interface OnSaveOfflineListenerV2 {
        /**
         * Returns a token used for downloading a media.
         *
         * @param playbackInfo playbackInfo of the media
         * @return token returned from host app
         */
        @WorkerThread
        String retrievePersistableToken(String playbackInfo);
    }

}
