package com.ralronia.aegis.cast;

/**
 * Told when a cast session becomes usable for playback and when it ends.
 */
public interface CastSessionAvailabilityListener {
    void onCastSessionAvailable();

    void onCastSessionUnavailable();
}
