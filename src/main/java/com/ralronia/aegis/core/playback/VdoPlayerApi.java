/*
 * Declares the internal contract a player implementation adds on top of VdoPlayer: preparing from
 * a SourceParams bundle, registering listeners and a release3 teardown. Listeners are handed over
 * as WeakReference, so the player holding them does not keep the listener objects reachable.
 * SourceParams gathers everything one prepare call needs in final fields.
 */
package com.ralronia.aegis.core.playback;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.text.TextOutput;

import com.ralronia.aegis.core.device.Session2;
import com.ralronia.aegis.core.watermark.WatermarkConfig;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;

import java.lang.ref.WeakReference;

/**
 * Internal interface implemented by player implementations
 */
public interface VdoPlayerApi extends VdoPlayer {

    void prepare(SourceParams params);

    void setPlaybackListener(WeakReference<TracksListener> playbackListener);

    void setDownloadListener(WeakReference<PlaybackProgressListener> downloadListener);

    void setTrackListener(WeakReference<TextOutput> trackListener);

    void release3();

    /**
     * Fields cannot be reassigned after construction, but arrays and objects such as tracks,
     * download and status are stored as passed in, so changes made through the caller's references
     * show up here.
     */
    class SourceParams {
        public final VdoInitParams initParams;
        public final String scrubbingUrl;
        public final String playerTag;
        public final boolean flag;

        public final String url;
        public final boolean secure;
        public final String signature;

        public final String token;
        public final float speed;
        public final boolean live;
        public final int position;
        public final String label;
        public final Track[] tracks;
        public final Session2 config;
        public final Download download;
        public final PlayerState status;


        /**
         * Argument order differs from field order: seekPosition lands in position, and token,
         * signature, download and status come before speed and live, so callers must match this
         * positional list exactly.
         */
        public SourceParams(VdoInitParams initParams, String url, int seekPosition, String label,
                            Track[] tracks, Session2 config, String token,
                            String signature, Download download, PlayerState status, float speed, boolean live, boolean secure, String scrubbingUrl, String playerTag, boolean flag) {
            this.initParams = initParams;
            this.url = url;
            this.position = seekPosition;
            this.label = label;
            this.tracks = tracks;
            this.config = config;
            this.token = token;
            this.secure = secure;
            this.signature = signature;
            this.download = download;
            this.status = status;
            this.speed = speed;
            this.live = live;
            this.scrubbingUrl = scrubbingUrl;
            this.playerTag = playerTag;
            this.flag = flag;
        }
    }

    /**
     * Receives video width and height in pixels plus a float ratio.
     */
    interface PlaybackProgressListener {
        void onVideoSize(int width, int height, float ratio);
    }

    /**
     * Called with an array of watermark configurations.
     */
    interface TracksListener {
        void onTracks(WatermarkConfig[] watermarks);
    }

    interface PlayerOptionListener {
        void onPlayerOptions(PlayerOption playerOptions);
    }
}
