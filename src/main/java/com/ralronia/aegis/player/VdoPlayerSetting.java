package com.ralronia.aegis.player;

import android.content.Context;

import com.ralronia.aegis.core.playback.BaseVdoSettings;

/**
 * Configuration settings to be used for playback behaviour.<br/>
 * User can modify default values of these properties through this settings class.
 */
public final class VdoPlayerSetting extends BaseVdoSettings {

    /**
     * Constructs a VdoPlayerSetting from the values of the given builder.
     *
     * To customize default values use {@link VdoPlayerSetting.Builder}
     */
    public VdoPlayerSetting(Builder builder) {
        // The base settings are built first; the three player-specific fields are then copied
        // unchanged from the builder.
        super(builder);
        playbackMode = builder.vdoPlaybackMode;
        downloadLocation = builder.downloadLocation;
        maxBufferMs = builder.maxBufferMs;
    }

    /**
     * Persists these values through saveSettings; building the object alone stores nothing.
     */
    public void applySettings(Context context) {
        saveSettings(context);
    }

    /**
     * Playback behavior with respect to notification
     */
    public enum VdoPlaybackMode {
        /**
         * Stops playback while the user leaves player activity through back button.
         */
        DEFAULT,

        /**
         * Continues the playback while user leaves player activity through back button.
         */
        CONTINUE_PLAYBACK_ON_BACK_PRESS,
        /**
         * Continues the playback while user leaves complete app either from home button or closing from app switcher.
         */
        CONTINUE_PLAYBACK_ON_APP_EXIT
    }


    /**
     * Fields are public and unvalidated, so they can be changed directly without the setters.
     * downloadLocation defaults to null.
     */
    public static final class Builder {
        /** playback mode of the player. */
        public VdoPlaybackMode vdoPlaybackMode;
        /** path for downloads of player */
        public String downloadLocation;
        /** Defines maximum allocation of buffer, in milliseconds. Set this parameter to control memory utilization for your streaming. */
        public int maxBufferMs;

        /**
         * Creates a Builder to configure settings for VdoPlayer
         */
        public Builder() {
            this.vdoPlaybackMode = VdoPlaybackMode.DEFAULT;
            // Default buffer limit: 50000 ms, which is 50 seconds.
            this.maxBufferMs = 50000;
        }

        /**
         * Starts from an existing setting's playback mode, download location and buffer limit, so
         * a copy can be changed one field at a time.
         */
        public Builder(VdoPlayerSetting vdoPlayerSetting) {
            this.vdoPlaybackMode = vdoPlayerSetting.playbackMode;
            this.downloadLocation = vdoPlayerSetting.downloadLocation;
            this.maxBufferMs = vdoPlayerSetting.maxBufferMs;
        }

        /**
         * set playback behavior mode to control playback functionality for notification-start and notification-end.
         * @param vdoPlaybackMode {@link VdoPlaybackMode} of the player.
         * @return This Builder for chaining.
         */
        public Builder setPlaybackBehavior(VdoPlayerSetting.VdoPlaybackMode vdoPlaybackMode) {
            this.vdoPlaybackMode = vdoPlaybackMode;
            return this;
        }


        /**
         * Defines maximum allocation of buffer, in milliseconds.  Set this parameter to control memory utilization for your streaming.
         * @param maxBufferMs maximum buffer capacity in milli seconds
         * @return This Builder for chaining.
         */
        public Builder setMaxBufferMs(int maxBufferMs) {
            // No range check here; zero or negative values pass through to the setting unchanged.
            this.maxBufferMs = maxBufferMs;
            return this;
        }

        /**
         * this modes affects the location where all the downloaded videos will be stored.
         * @param downloadLocation
         * @return This Builder for chaining.
         */
        public Builder setDownloadLocation(String downloadLocation) {
            this.downloadLocation = downloadLocation;
            return this;
        }

        /**
         * @return The constructed {@link VdoPlayerSetting} object.
         */
        public VdoPlayerSetting build() {
            return new VdoPlayerSetting(this);
        }
    }

}
