package com.ralronia.aegis.player;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.ralronia.aegis.media.ErrorDescription;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An interface for retrieving the player.
 * The player can be retrieved asynchronously, after the host container has been initialized.
 */
public interface PlayerHost {

    /**
     * Video will be scaled to maintain aspect ratio and letter-boxed.
     */
    int VIDEO_STRETCH_MODE_MAINTAIN_ASPECT_RATIO = 1;
    /**
     * Video will stretch to fill the entire area of the player, losing aspect ratio.
     */
    int VIDEO_STRETCH_MODE_STRETCH_TO_FIT = 2;

    /**
     * Picture resizes to keep the entire picture in view, with letterboxes if needed.
     */
    int RESIZE_MODE_FIT = 0;
    /**
     * The video picture resizes to a fixed width, with letterboxes if needed.
     */
    int RESIZE_MODE_FIXED_WIDTH = 1;
    /**
     * The video picture resizes to a fixed height, with pillarboxes if needed.
     */
    int RESIZE_MODE_FIXED_HEIGHT = 2;
    /**
     * The video picture is resized to fill its parent. May distort the video.
     */
    int RESIZE_MODE_FILL = 3;
    /**
     * The video picture is resized to fill its parent while maintaining its aspect ratio.
     */
    int RESIZE_MODE_ZOOM = 4;

    /**
     * Source retention: lint can check that an int is one of the five RESIZE_MODE values, but the
     * annotation is gone at runtime and any int still compiles.
     */
    @IntDef({RESIZE_MODE_FIT, RESIZE_MODE_FIXED_WIDTH, RESIZE_MODE_FIXED_HEIGHT, RESIZE_MODE_FILL,
            RESIZE_MODE_ZOOM})
    @Retention(RetentionPolicy.SOURCE)
    @interface ResizeMode {}

    /**
     * Initializes the host.
     * @param initializationListener listener to be notified of host initialization
     */
    void initialize(InitializationListener initializationListener);

    /**
     * Adds a listener for the callbacks in InitializationListener.
     */
    void addInitializationListener(InitializationListener initializationListener);

    /**
     * Removes a listener added with addInitializationListener.
     */
    void removeInitializationListener(InitializationListener initializationListener);

    /**
     *
     * Returns the player instance (if initialized).
     *
     * @return player instance
     * @throws PlayerHostNotReadyException if player is not initialized (yet)
     */
    @NonNull VdoPlayer getPlayer() throws PlayerHostNotReadyException;

    /**
     * Listener interface to be notified on completion of player initialization.
     */
    interface InitializationListener {
        /**
         * Called when host has completed successful initialization and player is available.
         *
         * @param host powering this playback
         * @param player the player
         * @param playable false if player cannot yet be made playable due to an internal provisioning
         *                 procedure in progress
         */
        void onInitializationSuccess(@NonNull PlayerHost host, @NonNull VdoPlayer player,
                                     boolean playable);

        /**
         * Called when host initialization fails
         * @param playerHost player host
         * @param errorDescription error description
         */
        void onInitializationFailure(@NonNull PlayerHost playerHost,
                                     @NonNull ErrorDescription errorDescription);

        /**
         * Called when host de-initialization is complete
         */
        void onDeInitializationSuccess();
    }

    /**
     * Checked, so every caller of getPlayer must handle a host whose initialization has not
     * finished; the player is available once onInitializationSuccess has been called.
     */
    class PlayerHostNotReadyException extends Exception {}
}
