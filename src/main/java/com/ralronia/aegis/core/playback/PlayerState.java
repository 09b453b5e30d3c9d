/*
 * Keeps three playback flags and a tag, and derives from them whether playback may proceed.
 */
package com.ralronia.aegis.core.playback;

/**
 * Holds the loading, ready and paused flags of a player and an optional tag.
 */

public class PlayerState {

    private boolean loading;
    private boolean ready;
    private boolean paused;
    private String tag;

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isReadyToPlay() {
        // Pause always wins, and loading alone is enough when not paused. So loading=true,
        // ready=false, paused=false gives true, while any paused state gives false.
        return ((ready || loading) && !paused);
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    @SuppressWarnings("unused")
    public boolean isBlocked() {
        return !isReadyToPlay();
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
