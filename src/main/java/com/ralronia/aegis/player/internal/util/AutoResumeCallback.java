package com.ralronia.aegis.player.internal.util;

/**
 * Told when a stored resume position is found for the loaded video, so the app can offer to
 * resume from it. Playback is paused until the app seeks or plays.
 */
public interface AutoResumeCallback {
    void autoResumeVideo(long positionMs);
}
