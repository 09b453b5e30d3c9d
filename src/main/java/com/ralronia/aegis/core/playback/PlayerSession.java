/*
 * Keeps one process-wide ExoPlayer and its PlaybackMonitor, which are shared by clients identified
 * by name. acquire builds the session on first use and records the client. releaseClient and
 * removeClient drop a client, and once none remain they dispose the monitor, release the player,
 * clear MPD temp files and stored media-item details on a background thread, and null the static
 * instance so the next acquire builds a fresh session. The player uses the download-aware data
 * source, the Widevine DRM provider, the CMCD factory and a custom retry policy, with buffer
 * limits read from preferences.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.PlaybackStatsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.CmcdConfiguration;

import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.device.SessionFactory;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.media.MpdXmlConverter;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/** Shared player instance, kept alive while at least one client holds it. */
public class PlayerSession {

    private ExoPlayer player;
    private PlaybackMonitor analytics;
    private int bufferGoalMs;
    private String playbackMode;
    private DbAdapter dataStore;
    private boolean released = false;
    private static PlayerSession instance;
    private static final Set clients = new HashSet();

    private PlayerSession(Context context) {
        if (player == null) {
            // Settings must load before the load control is built, because bufferGoalMs sets the
            // maximum buffer below.
            loadSettings(context);
            // The monitor is built after the stats listener, so the callback reads it when called.
            PlaybackStatsListener statsListener = new PlaybackStatsListener(false, (eventTime, stats) -> {
                if (analytics != null) analytics.onPlaybackStatsReady(eventTime, stats);
            });
            DefaultRenderersFactory rendersFactory = new DefaultRenderersFactory(context)
                    .forceEnableMediaCodecAsynchronousQueueing()
                    .setEnableDecoderFallback(true)
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);

            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();

            // Minimum buffer is 50000 ms, maximum is the BUFFERING_GOAL_MS preference, 1000 ms
            // must be buffered to start, and 2000 ms to resume after a rebuffer; with the default
            // preference both minimum and maximum are 50 s.
            DefaultLoadControl defaultLoadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                            50000,
                            bufferGoalMs,
                            1000,
                            2000
                    ).build();

            DataSource.Factory exoDataSourceFactory = DownloadUtil.getDownloadDataSourceFactory(context);

            // cmcdFactory is a field initializer, so it has already been assigned when the
            // constructor body reaches this line.
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(context)
                    .setDataSourceFactory(exoDataSourceFactory)
                    .setDrmSessionManagerProvider(new VdoDrmSessionManagerProvider(context))
                    .setCmcdConfigurationFactory(cmcdFactory)
                    .setLoadErrorHandlingPolicy(new LoadRetryPolicy());

            DefaultTrackSelector trackSelector = new DefaultTrackSelector(context, trackSelectionFactory);

            player = new ExoPlayer.Builder(context, rendersFactory)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .setTrackSelector(trackSelector)
                    .setLoadControl(defaultLoadControl)
                    .build();

            // The data store is fetched before the monitor is built, because the monitor receives
            // it.
            dataStore = DbAdapter.getInstance(context); // set data store
            analytics = new PlaybackMonitor(context, player, dataStore, statsListener);
            // The monitor is registered both as a player listener and as an analytics listener, so
            // it gets state changes and detailed events.
            player.addListener(analytics);
            player.addAnalyticsListener(analytics);
        }
    }

    private void loadSettings(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("com_ralronia_aegis_setting", Context.MODE_PRIVATE);
        playbackMode = BaseVdoSettings.getVdoPlayingPlaybackMode(c);
        bufferGoalMs = prefs.getInt("BUFFERING_GOAL_MS", 50000);
    }

    /**
     * Synchronized, so creating the instance and recording the client happen together. clients is
     * a set, so acquiring twice with the same name counts once, and a single release then drops
     * that client.
     */
    public synchronized static PlayerSession acquire(Context context, String client) {
        if (instance == null) {
            instance = new PlayerSession(context);
        }
        clients.add(client);
        return instance;
    }

    public synchronized static PlayerSession getInstance() {
        return instance;
    }

    private void clearDataAsync(final Context context) {
        // A new HandlerThread is made for each call; quitSafely lets the already posted clearing
        // task run before the looper stops.
        HandlerThread thread = new HandlerThread("ClrDataHandler");
        thread.start();
        Handler clearDataHandler = new Handler(Objects.requireNonNull(thread.getLooper()));
        clearDataHandler.post(() -> {
            // clear mpd temp files
            MpdXmlConverter.deleteMpdFiles(context);
            if (dataStore != null) {
                dataStore.clearMediaItemDetails();
                // Dropping the reference stops a later clear on this object from touching the
                // store again.
                dataStore = null; // clear reference
            }
        });
        thread.quitSafely();
    }

    public static void releaseClient(Context context, String client) {
        PlayerSession instance = PlayerSession.getInstance();
        // Does nothing when no session exists or this one has already been released.
        if (instance != null && !instance.released) {
            instance.removeClient(context, client);
        }
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public String getPlaybackMode() {
        return playbackMode;
    }

    public PlaybackMonitor getAnalytics() {
        return analytics;
    }

    /**
     * Removing an unknown client is harmless. Teardown starts only when the last client leaves:
     * the monitor is disposed, data clearing is queued, and then the player is released.
     */
    public void removeClient(Context context, String client) {
        clients.remove(client);
        if (clients.isEmpty()) {
            if (analytics != null) {
                analytics.dispose();
                analytics.release();
            }
            clearDataAsync(context);
            if (player != null) {
                player.release();
            }
            player = null;
            analytics = null;
            // Clearing the static instance makes the next acquire build a new player, and released
            // makes releaseClient skip this object.
            instance = null;
            released = true;
        }
    }

    // CMCD configuration keyed by the current session id and the media id
    CmcdConfiguration.Factory cmcdFactory = mediaItem -> {
        // Each media item gets a CMCD configuration with the current session id from
        // SessionFactory and the item's mediaId as content id.
        CmcdConfiguration.RequestConfig requestConfig = new CmcdRequestConfig(PlayerSession.this);
        return new CmcdConfiguration(SessionFactory.getSessionId(),
                mediaItem.mediaId,
                requestConfig,
                0);
    };
}
