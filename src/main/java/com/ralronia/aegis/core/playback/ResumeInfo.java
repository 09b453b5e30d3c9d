package com.ralronia.aegis.core.playback;

/**
 * A resume position kept by the server for the current video, with how long ago it was saved.
 * A new instance holds none, so the stored client position alone decides.
 */
class ResumeInfo {
    boolean hasServerPosition = false;
    long serverPosition = 0;
    long serverCachedAtAge = 0;
}
