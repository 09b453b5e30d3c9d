/*
 * Hosts one video player per view instance and stacks its layers: a video container holding the
 * secure surface, watermark and shutter, then an album-art layer, then a caption overlay on top.
 * initialize() broadcasts this view's random ID on a local broadcast, so any other instance that
 * hears a different ID deinitializes and packs up. Playback is attached only once both
 * initRequested and surfaceReady are true, whichever comes last, through either an in-process
 * PlayerSession or a MediaController to VdoPlaybackService. The requested playback mode picks the
 * route. Callbacks passed to the PlayerDelegate feed the video size, watermarks and caption style
 * back into the layers. packUp() stops and packs the delegate, and restore() re-registers the
 * receivers and attaches again.
 */
package com.ralronia.aegis.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;
import androidx.media3.ui.CaptionStyleCompat;

import com.google.android.gms.cast.framework.CastContext;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.config.PlayerUtils;
import com.ralronia.aegis.core.image.AlbumArtView;
import com.ralronia.aegis.core.image.OverlayView;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.core.meta.CaptionGlobalStyle;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.playback.AspectRatioFrameLayout;
import com.ralronia.aegis.core.playback.AutoSizeFrameLayout;
import com.ralronia.aegis.core.playback.BaseVdoSettings;
import com.ralronia.aegis.core.playback.CaptionView;
import com.ralronia.aegis.core.playback.PlayerDelegate;
import com.ralronia.aegis.core.playback.PlayerSession;
import com.ralronia.aegis.core.playback.SecureSurfaceLayout;
import com.ralronia.aegis.core.playback.VdoPlayerApi;
import com.ralronia.aegis.core.watermark.WatermarkConfig;
import com.ralronia.aegis.core.watermark.WatermarkView;
import com.ralronia.aegis.core.work.ThreadChecker;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Posters;
import com.ralronia.aegis.player.internal.VdoPlaybackService;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;

public class VdoPlayerView extends AutoSizeFrameLayout implements PlayerHost {

    /**
     * Intent extra naming the view an annotation broadcast is meant for; annotationReceiver drops
     * any broadcast whose value differs from activePlayerViewId.
     */
    public static final String VDO_PLAYER_VIEW_ID = "vdo_player_view_id";
    /**
     * Intent extra carrying Base64 text that decodes to UTF-8 JSON, which
     * VdoUtils.parseTextOverlays turns into watermark configs.
     */
    public static final String VDO_PLAYER_ANNOTATION = "vdo_player_annotation";
    /**
     * Action the annotation receiver is registered for.
     */
    public static final String VDO_PLAYER_ANNOTATION_FILTER = "vdo_player_annotation_filter";

    private final OverlayView shutterView;
    private final WatermarkView watermarkView;
    private final AlbumArtView albumArtLoader;

    private final Handler mainHandler;
    /**
     * Copy-on-write, so the notify loops can iterate while a listener adds or removes itself
     * inside its callback; being a set, adding the same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<PlayerHost.InitializationListener> initializationListeners =
            new CopyOnWriteArraySet<>();
    private final ThreadChecker threadGuard;

    private final AspectRatioFrameLayout videoContainer;
    private final AspectRatioFrameLayout overlayContainer;
    private final SecureSurfaceLayout surfaceContainer;
    private final AspectRatioFrameLayout albumArtView;

    /**
     * Last positive ratio passed to setAspectRatio; zero and negative values never replace it.
     */
    private float aspectRatio2 = 16f/9f;
    /**
     * Only 1 and 2 are accepted by setVideoStretchMode; any other value is logged and ignored.
     */
    private int videoStretchMode = 1;
    /**
     * Zero means no video size is known yet, and applyVideoStretch does nothing until onVideoSize
     * sets it.
     */
    private float videoAspectRatio = 0;
    private float albumArtAspectRatio = 0;
    private int resizeMode;

    /**
     * Set at the end of packUp and cleared by initialize, restore and resume; most callbacks
     * return early while it is true.
     */
    private boolean packedUp = false;
    /**
     * Tracks only the state receiver, since only register/unregisterStateReceiver write it.
     */
    private boolean receiversRegistered = false;
    /**
     * Remembers across a detach whether the receivers were registered, so onAttachedToWindow
     * restores the same state.
     */
    private boolean reregisterOnAttach = false;
    private boolean surfaceReady = false;
    /**
     * Cleared in attachPlayer, so a later surfaceCreated does not attach a second player until
     * initialize, restore or resume sets it again.
     */
    private boolean initRequested = false;

    /**
     * ID of the view that most recently claimed playback, set to this view's own ID in initialize
     * and overwritten by every state broadcast.
     */
    private String activePlayerViewId;
    /**
     * Random per-instance UUID, used as the PlayerSession key and as the claim sent in state
     * broadcasts.
     */
    private final String playerViewId;

    /**
     * Null until attachPlayer runs, which is why getPlayer throws before then.
     */
    private PlayerDelegate vdoPlayer;
    private PlayerOption playerOption;
    private Player player;
    private VdoInitParams initParams;
    private PlayerSession playbackManager;

    private CaptionView captionView;

    /**
     * Set by deinitialize and cleared by showPlayerSurface; while true, surfaceCreated skips
     * reinitialize and video size updates are ignored.
     */
    private boolean released = false;
    private ListenableFuture<MediaController> sessionFuture;
    /**
     * True from the moment the surface layout hands over new init params until notifyInitialized
     * runs; while true, onRenderedFirstFrame leaves the album art in place when the params differ.
     */
    private boolean awaitingInit = false;
    /**
     * Set when the view detaches while holding a player, so onAttachedToWindow knows to re-add
     * playerListener.
     */
    private boolean detachedFromWindow = false;
    /**
     * Main-looper handler for delayed album-art resets; onInitParams empties its queue so resets
     * scheduled for older params never fire.
     */
    private Handler retryHandler = new Handler(Looper.getMainLooper());

    private final SecureSurfaceLayout.ShutterCallback shutterCallback;
    private final SurfaceHolder.Callback surfaceCallback;
    private final VdoPlayerApi.PlayerOptionListener playerOptionCallback;
    private final VdoPlayerApi.PlaybackProgressListener aspectRatioCallback;
    private final VdoPlayerApi.TracksListener watermarkCallback;
    private final AlbumArtView.OnAspectRatioListener albumArtAspectCallback;

    public VdoPlayerView(Context context) {
        this(context, null);
    }

    public VdoPlayerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public VdoPlayerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        shutterCallback = new SecureSurfaceLayout.ShutterCallback() {
            @Override
            public void onShutter() {
                showShutterView();
            }

            @Override
            public void onInitParams(VdoInitParams initParams) {
                // New init params replace the stored ones, and pending resets are dropped, so the
                // next first frame is compared against these params.
                watermarkView.setVisibility(View.VISIBLE);
                VdoPlayerView.this.initParams = initParams;
                retryHandler.removeCallbacksAndMessages(null);
                awaitingInit = true;
            }
        };

        surfaceCallback = new SurfaceHolder.Callback() {

            // The surface may arrive before or after initialize; when init was requested first,
            // this is where the player actually gets attached.
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                VdoUtils.logDebug("VdoPlayerView", "surf ready");
                surfaceReady = true;

                // A view packed up before its surface existed must not start playback.
                if(packedUp) {
                    VdoUtils.logDebug("VdoPlayerView", "surf: exited before complete");
                    return;
                }

                if(initRequested) {
                    // Receivers may have been removed by a detach or deinitialize in the meantime,
                    // so they are registered again before attaching.
                    if (!receiversRegistered) {
                        registerReceivers();
                    }

                    if (!released) {
                        reinitialize(true);
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                VdoUtils.logDebug("VdoPlayerView", "surfChanged: "+format+", "+width+" x "+height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                VdoUtils.logDebug("VdoPlayerView", "surfDestroyed");
                // Clearing the flag blocks reinitialize until the next surfaceCreated.
                surfaceReady = false;
            }
        };

        // The option is kept for showPosterAlbumArt and resetAlbumArt; a null config or options
        // object gives a null style, which resets any custom caption style.
        playerOptionCallback = playerOption -> {
            VdoPlayerView.this.playerOption = playerOption;

            CaptionGlobalStyle style = null;
            if (playerOption.getPlayerConfig() != null) {
                if (playerOption.getPlayerConfig().getOptions() != null) {
                    style = playerOption.getPlayerConfig().getOptions().getCaptionGlobalStyle();
                }
            }

            updateCaptionStyle(style);
        };

        aspectRatioCallback = new VdoPlayerApi.PlaybackProgressListener() {
            @Override
            public void onVideoSize(int width, int height, float pxar) {
                // Zero sizes arrive before the format is known; they and updates after release are
                // skipped so the last good ratio stays.
                if (width <= 0 || height <= 0 || released) {
                    return;
                }
                // A non-positive pixel ratio counts as 1. Example: 1920x1080 with pxar 1 gives
                // 1.778, and 720x576 with pxar 1.4222 gives 720*1.4222/576, also about 1.778.
                float aspectOverride = pxar > 0 ? pxar : 1f;

                videoAspectRatio = width * aspectOverride / height;
                applyVideoStretch(videoStretchMode);
            }
        };

        watermarkCallback = new VdoPlayerApi.TracksListener() {
            @Override
            public void onTracks(WatermarkConfig[] config) {
                // Watermark updates that arrive after packUp or deinitialize are dropped so they
                // do not reappear on a stopped view.
                if(packedUp || released) {
                    VdoUtils.logDebug("VdoPlayerView", "wm: exited before complete");
                    return;
                }
                watermarkView.setWms(config);
            }
        };

        albumArtAspectCallback = new AlbumArtView.OnAspectRatioListener() {

            @Override
            public void onAspectRatioCalculated(float aspectRatio) {
                if(packedUp || released || albumArtView == null) {
                    VdoUtils.logDebug("VdoPlayerView", "wm: exited before complete");
                    return;
                }

                // Stored so applyVideoStretch can reapply the album art's own ratio instead of the
                // video's.
                albumArtAspectRatio = aspectRatio;
                albumArtView.setAspectRatio(aspectRatio);
            }
        };

        playerViewId = UUID.randomUUID().toString();
        mainHandler = new Handler(Looper.getMainLooper());
        threadGuard = ThreadChecker.getInstance(context);

        this.setBackgroundColor(Color.BLACK);
        // Built in code rather than inflated; the surface layout reports surface life-cycle and
        // shutter events back through the two callbacks.
        SecureSurfaceLayout secureSurfaceLayout = new SecureSurfaceLayout(context, null);
        this.surfaceContainer = secureSurfaceLayout;
        secureSurfaceLayout.setSurfCallback(surfaceCallback);
        secureSurfaceLayout.setShutterCallback(shutterCallback);
        secureSurfaceLayout.setId(VdoUtils.ViewIdGenerator.generateId());

        watermarkView = new WatermarkView(context);
        // Invisible until new init params or the first rendered frame arrive.
        watermarkView.setVisibility(INVISIBLE);

        shutterView = new OverlayView(context);

        albumArtLoader = new AlbumArtView(context);
        albumArtLoader.setOnAspectRatioListener(albumArtAspectCallback);
        albumArtView = new AspectRatioFrameLayout(context);
        albumArtView.setVisibility(GONE);

        videoContainer = new AspectRatioFrameLayout(context);
        overlayContainer = new AspectRatioFrameLayout(context);
        // One centered MATCH_PARENT params object is shared by the video, album-art and root
        // children.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity=Gravity.CENTER;

        captionView = new CaptionView(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        // Children added later draw on top, so the shutter covers the watermark, which in turn
        // covers the surface.
        videoContainer.addView(secureSurfaceLayout, params);
        videoContainer.addView(watermarkView, params);
        videoContainer.addView(shutterView, params);

        overlayContainer.addView(captionView, layoutParams);

        albumArtView.addView(albumArtLoader, params);

        // The album-art layer starts with the same resize mode as the video container so both size
        // alike; setResizeMode keeps all three layers in step afterwards.
        resizeMode = videoContainer.getResizeMode();
        albumArtView.setResizeMode(resizeMode);
        // Album art draws above the video and captions above both.
        this.addView(videoContainer, params);
        this.addView(albumArtView, params);
        this.addView(overlayContainer, params);
    }

    private void registerReceivers() {
        registerStateReceiver();
        registerAnnotationReceiver();
    }

    /**
     * Unregistering first keeps a repeated call from adding a second registration of the same
     * receiver.
     */
    private void registerStateReceiver() {
        unregisterStateReceiver();
        // Same action that initialize broadcasts, so every registered view, this one included,
        // hears each claim.
        IntentFilter intentFilter = new IntentFilter("vdo_player_state_filter");
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(stateReceiver, intentFilter);

        receiversRegistered = true;
    }

    private void registerAnnotationReceiver() {
        unregisterAnnotationReceiver();
        IntentFilter annotationFilter = new IntentFilter(VDO_PLAYER_ANNOTATION_FILTER);
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(annotationReceiver, annotationFilter);
    }

    private void unregisterStateReceiver() {
        LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(stateReceiver);
        receiversRegistered = false;
    }

    private void unregisterAnnotationReceiver() {
        LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(annotationReceiver);
    }

    private void unregisterReceivers() {
        unregisterStateReceiver();
        unregisterAnnotationReceiver();
    }

    /**
     * Views A and B: when B initializes it broadcasts its ID, so A sees a different ID and
     * deinitializes, which packs A up and unregisters its receivers. B hears its own ID and shows
     * its surface.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) {
                return;
            }
            activePlayerViewId = intent.getStringExtra("vdo_active_player_view_id");
            if(playerViewId.equals(activePlayerViewId) || packedUp)
                showPlayerSurface();
            else {
                deinitialize();
            }
        }
    };

    private final BroadcastReceiver annotationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) {
                return;
            }
            String annotation = intent.getStringExtra(VDO_PLAYER_ANNOTATION);
            String currentPlayerId = intent.getStringExtra(VDO_PLAYER_VIEW_ID);

            // Only annotations for the view currently holding playback are applied, and none after
            // packUp.
            if(!currentPlayerId.equals(activePlayerViewId) || packedUp) {
                return;
            }

            if(annotation != null) {
                try {
                    // Base64 decode, then UTF-8 text, then JSON parse; on a JSON or encoding
                    // failure the error is logged and the previous watermarks stay.
                    WatermarkConfig[] configs = VdoUtils.parseTextOverlays(
                            new String(Base64.decode(annotation, Base64.NO_WRAP), "UTF-8"));
                    if (watermarkView != null) {
                        watermarkView.setWms(configs);
                    }
                } catch (JSONException | UnsupportedEncodingException e) {
                    VdoUtils.logError("VdoPlayerView", Log.getStackTraceString(e));
                }
            }
        }
    };

    /**
     * Hides the video surface and shows the first poster's URL as album art; with no option yet,
     * nothing changes.
     */
    private void showPosterAlbumArt() {
        if(playerOption == null) {
            return;
        }
        surfaceContainer.setVisibility(INVISIBLE);

        List<?> posters = playerOption.getPosters();
        if (posters != null && !posters.isEmpty()) {
            setAlbumArt(((Posters) posters.get(0)).getUrl(), null);
        }
    }

    /**
     * Undoes deinitialize's release flag and re-adds the listener, since packUp removed it.
     */
    private void showPlayerSurface() {
        surfaceContainer.setVisibility(VISIBLE);
        released = false;
        if(player != null) {
            player.addListener(playerListener);
        }
    }

    /**
     * Decides when to hide the shutter and album art after a frame renders. Audio items keep their
     * art. With no stored params, the item's params are adopted and the reset runs after 150 ms.
     * Matching params reset at once. Different params wait while awaitingInit is set, else reset
     * after 100 ms.
     */
    private Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onRenderedFirstFrame() {
            if (player == null) {
                return;
            }

            watermarkView.setVisibility(VISIBLE);

            MediaItem item = player.getCurrentMediaItem();
            if(item == null) {
                resetAlbumArt();
                return;
            }

            boolean isAudio = item.mediaMetadata != null && item.mediaMetadata.extras != null &&
                    item.mediaMetadata.extras.getBoolean("isAudio");

            if (isAudio) {
                return;
            }
            VdoInitParams newInitParams = PlayerUtils.getInitParamsFromItem(item);
            if(initParams == null) {
                initParams = newInitParams;
                retryHandler.postDelayed(() -> resetAlbumArt(), 150);
                return;
            }

            try {
                if(newInitParams != null && newInitParams.equals(initParams)) {
                    resetAlbumArt();
                    return;
                }

                if (awaitingInit) {
                    return;
                }
                retryHandler.postDelayed(() -> resetAlbumArt(), 100);
                return;
            } catch(NullPointerException ignored) { }

            resetAlbumArt();
        }
    };

    /**
     * Any exception from Color.parseColor, null input included, yields the fallback: "#FF0000"
     * parses, "bogus" returns defaultColor.
     */
    private int parseColorOrDefault(String colorString, int defaultColor) {
        try {
            return Color.parseColor(colorString);
        } catch (Exception e) {
            return defaultColor;
        }
    }

    private void attachPlayer(Player player, boolean wasRestored) {
        initRequested = false;

        // If a Cast session with a remote media client is active, the local player is paused
        // before it is attached here.
        if(PlayerUtils.INSTANCE.isPlaybackSupported(this.getContext())) {
            CastContext castContext = CastContext.getSharedInstance();
            if (castContext != null) {
                boolean isRemoteSession = castContext.getSessionManager().getCurrentCastSession() != null &&
                        castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient() != null;
                if (isRemoteSession) {
                    player.pause();
                }
            }
        }

        this.player = player;
        player.addListener(playerListener);

        // Caption view and the size and track callbacks are passed as weak references; the option
        // callback is passed directly.
        vdoPlayer = new PlayerDelegate(this.getContext(), player,surfaceContainer,
                new WeakReference<>(captionView),
                new WeakReference<>(aspectRatioCallback), new WeakReference<>(watermarkCallback),
                playerOptionCallback);

        // Listeners are told once: at once, with wasRestored false, when the player is not yet
        // ready or buffering, else by the loadMediaItem callback.
        final boolean readyAtAttach = isPlayerReady(player);
        // The callback reads the readiness again when it fires, so wasRestored reflects the
        // player's state after loading, not at attach time.
        vdoPlayer.loadMediaItem(playerViewId, () -> {
            if (readyAtAttach) {
                notifyInitialized(isPlayerReady(player));
            }
        });

        if (!readyAtAttach) {
            mainHandler.post(() -> notifyInitialized(false));
        }
    }

    /**
     * True only for STATE_READY or STATE_BUFFERING; IDLE and ENDED count as not ready.
     */
    private boolean isPlayerReady(Player player) {
        return !(player.getPlaybackState() != Player.STATE_READY && player.getPlaybackState() != Player.STATE_BUFFERING);
    }

    /**
     * Suppressed after packUp so listeners never hear of a view that has already been packed;
     * otherwise clears awaitingInit.
     */
    private void notifyInitialized(boolean wasRestored) {
        if(packedUp) {
            VdoUtils.logDebug("VdoPlayerView", "packed up");
            return;
        }
        awaitingInit = false;
        for(PlayerHost.InitializationListener listener : initializationListeners) {
            listener.onInitializationSuccess(this, vdoPlayer, wasRestored);
        }
    }

    /**
     * Records DEFAULT as the playing mode so packUp later pauses this in-process player, then
     * acquires the session keyed by this view's ID.
     */
    private void initWithPlaybackManager(boolean wasRestored) {
        // set appropriate playback mode
        BaseVdoSettings.setVdoPlayingPlaybackMode(getContext(),
                VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString());

        playbackManager = PlayerSession.acquire(this.getContext(), playerViewId);
        attachPlayer(playbackManager.getPlayer(), wasRestored);
    }

    /**
     * The token points at VdoPlaybackService in this app; with directExecutor the callbacks run on
     * whichever thread completes the future.
     */
    private void connectMediaController(boolean wasRestored) {
        sessionFuture = new MediaController.Builder(getContext(),
                new SessionToken(getContext(), new ComponentName(getContext(), VdoPlaybackService.class))
        ).buildAsync();
        // A controller that cannot connect is reported to the listeners as 6110.
        Futures.addCallback(sessionFuture, new FutureCallback<MediaController>() {
                    // attachPlayer receives the connected controller, which acts as the Player.
                    @Override
                    public void onSuccess(MediaController result) {
                        attachPlayer(result, wasRestored);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        for (PlayerHost.InitializationListener listener : initializationListeners) {
                            listener.onInitializationFailure(VdoPlayerView.this,
                                    new ErrorDescription(6110, ErrorMessages.getErrorMessage(6110), -1));
                        }
                    }
                },
                MoreExecutors.directExecutor()
        );
    }

    private void releaseMediaController() {
        // Does nothing if no controller was ever requested.
        if(sessionFuture != null)
            MediaController.releaseFuture(sessionFuture);
    }

    /**
     * Album art stays visible when the option marks the content audio-only or when no option has
     * arrived yet.
     */
    private void resetAlbumArt() {
        shutterView.hide();
        if (playerOption != null && !playerOption.getAudioOnly()) {
            disableAlbumArt();
        }
    }

    /**
     * Listeners are told before teardown, the poster replaces the video, and packUp then stops
     * playback.
     */
    private void deinitialize() {
        for (PlayerHost.InitializationListener listener : initializationListeners) {
            listener.onDeInitializationSuccess();
        }
        showPosterAlbumArt();
        released = true;
        initParams = null;
        packUp();
    }

    /**
     * Runs only when both init was requested and the surface exists; the requested mode is stored
     * as the playing mode before branching on it.
     */
    private void reinitialize(boolean wasRestored) {
        if (!(initRequested && surfaceReady)) {
            return;
        }

        VdoUtils.logDebug("VdoPlayerView", "rinit");
        String playbackMode = BaseVdoSettings.getVdoRequestedPlaybackMode(getContext());

        BaseVdoSettings.setVdoPlayingPlaybackMode(getContext(), playbackMode);

        if(playbackMode.equals(VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString())) {
            initWithPlaybackManager(wasRestored);
        } else if(checkForegroundServicePermission(getContext())) {
            connectMediaController(wasRestored);
        } else {
            for (PlayerHost.InitializationListener listener : initializationListeners) {
                listener.onInitializationFailure(this,
                        new ErrorDescription(6110, ErrorMessages.getErrorMessage(6110), -1));
            }
        }
    }

    /**
     * Checks only apply when the app targets API 34 or higher. On a device at 34 or above the
     * permission must be granted; on older devices it need only be declared in the manifest. A
     * failed package lookup leaves the result true.
     */
    private boolean checkForegroundServicePermission(Context context) {
        boolean mediaPlaybackPermissionAvl = true;
        String permission = "android.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK";
        String errorMsg = PlayerUtils.INSTANCE.getLocalizedString(
                getContext(), "PLAYBACK_ERROR_DETAIL_MESSAGE",
                R.string.vdo_playback_detail_error_msg);

        PackageManager pm = context.getPackageManager();
        if(context.getApplicationInfo().targetSdkVersion >= 34) {
            if((Build.VERSION.SDK_INT >= 34)
                    && (pm.checkPermission(permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED)) {
                Log.e("VdoPlayerView", errorMsg);
                mediaPlaybackPermissionAvl = false;
            } else {
                try {
                    PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                    if(packageInfo.requestedPermissions == null
                            || !Arrays.asList(packageInfo.requestedPermissions).contains(permission)) {
                        Log.e("VdoPlayerView", errorMsg);
                        mediaPlaybackPermissionAvl = false;
                    }
                } catch (PackageManager.NameNotFoundException e){
                    Log.e("VdoPlayerView", e.getMessage());
                }
            }
        }

        // On failure a centered white error text is added over the player layers.
        if(!mediaPlaybackPermissionAvl) {
            TextView errorView = new TextView(this.getContext());
            errorView.setText(PlayerUtils.INSTANCE.getLocalizedString(
                    getContext(), "PLAYBACK_ERROR_MESSAGE",
                    R.string.vdo_playback_error_message));
            errorView.setGravity(Gravity.CENTER);
            errorView.setTextColor(Color.WHITE);
            this.addView(errorView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }

        return  mediaPlaybackPermissionAvl;
    }

    /**
     * Needs a known video ratio. Maintain mode gives both video layers that ratio and album art
     * its own, when known; stretch mode passes -1 to all three layers.
     */
    private void applyVideoStretch(int mode) {
        if(overlayContainer == null || videoContainer == null ||
                albumArtView == null || videoAspectRatio == 0) {
            return;
        }

        if(mode == VIDEO_STRETCH_MODE_MAINTAIN_ASPECT_RATIO) {
            videoContainer.setAspectRatio(videoAspectRatio);
            overlayContainer.setAspectRatio(videoAspectRatio);

            if(albumArtAspectRatio != 0) {
                albumArtView.setAspectRatio(albumArtAspectRatio);
            }
        } else if(mode == VIDEO_STRETCH_MODE_STRETCH_TO_FIT) {
            videoContainer.setAspectRatio(-1);
            overlayContainer.setAspectRatio(-1);
            albumArtView.setAspectRatio(-1);
        }
    }

    /**
     * Call to hide album art.
     */
    public void disableAlbumArt() { albumArtView.setVisibility(GONE); }

    /**
     * Show an album art image.
     * @param imgUrl URL of the image.
     * @param imgPath URI of the image.
     */
    public void setAlbumArt(@Nullable String imgUrl, @Nullable Uri imgPath) {
        // Shown before the image loads; the view's current width and height are passed as the load
        // size, so both are 0 before the first layout.
        albumArtView.setVisibility(VISIBLE);
        albumArtLoader.setImageSource(imgUrl, imgPath, this.getWidth(), this.getHeight());
    }

    /**
     * Update the caption style globally for this player view.
     * @param style {@link CaptionGlobalStyle} to set. Can also be null.
     */
    public void updateCaptionStyle(@Nullable CaptionGlobalStyle style) {
        if (captionView == null) {
            return;
        }

        // A null style only resets when a custom style was applied earlier.
        if (style == null) {
            if (captionView.hasCustomStyle()) {
                captionView.resetStyle();
            }
            return;
        }

        // Only foreground and background colors are customized; window, edge and typeface keep the
        // library defaults.
        int foregroundColor = parseColorOrDefault(style.getColor(), CaptionStyleCompat.DEFAULT.foregroundColor);
        int backgroundColor = parseColorOrDefault(style.getBackgroundColor(), CaptionStyleCompat.DEFAULT.backgroundColor);

        CaptionStyleCompat customStyle = new CaptionStyleCompat(
                foregroundColor,
                backgroundColor,
                CaptionStyleCompat.DEFAULT.windowColor,
                CaptionStyleCompat.DEFAULT.edgeType,
                CaptionStyleCompat.DEFAULT.edgeColor,
                CaptionStyleCompat.DEFAULT.typeface
        );

        captionView.setStyle(customStyle);

        float fontScale = style.getCaptionScaleFactor();
        // A scale factor of 0 leaves the current font scale unchanged.
        if (fontScale != 0) {
            float overrideMax = style.getCaptionMaxFont();
            captionView.setFontScale(fontScale, overrideMax);
        }
    }

    /**
     * Register a PlayerHost.InitializationListener.
     * @param initListener {@code PlayerHost.InitializationListener} to be registered.
     */
    @Override
    public void addInitializationListener(PlayerHost.InitializationListener initListener) {
        threadGuard.recordCaller();
        if (initListener != null) {
            initializationListeners.add(initListener);
        }
    }

    /**
     * Null is ignored; removing an unregistered listener has no effect.
     */
    @Override
    public void removeInitializationListener(PlayerHost.InitializationListener initListener) {
        threadGuard.recordCaller();

        if (initListener != null) {
            initializationListeners.remove(initListener);
        }
    }

    /**
     * Throws until attachPlayer has created the delegate, so callers should wait for
     * onInitializationSuccess.
     */
    @Override
    public VdoPlayer getPlayer() throws PlayerHost.PlayerHostNotReadyException {
        threadGuard.recordCaller();
        if (vdoPlayer != null)
            return vdoPlayer;

        throw new PlayerHost.PlayerHostNotReadyException();
    }

    public void showShutterView() {
        shutterView.show();
    }

    /**
     * Order matters: receivers are registered before the claim is broadcast, and the listener is
     * added before reinitialize so no callback is missed. If the surface is not ready yet,
     * surfaceCreated completes the attach.
     */
    @Override
    public void initialize(PlayerHost.InitializationListener initializationListener) {
        threadGuard.recordCaller();

        packedUp = false;
        registerReceivers();

        activePlayerViewId = playerViewId;
        Intent intent = new Intent("vdo_player_state_filter");
        intent.putExtra("vdo_active_player_view_id", activePlayerViewId);
        LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(intent);

        Log.i("VdoPlayer", "Init VdoPlayer/1.29.10 ["
                + android.os.Build.DEVICE + ", " + android.os.Build.MODEL  + ", " + android.os.Build.MANUFACTURER + ", "
                + android.os.Build.VERSION.SDK_INT + "]");

        addInitializationListener(initializationListener);
        initRequested = true;
        reinitialize(false);
    }

    /**
     * Non-positive ratios are ignored, so the view keeps its last valid ratio.
     */
    @Override
    public void setAspectRatio(float aspectRatio) {
        threadGuard.recordCaller();
        if(aspectRatio > 0) {
            aspectRatio2 = aspectRatio;
            super.setAspectRatio(aspectRatio);
        }
    }

    @Deprecated
    public int getVideoStretchMode() {
        threadGuard.recordCaller();
        return videoStretchMode;
    }

    public int getResizeMode() {
        threadGuard.recordCaller();
        return resizeMode;
    }

    /**
     * No-op when unchanged; otherwise all three layers get the new mode so they size together.
     */
    public void setResizeMode(int resizeMode) {
        threadGuard.recordCaller();
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            videoContainer.setResizeMode(resizeMode);
            overlayContainer.setResizeMode(resizeMode);
            albumArtView.setResizeMode(resizeMode);
        }
    }

    /**
     * Maps the older stretch modes onto resize modes, 0 for stretch-to-fit and 3 otherwise,
     * through setResizeMode.
     */
    @Deprecated
    public void setVideoStretchMode(int mode) {
        threadGuard.recordCaller();

        if (videoStretchMode == mode) {
            return;
        }

        if (mode != 1 && mode != 2) {
            Log.w("VdoPlayerView", "Invalid video stretch mode : " + mode);
            return;
        }

        videoStretchMode = mode;
        if(mode == VIDEO_STRETCH_MODE_STRETCH_TO_FIT) {
            setResizeMode(0);
        } else {
            setResizeMode(3);
        }
    }

    boolean isPlayerReleased() {
        threadGuard.recordCaller();
        return vdoPlayer != null && vdoPlayer.isReleased();
    }

    /**
     * True only when the delegate exists, reports itself packed, and this view's own flag is set.
     */
    boolean isPackedUp() {
        threadGuard.recordCaller();
        return vdoPlayer != null && vdoPlayer.isPacked() && packedUp;
    }

    /**
     * Restore a packed up player
     * @param state {@link PlaybackState}. Can be null
     */
    public void restore(PlaybackState state) {
        threadGuard.recordCaller();

        // Re-registers the receivers and attaches again with wasRestored true; if the surface is
        // not ready, surfaceCreated finishes the job.
        packedUp = false;
        initRequested = true;

        registerReceivers();
        reinitialize(true);
    }

    public void resume() {
        threadGuard.recordCaller();

        // Only sets the flags; the attach happens on the next surfaceCreated.
        packedUp = false;
        initRequested = true;
    }

    /**
     * Get the last playback state, which can be used to restore the player at a later time
     * @return {@link PlaybackState}
     */
    public PlaybackState getLastPlaybackState() {
        threadGuard.recordCaller();
        // Null before any player was attached.
        if(vdoPlayer != null) {
            return vdoPlayer.getSnapshot();
        }
        return null;
    }

    /**
     * Pack up the player view.
     * Call "restore" to reinitialize.
     */
    public void packUp() {
        threadGuard.recordCaller();
        // Receivers go first so no broadcast reaches a half-torn-down view. Pausing applies only
        // in DEFAULT mode, leaving a service-backed player's state to the service. The packed flag
        // is set last.
        unregisterReceivers();

        if(BaseVdoSettings.getVdoPlayingPlaybackMode(this.getContext()).equals(VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString())) {
            pausePlayer();
        }

        if (player != null) {
            player.removeListener(playerListener);
        }

        if (vdoPlayer != null) {
            vdoPlayer.stop();
            vdoPlayer.pack();
        }

        releaseMediaController();
        watermarkView.cleanUp();

        packedUp = true;
    }

    /**
     * Releases the player session held for this player view
     */
    public void releasePlayer() {
        // Releases this view's PlayerSession client by its ID; any exception is logged and not
        // rethrown.
        try {
            PlayerSession.releaseClient(this.getContext(), playerViewId);
        } catch (Exception e) {
            VdoUtils.logError("VdoPlayerView", Log.getStackTraceString(e));
        }
    }

    public void pausePlayer() {
        threadGuard.recordCaller();

        if(vdoPlayer != null) {
            vdoPlayer.setPlayWhenReady(false);
        }
    }

    public interface Callback {
        void onPrepared();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Receivers are re-registered only if they were registered at detach time and the view was
        // not packed up in between.
        if (reregisterOnAttach && !packedUp) {
            registerReceivers();
        }
        reregisterOnAttach = false;
        if(player != null && detachedFromWindow) {
            player.addListener(playerListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Registration state is saved before unregistering, since unregistering clears
        // receiversRegistered.
        reregisterOnAttach = receiversRegistered;
        unregisterReceivers();
        if (player != null) {
            detachedFromWindow = true;
            player.removeListener(playerListener);
        }
    }
}
