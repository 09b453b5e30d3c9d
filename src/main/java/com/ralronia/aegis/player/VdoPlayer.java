package com.ralronia.aegis.player;

import androidx.annotation.IntDef;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.util.AutoResumeCallback;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * VdoPlayer interface that provides a common way to play the media items like {@link VdoInitParams}
 */
public interface VdoPlayer {

    /**
     * The player is not prepared.
     */
    int STATE_IDLE = 1;

    /**
     * The player is not able to immediately play from its current position. This state typically
     * occurs when more data needs to be loaded before playback can resume.
     */
    int STATE_BUFFERING = 2;

    /**
     * The player is able to immediately play from its current position. The player will be playing
     * if {@link #getPlayWhenReady()} returns true, and paused otherwise.
     */
    int STATE_READY = 3;

    /**
     * The player has finished playing the media.
     */
    int STATE_ENDED = 4;

    /**
     * key for total time played
     */
    String TOTAL_PLAYED = "totalPlayed";

    /**
     * key for a complete playback attempt
     */
    String TOTAL_COVERED = "totalCovered";


    /** to provide the reason for Timeline change. {@link PlaybackEventListener#onTimelineChanged(VdoTimeLine, int)} */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED, TIMELINE_CHANGE_REASON_SOURCE_UPDATE})
    @interface TimelineChangeReason {}
    /** Timeline changed as a result of a change of the playlist items or the order of the items. */
    int TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED = 0;
    /** Timeline and manifest changed as a result of a dynamic update introduced by the media source. */
    int TIMELINE_CHANGE_REASON_SOURCE_UPDATE = 1;

    /**
     * @return The {@link #STATE_IDLE}, {@link #STATE_BUFFERING}, {@link #STATE_READY} or
     * {@link #STATE_ENDED}.
     */
    int getPlaybackState();

    /**
     * Sets whether playback should proceed when {@link #getPlaybackState} == {@link #STATE_READY}.
     *
     * @param playWhenReady Whether playback should proceed when {@link #getPlaybackState} ==
     * {@link #STATE_READY}.
     */
    void setPlayWhenReady(boolean playWhenReady);

    /**
     * Whether playback will proceed when {@link #getPlaybackState()} == {@link #STATE_READY}.
     *
     * @return Whether playback will proceed when {@link #getPlaybackState()} == {@link
     * #STATE_READY}.
     */
    boolean getPlayWhenReady();

    /**
     * Load the {@link VdoInitParams}
     *
     * @param initParams the media item loaded into player
     */
    void load(VdoInitParams initParams);


    /**
     * Try loading the page or loading the medial item again.
     *
     */
    void retry();

    /**
     * Get current position of the player.
     *
     * @return Current position in milliseconds
     */
    long getCurrentTime();

    /**
     * The buffered time in milliseconds.
     *
     * @return The buffered time in milliseconds.
     */
    long getBufferedTime();

    /**
     * Get duration of the loaded media
     *
     * @return duration or TIME_UNKNOWN/0 if it is not yet set
     */
    long getDuration();


    /**
     * Checks if the playback speed can be set
     *
     * @return boolean if it can or cant
     */
    boolean isSpeedControlSupported();


    /**
     * Sets playback speed.
     *
     * @param playbackSpeed the rate at which the playback should be adjusted
     */
    void setPlaybackSpeed(float playbackSpeed);

    /**
     * Gets playback speed.
     *
     * @return The current value of playback speed
     */
    float getPlaybackSpeed();

    /**
     * Release the player.
     */
    void release();

    /**
     * Seeks to a position specified in milliseconds.
     *
     * @param positionMs    The seek position.
     */
    void seekTo(long positionMs);

    /**
     * Register for onPlayerStateChanged callback
     *
     * @param playbackListener {@link PlaybackEventListener}
     */
    void addPlaybackEventListener(PlaybackEventListener playbackListener);

    /**
     * Remove a playback listener
     *
     * @param playbackListener {@link PlaybackEventListener}
     */
    void removePlaybackEventListener(PlaybackEventListener playbackListener);

    /**
     * Stop the playback.
     */
    void stop();

    /**
     * Get list of available tracks
     *
     * @return tracks list
     */
    Track[] getAvailableTracks();


    /**
     * Get list of selected tracks
     *
     * @return [selectedVideoTrack, selectedAudioTrack, selectedSubtitleTrack]
     */
    Track[] getSelectedTracks();


    /**
     * Set selected tracks list
     * @param selectedTracks list of selected {@link Track}s
     */
    void setSelectedTracks(Track[] selectedTracks);

    /**
     * Check if the media content is adaptive and contain support for multiple tracks
     *
     * @return Adaptability of the media content
     */
    boolean isAdaptive();

    /**
     * Current video media content
     *
     * @return MediaInfo
     */
    MediaInfo getCurrentMedia();

    /**
     * player properties like VdoPlayer.TOTAL_PLAYED or  VdoPlayer.TOTAL_COVERED
     *
     * @param key of property name
     * @return object value of property
     */
    Object getPlaybackProperty(String key);

    /**
     * search subtitle
     * @param query to be search in the subtitle
     * @param listener to be notify about subtitle queries
     */
    void searchInSelectedSubtitle(String query, SubtitleSearchListener listener);

    void setAutoResumeCallback(AutoResumeCallback autoResumeCallback);

    /**
     * @return Whether the current live item is live i.e. its playtime progresses with time.
     */
    boolean isCurrentMediaItemLive();

    /**
     * Returns whether the current window is dynamic, or {@code false} if the {@link VdoTimeLine} is
     * empty.
     *
     * @see VdoTimeLine.Window#isDynamic
     */
    boolean isCurrentWindowDynamic();


    /**
     * Returns whether the current window is seekable, or {@code false} if the {@link VdoTimeLine} is
     * empty.
     */
    boolean isCurrentMediaItemSeekable();

    /**
     * @return offset of player time system from source(server) time system in milliseconds.
     */
    long getCurrentLiveOffset();


    /**
     * @return the index of the current item
     */
    int getCurrentMediaItemIndex();

    /**
     * @return the {@link VdoTimeLine} for the current media. See {@link PlaybackEventListener#onTimelineChanged(VdoTimeLine, int)}.
     */
    VdoTimeLine getCurrentTimeline();

    /**
     * Seeks to the default position associated with the current media item.
     */
    void seekToDefaultPosition();

    /**
     * @return the {@link PlayerOption} for the current playback. See {@link PlaybackEventListener#onMetaDataLoaded(PlayerOption)}.
     */
    PlayerOption getPlayerOptions();

    /**
     * Event listener for any playback related external operations
     */
    interface PlaybackEventListener {

        /**
         * Called when the value returned from {@link VdoPlayer#getPlayWhenReady()} changes.
         *
         * @param playWhenReady Whether playback will proceed when playbackState == STATE_READY.
         * @param playbackState One of the {@code STATE} constants.
         */
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);


        /**
         * Called when player's is on seek
         *
         * @param updatedCurrentTime Time in milliseconds.
         */
        void onSeekTo(long updatedCurrentTime);


        /**
         * Called when player's current position changes
         *
         * @param updatedCurrentTime Time in milliseconds.
         */
        void onProgress(long updatedCurrentTime);

        /**
         * Called when MediaPlayer's buffered position changes
         *
         * @param updatedBufferedTime Time in milliseconds.
         */
        void onBufferUpdate(long updatedBufferedTime);


        /**
         * Called when player's playback speed changes
         *
         * @param updatedPlaybackSpeed the new playback speed.
         */
        void onPlaybackSpeedChanged(float updatedPlaybackSpeed);


        /**
         * Called when loading of media item is started
         *
         * @param vdoInitParams {@link VdoInitParams}
         */
        void onLoading(VdoInitParams vdoInitParams);


        /**
         * Called when loading of media item is completed
         *
         * @param vdoInitParams {@link VdoInitParams}
         */
        void onLoaded(VdoInitParams vdoInitParams);


        /**
         * Called when there is an error during video loading.
         *
         * @param vdoInitParams     {@link VdoInitParams}
         * @param errorDescription {@link ErrorDescription}
         */
        void onLoadError(VdoInitParams vdoInitParams, ErrorDescription errorDescription);

        /**
         * Called when playing of media item is ended
         *
         * @param vdoInitParams {@link VdoInitParams}
         */
        void onMediaEnded(VdoInitParams vdoInitParams);

        /**
         * Called when there is an error during video playback.
         *
         * @param vdoInitParams     {@link VdoInitParams}
         * @param errorDescription {@link ErrorDescription}
         */
        void onError(VdoInitParams vdoInitParams, ErrorDescription errorDescription);


        /**
         * Called when tracks are changed in the player
         *
         * @param availableTracks list of available tracks
         * @param selectedTracks  list of selected tracks
         */
        void onTracksChanged(Track[] availableTracks, Track[] selectedTracks);

        /**
         * Called when player config is loaded.
         *
         * @param playerOptions the {@link PlayerOption} for the current playback
         */
        void onMetaDataLoaded(PlayerOption playerOptions);


        /**
         * Called when the media timeline changes i.e. the playlist items or the order of the items has been changed, or source has been refreshed
         *
         * @param vdoTimeLine   the new created {@link VdoTimeLine}.
         * @param timelineChangeReason the {@link TimelineChangeReason} for the change.
         */
        void onTimelineChanged(VdoTimeLine vdoTimeLine, @TimelineChangeReason int timelineChangeReason);

    }
}
