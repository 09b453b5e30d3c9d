package com.ralronia.aegis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.common.util.concurrent.ListenableFuture;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayerSetting;
import com.ralronia.aegis.player.VdoPlayerView;
import com.ralronia.aegis.player.internal.VdoPlaybackService;
import com.ralronia.aegis.stubs.HostMedia;
import com.ralronia.aegis.stubs.StandInServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundPlaybackTest {

    @Test
    public void backgroundModePlaysThroughServiceAndStopStopsIt() throws Exception {
        StandInServer server = HostRun.serve(Paths.get("stubs/host/media"));
        Context context = RuntimeEnvironment.getApplication();
        HostMedia.installDecoders();
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        VdoSdkInit.init(context);
        new VdoPlayerSetting.Builder()
                .setPlaybackBehavior(VdoPlayerSetting.VdoPlaybackMode.CONTINUE_PLAYBACK_ON_APP_EXIT)
                .build().applySettings(context);

        // The host binds controllers to the service the way the device would.
        ComponentName component = new ComponentName(context, VdoPlaybackService.class);
        ServiceController<VdoPlaybackService> service = Robolectric.buildService(VdoPlaybackService.class).create();
        // Robolectric does not start services when they are bound, so this maps the component to
        // the binder from onBind, called with the session service action, and any bind to that
        // component receives this binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component,
                service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
        // Read once here so the waits below observe the service side rather than the view's
        // player.
        Player servicePlayer = service.get().onGetSession(null).getPlayer();
        try {
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            VdoPlayerView view = new VdoPlayerView(activity);
            activity.setContentView(view);
            HostMedia.createSurfaces(view);
            HostRun.Events events = HostRun.initialize(view);
            assertNull(events.initError);

            StandInServer.Otp otp = server.issueOtp("sample1");
            events.player.load(new VdoInitParams.Builder().setOtp(otp.otp()).setPlaybackInfo(otp.playbackInfo()).build());
            // Waiting on the service's player rather than the view's proves playback reached the
            // service.
            HostRun.waitFor("service playing", () -> servicePlayer.getPlaybackState() == Player.STATE_READY);

            // The notification's Stop button sends this command.
            ListenableFuture<MediaController> notification =
                    new MediaController.Builder(context, new SessionToken(context, component)).buildAsync();
            // The controller connects asynchronously, so get() is only called after the future is
            // done.
            HostRun.waitFor("notification controller", notification::isDone);
            ListenableFuture<SessionResult> stop = notification.get().sendCustomCommand(
                    new SessionCommand("VDO_COMMAND_STOP", new Bundle()), new Bundle());
            // Both conditions are required, because the command result alone does not show that
            // the player actually stopped.
            HostRun.waitFor("stop", () -> stop.isDone() && servicePlayer.getPlaybackState() == Player.STATE_IDLE);
            assertEquals(SessionResult.RESULT_SUCCESS, stop.get().resultCode);
            // Releases the controller and disconnects it from the session before the service is
            // destroyed.
            MediaController.releaseFuture(notification);
        } finally {
            service.destroy();
            server.stop();
            // System properties live for the whole JVM, so clearing this one keeps it from leaking
            // into later tests.
            System.clearProperty("aegis.baseUrl");
        }
    }
}
