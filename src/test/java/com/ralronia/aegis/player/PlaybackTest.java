/*
 * Tests online playback through both player hosts, a support fragment and a view, against a local
 * server that serves sample1 and a "broken" copy of it. Each test builds its host on a fresh
 * activity, creates the host's surfaces and gets its player from initialize, which registers an
 * Events listener. It then calls load and waits with waitFor until the fields Events keeps show
 * the expected state, position, speed or error. setUp prepares decoders, the test WorkManager and
 * the SDK before each activity is built. tearDown destroys the activity, releases any view's
 * player and drains the main looper so no release work spills into the next test.
 */
package com.ralronia.aegis.player;

import static com.ralronia.aegis.HostRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ralronia.aegis.HostRun;
import com.ralronia.aegis.VdoSdkInit;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.stubs.HostMedia;
import com.ralronia.aegis.stubs.StandInServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Online playback from a player host, as an app does it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Shared by every test in the class; started once in startServer and stopped in stopServer.
     */
    private static StandInServer server;
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity activity;
    /**
     * Only the view tests assign this; in the fragment tests it stays null, which is why tearDown
     * checks it.
     */
    private VdoPlayerView view;

    /** The stand-in serves sample1 and "broken", a copy of it whose second segments are gone. */
    @BeforeClass
    public static void startServer() throws IOException {
        Path media = HostRun.sampleCopies("sample1", "broken");
        // The same segment goes from both renditions, so whichever one the player picks fails
        // after its first segment.
        Files.delete(media.resolve("broken/hls/v0/seg_001.ts"));
        Files.delete(media.resolve("broken/hls/v1/seg_001.ts"));
        server = HostRun.serve(media);
    }

    @AfterClass
    public static void stopServer() {
        // The server stops first, and then the aegis.baseUrl property is cleared so it does not
        // reach later test classes.
        server.stop();
        System.clearProperty("aegis.baseUrl");
    }

    /** The shared player is released after each test, as leaving the app would. */
    @After
    public void tearDown() {
        controller.destroy();
        // Fragment tests never set view, so the release runs only when a view test built one.
        if (view != null) view.releasePlayer();
        // Runs the tasks that destroy and release posted to the main looper before the next test
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        HostMedia.installDecoders();
        // The test WorkManager is set up before VdoSdkInit.init is called on the same application.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        VdoSdkInit.init(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume, so fragments can be
        // committed to it and views attached.
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void supportFragmentPlaysOtpAndReportsSeekAndSpeed() {
        VdoPlayerSupportFragment fragment = new VdoPlayerSupportFragment();
        // commitNow adds the fragment at once, so requireView on the next line already has its
        // view.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        HostMedia.createSurfaces(fragment.requireView());
        Events events = new Events();
        VdoPlayer player = initialize(fragment, events);

        StandInServer.Otp otp = server.issueOtp("sample1");
        player.load(new VdoInitParams.Builder().setOtp(otp.otp()).setPlaybackInfo(otp.playbackInfo())
                .setTechOverride(new String[]{"h6"}).build());
        // Both conditions are needed: onLoaded can come before the state reaches READY.
        waitFor("ready", () -> events.loaded && events.state == VdoPlayer.STATE_READY);
        assertNotNull(events.options);
        assertTrue(player.getAvailableTracks().length > 0);

        // Seek and speed take effect asynchronously, so the wait checks the values reported back
        // through onProgress and onPlaybackSpeedChanged.
        player.seekTo(1500);
        player.setPlaybackSpeed(1.5f);
        waitFor("speed and position", () -> events.speed == 1.5f && events.position >= 1500);
    }

    @Test
    public void viewPlaysPlainMediaUrl() {
        view = new VdoPlayerView(activity);
        activity.setContentView(view);
        HostMedia.createSurfaces(view);
        Events events = new Events();
        VdoPlayer player = initialize(view, events);

        // Taken before load; the same count afterwards shows that a plain media URL plays without
        // any meta request.
        long metaRequests = metaRequests();
        player.load(new VdoInitParams.Builder()
                .configureMediaSource(server.baseUrl() + "/media/sample1/hls/master.m3u8").build());
        // A position over 500 ms shows playback moved forward, not just that the player reached
        // READY.
        waitFor("playing", () -> events.state == VdoPlayer.STATE_READY && events.position > 500);
        assertEquals(metaRequests, metaRequests());
    }

    @Test
    public void viewPlaysWithToken() {
        view = new VdoPlayerView(activity);
        activity.setContentView(view);
        HostMedia.createSurfaces(view);
        Events events = new Events();
        VdoPlayer player = initialize(view, events);

        player.load(VdoInitParams.createParamsWithToken(server.issueToken("sample1"), "sample1"));
        waitFor("playing", () -> events.state == VdoPlayer.STATE_READY && events.position > 500);
        // Token loads must pass the token as a query parameter of the meta request.
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("/api/meta/") && r.contains("token=")));
    }

    /** A pause asked for while the media still loads holds once the player attaches. */
    @Test
    public void pauseBeforeLoadHoldsOnceAttached() {
        view = new VdoPlayerView(activity);
        activity.setContentView(view);
        HostMedia.createSurfaces(view);
        Events events = new Events();
        VdoPlayer player = initialize(view, events);

        player.load(VdoInitParams.createParamsWithToken(server.issueToken("sample1"), "sample1"));
        // Called right after load, while the media is still loading and before any player is
        // attached.
        player.setPlayWhenReady(false);
        waitFor("ready", () -> events.loaded && events.state == VdoPlayer.STATE_READY);
        // Lets 500 ms of main-looper time pass after READY, so a delayed start would show in
        // playWhenReady or the position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(player.getPlayWhenReady());
        assertEquals(0, player.getCurrentTime());
    }

    @Test
    public void unknownOtpEndsInLoadError() {
        view = new VdoPlayerView(activity);
        activity.setContentView(view);
        HostMedia.createSurfaces(view);
        Events events = new Events();
        VdoPlayer player = initialize(view, events);

        // An OTP the server never issued, paired with real playback info, so the failure comes
        // from the OTP alone.
        player.load(VdoInitParams.createParamsWithOtp("not-issued", StandInServer.playbackInfo("sample1")));
        waitFor("load error", () -> events.loadError != null);
        assertEquals(4011, events.loadError.errorCode);
        assertEquals("invalid token or otp", events.loadError.errorMsg);
    }

    @Test
    public void missingSegmentReachesOnError() {
        VdoPlayerSupportFragment fragment = new VdoPlayerSupportFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        HostMedia.createSurfaces(fragment.requireView());
        Events events = new Events();
        VdoPlayer player = initialize(fragment, events);

        StandInServer.Otp otp = server.issueOtp("broken");
        player.load(new VdoInitParams.Builder().setOtp(otp.otp()).setPlaybackInfo(otp.playbackInfo())
                .setTechOverride(new String[]{"h6"}).build());
        // The meta loads fine here, so the missing segment arrives through onError rather than
        // onLoadError.
        waitFor("playback error", () -> events.error != null);
        assertEquals(5112, events.error.errorCode);
        // the message is the one the server's error catalogue gives for the code
        assertEquals("a part of the video could not be loaded", events.error.errorMsg);
    }

    /**
     * Returns the host's player once onInitializationSuccess has run; the one-element array lets
     * the callback hand it out, and waitFor runs the main looper until then. The listener is added
     * inside the success callback, before any load, so no event is missed. A failed initialization
     * becomes an AssertionError carrying its error code.
     */
    static VdoPlayer initialize(PlayerHost host, Events events) {
        VdoPlayer[] player = new VdoPlayer[1];
        host.initialize(new PlayerHost.InitializationListener() {
            @Override
            public void onInitializationSuccess(PlayerHost h, VdoPlayer p, boolean playable) {
                player[0] = p;
                p.addPlaybackEventListener(events);
            }

            @Override
            public void onInitializationFailure(PlayerHost h, ErrorDescription error) {
                throw new AssertionError("init failed: " + error.errorCode);
            }

            @Override
            public void onDeInitializationSuccess() {
            }
        });
        waitFor("player", () -> player[0] != null);
        return player[0];
    }

    /**
     * Counts every recorded request whose line contains the meta path.
     */
    private static long metaRequests() {
        return server.requests().stream().filter(r -> r.contains("/api/meta/")).count();
    }

    /** What the SDK reported to the app. */
    static class Events implements VdoPlayer.PlaybackEventListener {
        volatile boolean loaded;
        volatile int state;
        volatile long position;
        volatile float speed = 1f;
        volatile PlayerOption options;
        volatile ErrorDescription loadError;
        volatile ErrorDescription error;
        volatile Track[] selected;
        volatile VdoTimeLine timeline;

        @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) { state = playbackState; }
        @Override public void onSeekTo(long t) { }
        @Override public void onProgress(long t) { position = t; }
        @Override public void onBufferUpdate(long t) { }
        @Override public void onPlaybackSpeedChanged(float s) { speed = s; }
        @Override public void onLoading(VdoInitParams p) { }
        @Override public void onLoaded(VdoInitParams p) { loaded = true; }
        @Override public void onLoadError(VdoInitParams p, ErrorDescription e) { loadError = e; }
        @Override public void onMediaEnded(VdoInitParams p) { }
        @Override public void onError(VdoInitParams p, ErrorDescription e) { error = e; }
        @Override public void onTracksChanged(Track[] available, Track[] selected) { this.selected = selected; }
        @Override public void onMetaDataLoaded(PlayerOption o) { options = o; }
        @Override public void onTimelineChanged(VdoTimeLine t, int reason) { timeline = t; }
    }
}
