package com.ralronia.aegis.ui.view;

import com.ralronia.aegis.core.audio.PlayerGestureDetector;

class GestureCallback implements PlayerGestureDetector.GestureCallback {

    PlayerInitListener self;

    GestureCallback(PlayerInitListener self) {
        this.self=self;
    }

    @Override
    public void seekBy(int seconds) {
        // Every gesture is ignored once the player has failed or has been de-initialized.
        if (self.fragment.playerFailed) {
            return;
        }
        self.fragment.seekBy(seconds);
    }

    @Override
    public void zoomIn() {
        if (self.fragment.playerFailed || self.fragment.playerFragment == null) {
            return;
        }
        (self.fragment.playerFragment).setResizeMode(4);
    }

    @Override
    public void zoomOut() {
        if (self.fragment.playerFailed || self.fragment.playerFragment == null) {
            return;
        }
        (self.fragment.playerFragment).setResizeMode(0);
    }

    @Override
    public void resetSeek() {
        if (self.fragment.playerFailed) {
            return;
        }
        // Unlocks the loader locked by the fragment's seekBy.
        self.fragment.controlView.lockLoader(false);
    }

}
