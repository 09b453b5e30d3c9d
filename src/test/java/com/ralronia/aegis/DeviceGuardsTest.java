/*
 * Plays a video from StandInServer in a VdoPlayerView inside a Robolectric activity and checks
 * that two device conditions end playback with an SDK error code. An added display while
 * external-display blocking is on gives 1204 and a paused player. ADB enabled together with
 * setAllowAdbDebugging(false) gives 1202. One server serves the whole class, while each test
 * builds a fresh view and player in setUp and releases them in tearDown. HostRun.Events collects
 * the player and the first reported error.
 */
package com.ralronia.aegis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayerView;
import com.ralronia.aegis.stubs.HostMedia;
import com.ralronia.aegis.stubs.StandInServer;

import java.io.IOException;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

/** The external-display and ADB checks stop online playback. */
@RunWith(RobolectricTestRunner.class)
public class DeviceGuardsTest {
    /**
     * Static so that the single server started in startServer lives across every test of the class
     * and is stopped once in stopServer.
     */
    private static StandInServer server;
    private Context context;
    private VdoPlayerView view;

    @BeforeClass
    public static void startServer() throws IOException {
        server = HostRun.serve(Paths.get("stubs/host/media"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("aegis.baseUrl");
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        HostMedia.installDecoders();
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        VdoSdkInit.init(context);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        view = new VdoPlayerView(activity);
        activity.setContentView(view);
        // createSurfaces runs after setContentView, so the view is already attached to the
        // activity's window when its surfaces are made.
        HostMedia.createSurfaces(view);
    }

    /** As an app does when its screen goes, so the next test starts a new player. */
    @After
    public void tearDown() {
        view.packUp();
        view.releasePlayer();
    }

    @Test
    public void addedDisplayPausesWith1204() {
        ExternalDisplayMonitor.init(context);
        // Blocking is switched on through a static call, so the finally block switches it off
        // again and later tests are not stopped by displays.
        ExternalDisplayMonitor.setExternalDisplayBlockingEnabled(true);
        try {
            HostRun.Events events = HostRun.initialize(view);
            StandInServer.Otp otp = server.issueOtp("sample1");
            events.player.load(new VdoInitParams.Builder().setOtp(otp.otp()).setPlaybackInfo(otp.playbackInfo()).build());
            // The display is added only after the video has loaded, so the error comes from the
            // monitor reacting during playback and not from the load itself.
            HostRun.waitFor("loaded", () -> events.loaded);

            ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
            HostRun.waitFor("display error", () -> events.error != null);

            // errorCode reports only the first load or playback error, so a later error cannot
            // replace the expected 1204.
            assertEquals(1204, events.errorCode());
            assertFalse(events.player.getPlayWhenReady());
        } finally {
            ExternalDisplayMonitor.setExternalDisplayBlockingEnabled(false);
        }
    }

    @Test
    public void adbOnStopsWith1202() {
        // ADB is turned on in global settings before the player loads, and the load then disallows
        // ADB debugging, so the check fires without any display change.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        HostRun.Events events = HostRun.initialize(view);
        StandInServer.Otp otp = server.issueOtp("sample1");
        events.player.load(new VdoInitParams.Builder().setOtp(otp.otp()).setPlaybackInfo(otp.playbackInfo())
                .setAllowAdbDebugging(false).build());
        HostRun.waitFor("adb error", () -> events.error != null);

        assertEquals(1202, events.errorCode());
    }
}
