package com.ralronia.aegis.player;

import com.ralronia.aegis.media.Track;

/**
 * Snapshot of a playback, taken by {@link VdoPlayerView#getLastPlaybackState()} and handed back to
 * {@link VdoPlayerView#restore(PlaybackState)} to continue where it stopped.
 */
public class PlaybackState {
    public final VdoInitParams initParams;
    public final long playbackTimeMs;
    /**
     * Caption language chosen by the user, "none" when captions were turned off, or null.
     */
    public final String captionsOverride;
    /**
     * Selected tracks when the playback was not adaptive, else null.
     */
    public final Track[] nonAdaptiveSelectedTracks;
    public final float playbackSpeed;
    public final boolean wasPlaying;

    public PlaybackState(VdoInitParams initParams, long playbackTimeMs, String captionsOverride,
                         Track[] nonAdaptiveSelectedTracks, float playbackSpeed, boolean wasPlaying) {
        this.initParams = initParams;
        this.playbackTimeMs = playbackTimeMs;
        this.captionsOverride = captionsOverride;
        this.nonAdaptiveSelectedTracks = nonAdaptiveSelectedTracks;
        this.playbackSpeed = playbackSpeed;
        this.wasPlaying = wasPlaying;
    }
}
