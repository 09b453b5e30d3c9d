/*
 * The monitor's state is shared by two paths. While the player is playing, a tick repeats on the
 * player's looper: it adds the current second to a set of covered seconds and broadcasts the
 * totals. When playing stops, dispose makes a last report and saves the resume point. Play time is
 * the sum of the finished PlaybackStats sessions plus the stats listener's current session. After
 * release, every field but the handler is null, so the report methods return early.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.PlaybackStats;
import androidx.media3.exoplayer.analytics.PlaybackStatsListener;

import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.media.VdoUtils;

import java.util.BitSet;

/**
 * Watches the shared player for the whole PlayerSession. Player errors are broadcast as
 * "action_vdo_playback_exception" (extra "vdo_playback_exception"), where ExoPlayerBase picks
 * them up, and the time played and the part of the media covered are broadcast as
 * "action_vdo_tc_tp" (extras "vdo_total_played" and "vdo_total_covered", in ms) once a second
 * while playing. The position is saved as the media's auto-resume point when playback pauses.
 */
public class PlaybackMonitor implements Player.Listener, AnalyticsListener, PlaybackStatsListener.Callback {
    /**
     * Used both for the first post after playback starts and for every repost, so the totals
     * arrive about once a second.
     */
    private static final long TICK_MS = 1000;

    private Context context;
    private ExoPlayer player;
    private DbAdapter dataStore;
    private PlaybackStatsListener statsListener;
    /**
     * Bound to the player's application looper, so ticks run on the thread that is allowed to call
     * the player.
     */
    private final Handler handler;

    /** seconds of the current media that have been played */
    private final BitSet coveredSeconds = new BitSet();
    /**
     * Media id that coveredSeconds belongs to. When the playing media has another id, the set is
     * cleared before new seconds are added.
     */
    private String coveredMediaId;
    /**
     * Play time of the stats sessions that have already finished. The current session is added on
     * top in totalPlayedMs.
     */
    private long finishedPlayTimeMs = 0;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            recordPosition();
            broadcastTotals();
            // The tick reposts itself without end. Only removeCallbacks in onIsPlayingChanged,
            // dispose or release stops it.
            handler.postDelayed(this, TICK_MS);
        }
    };

    public PlaybackMonitor(Context context, ExoPlayer player, DbAdapter dataStore,
                           PlaybackStatsListener statsListener) {
        // The application context is used for the broadcasts, so the monitor holds no activity.
        this.context = context.getApplicationContext();
        this.player = player;
        this.dataStore = dataStore;
        this.statsListener = statsListener;
        this.handler = new Handler(player.getApplicationLooper());
        // Only the stats listener is added here; the monitor itself is not. release removes the
        // monitor as both listener and analytics listener, and removes the stats listener too.
        player.addAnalyticsListener(statsListener);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Intent intent = new Intent("action_vdo_playback_exception");
        intent.putExtra("vdo_playback_exception", error);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        if (isPlaying) {
            // Removing first means a repeated isPlaying=true still leaves a single tick chain.
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, TICK_MS);
        } else {
            // Any stop of playing, such as a pause, buffering, the end or an error, gives a last
            // report and saves the resume position.
            dispose();
        }
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        // New media starts with no covered seconds. recordPosition checks the media id again in
        // case a transition was missed.
        coveredSeconds.clear();
        coveredMediaId = mediaItem != null ? mediaItem.mediaId : null;
    }

    @Override
    public void onPlaybackStatsReady(EventTime eventTime, PlaybackStats playbackStats) {
        // a finished playback session: its play time stays counted
        finishedPlayTimeMs += playbackStats.getTotalPlayTimeMs();
    }

    private long totalPlayedMs() {
        long played = finishedPlayTimeMs;
        if (statsListener != null) {
            PlaybackStats current = statsListener.getPlaybackStats();
            if (current != null) {
                // The current session counts too, so the total grows while playing. For example,
                // 60,000 ms finished plus 15,000 ms current gives 75,000.
                played += current.getTotalPlayTimeMs();
            }
        }
        return played;
    }

    private void recordPosition() {
        if (player == null || player.getCurrentMediaItem() == null) {
            return;
        }
        String mediaId = player.getCurrentMediaItem().mediaId;
        if (coveredMediaId == null || !coveredMediaId.equals(mediaId)) {
            coveredSeconds.clear();
            coveredMediaId = mediaId;
        }
        long position = player.getCurrentPosition();
        if (position >= 0) {
            // Positions map to whole-second bits. For example, 12,345 ms sets bit 12. Replaying or
            // seeking back sets bits that are already set, so coverage does not grow.
            coveredSeconds.set((int) (position / 1000));
        }
    }

    private void broadcastTotals() {
        if (context == null) {
            return;
        }
        Intent intent = new Intent("action_vdo_tc_tp");
        intent.putExtra("vdo_total_played", totalPlayedMs());
        // Each covered second counts as 1000 ms. For example, 90 distinct seconds gives 90,000.
        // The long literal keeps the product in long arithmetic.
        intent.putExtra("vdo_total_covered", coveredSeconds.cardinality() * 1000L);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void saveResumePosition() {
        if (player == null || dataStore == null || player.getCurrentMediaItem() == null) {
            return;
        }
        String mediaId = player.getCurrentMediaItem().mediaId;
        long position = player.getCurrentPosition();
        // Saved only for a non-empty media id, and only when VdoUtils.isMidwayPosition accepts the
        // position against the duration.
        if (!VdoUtils.isNullOrEmpty(mediaId) && VdoUtils.isMidwayPosition(position, player.getDuration())) {
            dataStore.updateAutoResumePosition(mediaId, String.valueOf(position));
        }
    }

    /**
     * Stops the updates, after a last report of the totals and the resume position.
     */
    public void dispose() {
        // The tick is cancelled before the final report, so no scheduled tick follows it.
        handler.removeCallbacks(tick);
        recordPosition();
        broadcastTotals();
        saveResumePosition();
    }

    /**
     * Detaches from the player. Nothing is reported afterwards.
     */
    public void release() {
        handler.removeCallbacks(tick);
        if (player != null) {
            player.removeListener(this);
            player.removeAnalyticsListener(this);
            if (statsListener != null) {
                player.removeAnalyticsListener(statsListener);
            }
        }
        // With these cleared, a late tick or callback returns early: recordPosition on the null
        // player, broadcastTotals on the null context.
        player = null;
        statsListener = null;
        dataStore = null;
        context = null;
    }
}
