/*
 * Receives the player host's initialization results for a VdoPlayerUIFragment and wires that
 * fragment to the new player. On success it clears the failed flag, stores the player, attaches
 * listeners, control-view callbacks and a gesture detector, reloads saved parameters after a
 * restore, and then notifies the fragment's own initialization listener. Failure and
 * de-initialization set the failed flag, which GestureCallback and the fragment's handlers check
 * before acting, and then forward to the same listener.
 */
package com.ralronia.aegis.ui.view;

import android.util.Log;

import com.ralronia.aegis.core.audio.PlayerGestureDetector;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoPlayer;

class PlayerInitListener implements PlayerHost.InitializationListener {
    VdoPlayerUIFragment fragment;
    PlayerInitListener(VdoPlayerUIFragment fragment) {
        this.fragment=fragment;
    }

    @Override
    public void onInitializationSuccess(
            PlayerHost host,
            VdoPlayer player,
            boolean wasRestored) {
        Log.i("VdoPlayerUIFragment", "onInitializationSuccess");
        // Cleared first so gesture, audio-focus and state handlers act on the new player again.
        fragment.playerFailed = false;
        fragment.player = player;
        if (fragment.playbackListener != null) {
            player.addPlaybackEventListener(fragment.playbackListener);
        }
        // controlView exists only when the fragment shows its built-in controls, so without it no
        // control callbacks or gesture detector are attached.
        if (fragment.controlView != null) {
            Log.i("VdoPlayerUIFragment", "onInitializationSuccess addPlaybackEventListener");
            player.addPlaybackEventListener(fragment.playbackEventListener);

            fragment.controlView.setPlayer(player);
            fragment.controlView.setPipRequestListener(fragment.pipRequester);
            fragment.controlView.setFullscreenActionListener(fragment.fullscreenRequester);
            fragment.controlView.setControllerVisibilityListener(fragment.controllerVisibilityListener);
            fragment.controlView.setMenuListener(fragment.menuListener);

            fragment.gestureListener = new PlayerGestureDetector(fragment.requireActivity(), fragment.controlView,
                    fragment.fastForwardLayout, fragment.forward, fragment.rewind, new GestureCallback(this));

            fragment.controlView.setOnTouchListener(fragment.gestureListener);
        }


        // After a restore, the player reloads the parameters the fragment kept from its saved
        // state or its last onLoaded.
        if (wasRestored && fragment.initParams != null) {
            player.load(fragment.initParams);
        }
        // Relies on the fragment's initialize having stored the host's listener before the player
        // was initialized.
        fragment.initializationListener.onInitializationSuccess(host, player,
                wasRestored);
        // switch to the local player when no cast session is available
        if(fragment.castPlayer!=null && !fragment.castPlayer.isCastSessionAvailable()) {
            fragment.switchPlayer(player, wasRestored);
        }

    }

    @Override
    public void onInitializationFailure(
            PlayerHost host,
            ErrorDescription error) {
        fragment.playerFailed = true;
        Log.e("VdoPlayerUIFragment", "onInitializationFailure: errorCode = " + error.errorCode + ": "
                + error.errorMsg);
        fragment.initializationListener.onInitializationFailure(host, error);
    }

    @Override
    public void onDeInitializationSuccess() {
        fragment.playerFailed = true;
        if (fragment.controlView != null) {
            // Stalls the controls with a retry action that calls initPlayer, which initializes
            // again with this same listener.
            fragment.controlView.stallPlayerControls(() -> fragment.initPlayer());
        }
        if (fragment.audioFocusHelper != null) {
            fragment.audioFocusHelper.abandonFocus();
        }
        fragment.initializationListener.onDeInitializationSuccess();
    }
}
