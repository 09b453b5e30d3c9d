package com.ralronia.aegis.ui.view;

/**
 * Told when the player asks to enter or leave fullscreen.
 */
public interface FullScreenActionListener {
    /**
     * @param enter true to enter fullscreen, false to leave it
     * @return true if the request was handled
     */
    boolean onFullscreenAction(boolean enter);
}
