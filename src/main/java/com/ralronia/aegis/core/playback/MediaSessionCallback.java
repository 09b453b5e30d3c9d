/*
 * Lets a media3 library session offer a custom stop action to controllers and carry it out. On
 * connect, the default accepted commands are extended with the stop session command. After
 * connect, non-legacy controllers get a one-button custom layout whose button is enabled only
 * while the player is not idle. When a controller sends the stop command while the player is not
 * idle, the playback monitor is disposed first and the player is then stopped. Any other custom
 * command, or stop while idle, is answered as not supported.
 */
package com.ralronia.aegis.core.playback;

import android.os.Bundle;

import androidx.media3.common.Player;
import androidx.media3.session.CommandButton;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralronia.aegis.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MediaSessionCallback implements MediaLibraryService.MediaLibrarySession.Callback {

    /**
     * Both buttons share this command, so its action string must match the one checked in
     * onCustomCommand.
     */
    SessionCommand stopCommand = new SessionCommand("VDO_COMMAND_STOP", new Bundle());

    CommandButton stopButton = new CommandButton.Builder()
            .setDisplayName("Stop")
            .setEnabled(true)
            .setSessionCommand(stopCommand)
            .setIconResId(R.drawable.vdo_media3_notification_stop)
            .build();

    CommandButton disabledStopButton = new CommandButton.Builder()
            .setDisplayName("Stop")
            .setEnabled(false)
            .setSessionCommand(stopCommand)
            .setIconResId(R.drawable.vdo_media3_notification_stop)
            .build();

    /**
     * Index 0 is the enabled button and index 1 the disabled one; the selections in onConnect and
     * onPostConnect rely on that order.
     */
    private final List buttons = Arrays.asList(stopButton, disabledStopButton);

    private final PlaybackMonitor stopListener;

    public MediaSessionCallback(PlaybackMonitor stopListener) {
        this.stopListener = stopListener;
    }

    @Override
    public MediaSession.ConnectionResult onConnect(MediaSession session, MediaSession.ControllerInfo controller) {
        MediaSession.ConnectionResult connectionResult = MediaLibraryService.MediaLibrarySession.Callback.super.onConnect(session, controller);

        SessionCommands.Builder availableSessionCommands = connectionResult.availableSessionCommands.buildUpon();

        // Both buttons carry stopCommand, so the same command is added whether or not the player
        // is idle; only which button is picked differs.
        CommandButton button = session.getPlayer().getPlaybackState() != Player.STATE_IDLE ? (CommandButton) buttons.get(0) : (CommandButton) buttons.get(1);

        SessionCommand command = button.sessionCommand;
        if (command != null) {
            availableSessionCommands.add(command);
        }

        /* Set available player and session commands. */
        return MediaSession.ConnectionResult.accept(
                availableSessionCommands.build(),
                connectionResult.availablePlayerCommands);
    }

    @Override
    public void onPostConnect(MediaSession session, MediaSession.ControllerInfo controller) {
        CommandButton selectedButton = session.getPlayer().getPlaybackState() != Player.STATE_IDLE ? (CommandButton) buttons.get(0) : (CommandButton) buttons.get(1);
        // Legacy controllers are skipped and get no custom layout, though they still receive the
        // extended command set from onConnect.
        if (controller.getControllerVersion() != MediaSession.ControllerInfo.LEGACY_CONTROLLER_VERSION) {
            session.setCustomLayout(controller, Collections.singletonList(selectedButton));
        }
    }

    @Override
    public ListenableFuture onCustomCommand(
            MediaSession session,
            MediaSession.ControllerInfo controller,
            SessionCommand customCommand,
            Bundle args) {

        if ("VDO_COMMAND_STOP".equals(customCommand.customAction) && session.getPlayer().getPlaybackState() != Player.STATE_IDLE) {
            // The constructor stores the monitor without a check, so it may be null; the player is
            // stopped either way.
            if (stopListener != null) {
                stopListener.dispose();
            }

            session.getPlayer().stop();

            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
        }

        return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
    }

    @Override
    public void onDisconnected(MediaSession session, MediaSession.ControllerInfo controller) {
        MediaLibraryService.MediaLibrarySession.Callback.super.onDisconnected(session, controller);
    }
}
