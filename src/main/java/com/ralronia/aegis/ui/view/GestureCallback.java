/*
 * Forwards gestures from PlayerGestureDetector to the fragment reached through the held
 * PlayerInitListener, and does nothing while that fragment's playerFailed flag is set. Seeks go to
 * the fragment's seekBy, and zoom gestures set resize modes on its inner player fragment.
 */
package com.ralronia.aegis.ui.view;

import com.ralronia.aegis.core.audio.PlayerGestureDetector;

class GestureCallback implements PlayerGestureDetector.GestureCallback {

    PlayerInitListener initListener;

    GestureCallback(PlayerInitListener initListener) {
        this.initListener = initListener;
    }

    @Override
    public void seekBy(int seconds) {
        if (initListener.fragment.playerFailed) {
            return;
        }
        initListener.fragment.seekBy(seconds);
    }

    @Override
    public void zoomIn() {
        // The inner player fragment can be null when the layout had none, so zooming then does
        // nothing.
        if (initListener.fragment.playerFailed || initListener.fragment.playerFragment == null) {
            return;
        }
        initListener.fragment.playerFragment.setResizeMode(4);
    }

    @Override
    public void zoomOut() {
        if (initListener.fragment.playerFailed || initListener.fragment.playerFragment == null) {
            return;
        }
        initListener.fragment.playerFragment.setResizeMode(0);
    }

    @Override
    public void resetSeek() {
        if (initListener.fragment.playerFailed) {
            return;
        }
        // Releases the loader lock that the fragment's seekBy sets before each seek.
        initListener.fragment.controlView.lockLoader(false);
    }

}
