/*
 * Runs the player UI under Robolectric with the Cast framework replaced by shadow classes, and
 * checks that a cast session hands playback to the receiver. A single server is started for the
 * whole class. It serves a copy of sample1 whose options.json turns caption search on. Before each
 * test a fresh UiHost is already playing that media, a session is started through the shadow
 * session manager, and setup waits until the receiver has recorded a load and the cast player
 * reports a duration. Tests drive the fragment's castPlayer or the expanded controls activity,
 * then read results from the receiver's loads, the session volume, the usage log or the local
 * player.
 */
package com.ralronia.aegis.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;


import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.framework.CastContext;
import com.ralronia.aegis.HostRun;
import com.ralronia.aegis.R;
import com.ralronia.aegis.cast.CastVdoPlayer;
import com.ralronia.aegis.cast.internal.CustomExpandedControlsActivity;
import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.model.UsageRecord;
import com.ralronia.aegis.stubs.StandInServer;
import com.ralronia.aegis.stubs.cast.ShadowCastContext;
import com.ralronia.aegis.stubs.cast.ShadowCastSession;
import com.ralronia.aegis.stubs.cast.ShadowGoogleApiAvailability;
import com.ralronia.aegis.stubs.cast.ShadowRemoteMediaClient;
import com.ralronia.aegis.stubs.cast.ShadowSession;
import com.ralronia.aegis.stubs.cast.ShadowSessionManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Casting from the player UI to the stand-in receiver registered by the test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowCastContext.class, ShadowSessionManager.class,
        ShadowSession.class, ShadowCastSession.class, ShadowRemoteMediaClient.class})
public class CastTest {
    // Shared by every test in the class: it is started once before them and stopped once after
    // them.
    private static StandInServer server;
    // A new host is built in castSession for each test and closed in close.
    private UiHost host;
    // Shadow session manager of the host activity's CastContext. Tests use it to start and end
    // sessions and to read the load requests the receiver recorded.
    private ShadowSessionManager sessions;

    @After
    public void close() {
        // Pauses, stops and destroys the host activity, so the next test starts from a new screen.
        host.close();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // sample1 with player options that turn caption search on.
        Path media = HostRun.sampleCopies("sample1");
        // The options file is written before the server starts, so every test in the class sees
        // caption search enabled in the media's options.
        Files.writeString(media.resolve("sample1/options.json"), "{\"enableCaptionSearch\": true}");
        server = HostRun.serve(media);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void castSession() {
        // sample1 is loaded and ready on the local player before any cast session exists.
        host = UiHost.playing(server);
        sessions = ShadowCastContext.get(host.activity).sessionManager();
        sessions.startSession("Living Room TV");
        // There are two waits: the first for a load request to reach the receiver, the second for
        // the cast player to know the duration. Tests rely on that duration, for example the
        // forward button check compares the position with it.
        HostRun.waitFor("cast load", () -> !sessions.receiver().loads().isEmpty());
        HostRun.waitFor("cast loaded", () -> host.fragment.castPlayer.getDuration() > 0);
    }

    /** A session switches the UI to CastVdoPlayer, which loads the stand-in's media on the receiver. */
    @Test
    public void sessionLoadsMediaOnReceiver() throws Exception {
        // While casting, the local control view is gone, the cast view is visible, and the local
        // player is not set to play.
        assertEquals(View.GONE, host.view(R.id.vdo_player_control_view).getVisibility());
        assertEquals(View.VISIBLE, host.view(R.id.player_cast_view).getVisibility());
        assertTrue(!host.player.getPlayWhenReady());

        // The first load the receiver recorded carries the DASH manifest URL plus custom data:
        // playbackInfo, a Widevine license URL and a meta JSON.
        MediaLoadRequestData load = sessions.receiver().loads().get(0);
        MediaInfo media = load.getMediaInfo();
        assertEquals(server.baseUrl() + "/media/sample1/dash/manifest.mpd", media.getContentId());
        JSONObject custom = media.getCustomData();
        // issueOtp is called again only to read the playbackInfo expected for sample1. The
        // assertion requires the cast player to have sent that same value.
        assertEquals(server.issueOtp("sample1").playbackInfo(), custom.getString("playbackInfo"));
        assertTrue(custom.getString("licenseUrl").startsWith(server.baseUrl() + "/api/license/wv/"));
        // meta is stored as a JSON string inside the custom data, so it is parsed a second time to
        // read the title.
        assertEquals("sample1", new JSONObject(custom.getString("meta")).getString("title"));
    }

    /** Pause, seek and play reach the receiver and come back through PlaybackEventListener. */
    @Test
    public void pauseSeekAndPlayReachReceiver() {
        // The receiver starts as the local player was (playing or not): start from paused.
        host.fragment.castPlayer.setPlayWhenReady(false);
        // The wait for paused comes before the listener is attached, so the recorder only sees
        // transitions caused by the calls below.
        HostRun.waitFor("receiver paused", () -> !host.fragment.castPlayer.getPlayWhenReady());
        Recorder events = new Recorder();
        host.fragment.castPlayer.addPlaybackEventListener(events);
        host.fragment.castPlayer.setPlayWhenReady(true);
        HostRun.waitFor("playing", () -> events.playing);
        // Pause, then seek to 1500 ms. The paused flag can only latch after playing was seen, so
        // it marks this pause and not the starting state.
        host.fragment.castPlayer.setPlayWhenReady(false);
        host.fragment.castPlayer.seekTo(1500);
        HostRun.waitFor("paused", () -> events.paused);
        // The main looper runs 1.1 s of scheduled tasks, which the test relies on to deliver an
        // onProgress after the seek. Because playback is paused, the last reported position must
        // be the seek target, 1500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1500, events.progress);

        // The app's calls are recorded under CastVdoPlayer's public method that it called.
        List<String> used = new ArrayList<>();
        // Each record becomes key + "." + value, which the assertions read as class name and
        // method name. The list doubles as the failure message, so a mismatch shows what was
        // logged.
        for (Object r : DbAdapter.getInstance(host.activity).getUsageLog()) {
            used.add(((UsageRecord) r).getKey() + "." + ((UsageRecord) r).getValue());
        }
        assertTrue(used.toString(), used.contains(CastVdoPlayer.class.getName() + ".setPlayWhenReady"));
        // The log must not name checkThread, even though the test drove setPlayWhenReady and
        // seekTo.
        assertFalse(used.toString(), used.contains(CastVdoPlayer.class.getName() + ".checkThread"));
    }

    /** The connect view opens the expanded controls, whose buttons act on the receiver. */
    @Test
    public void expandedControlsActOnReceiver() {
        // Robolectric records the intent from the connect view instead of starting the activity,
        // so the test builds CustomExpandedControlsActivity from that intent itself.
        host.view(R.id.deviceInfo).performClick();
        Intent opened = shadowOf(host.activity).getNextStartedActivity();
        ActivityController<CustomExpandedControlsActivity> screen =
                Robolectric.buildActivity(CustomExpandedControlsActivity.class, opened).setup();
        CustomExpandedControlsActivity expanded = screen.get();
        // The wait expects this click to leave the receiver paused.
        expanded.findViewById(R.id.iv_play_pause).performClick();
        HostRun.waitFor("paused from expanded controls", () -> !host.fragment.castPlayer.getPlayWhenReady());
        // The assertion expects the position to end exactly at the duration, so a forward jump
        // past the end of this short sample stops there.
        expanded.findViewById(R.id.ivForward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(host.fragment.castPlayer.getDuration(), host.fragment.castPlayer.getCurrentTime());

        // The mute button opens a volume dialog. Setting the progress alone commits nothing, so
        // the listener's onStopTrackingTouch is called by hand. Progress 40 is expected to become
        // session volume 0.4.
        expanded.findViewById(R.id.iv_mute_unmute).performClick();
        SeekBar volume = ShadowDialog.getLatestDialog().findViewById(R.id.seek_bar_volume);
        volume.setProgress(40);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertEquals(0.4, CastContext.getSharedInstance(host.activity).getSessionManager()
                .getCurrentCastSession().getVolume(), 0.001);
        // The dialog and the expanded activity are torn down here, because close only destroys the
        // host activity.
        ShadowDialog.getLatestDialog().dismiss();
        screen.pause().stop().destroy();
    }

    /** Caption search in the expanded controls lists the matching cues; a tap seeks the receiver there. */
    @Test
    public void expandedControlsSearchCaptions() {
        // Paused first, so the receiver stays at the cue's start after the tap and the wait can
        // compare against exactly 2000.
        host.fragment.castPlayer.setPlayWhenReady(false);
        host.view(R.id.deviceInfo).performClick();
        ActivityController<CustomExpandedControlsActivity> screen = Robolectric.buildActivity(
                CustomExpandedControlsActivity.class, shadowOf(host.activity).getNextStartedActivity()).setup();
        screen.get().findViewById(R.id.iv_caption_search).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        ((SearchView) search.findViewById(R.id.et_search)).setQuery("TE", false);
        RecyclerView results = search.findViewById(R.id.rv_search_result);
        HostRun.waitFor("search results", () -> results.getAdapter().getItemCount() > 0);
        // Both cue texts contain a lowercase "te" ("test", "pattern", "steady"), so the uppercase
        // query "TE" matches them only if matching ignores case.
        assertEquals(2, results.getAdapter().getItemCount()); // "This is a test pattern", "with a steady tone"
        // Tapping the row must close the search dialog and seek the receiver to that cue's start,
        // 2000 ms.
        UiHost.clickRow(results, "steady tone");
        assertFalse(search.isShowing());
        HostRun.waitFor("seek to cue", () -> host.fragment.castPlayer.getCurrentTime() == 2000);
        screen.pause().stop().destroy();
    }

    /** Ending the session returns to local playback at the cast position. */
    @Test
    public void endingSessionResumesLocally() {
        // Paused at 2000 ms, and the looper is given 1.1 s, so the cast player has reported that
        // position before the session ends.
        host.fragment.castPlayer.setPlayWhenReady(false);
        host.fragment.castPlayer.seekTo(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        sessions.endSession(true);
        // The tolerance is strict, so any local position from 1901 to 2099 ms passes.
        HostRun.waitFor("local position", () -> Math.abs(host.player.getCurrentTime() - 2000) < 100);
        assertEquals(View.VISIBLE, host.view(R.id.vdo_player_control_view).getVisibility());
        assertEquals(View.GONE, host.view(R.id.player_cast_view).getVisibility());
    }

    // Records only what the tests read: whether playback was seen to start, whether it then
    // stopped, and the last progress position. Every other callback is ignored. progress starts at
    // -1, so a missing onProgress fails the comparison with 1500.
    private static final class Recorder implements com.ralronia.aegis.player.VdoPlayer.PlaybackEventListener {
        boolean paused, playing;
        long progress = -1;

        @Override public void onPlayerStateChanged(boolean playWhenReady, int state) {
            // Both flags only ever go from false to true. playing latches on playWhenReady with
            // state 3. paused latches only once playing is set, when playWhenReady is false in
            // that same state.
            playing |= playWhenReady && state == 3;
            paused |= playing && !playWhenReady && state == 3;
        }
        @Override public void onProgress(long position) {
            progress = position;
        }
        @Override public void onSeekTo(long position) {}
        @Override public void onBufferUpdate(long buffered) {}
        @Override public void onPlaybackSpeedChanged(float speed) {}
        @Override public void onLoading(com.ralronia.aegis.player.VdoInitParams p) {}
        @Override public void onLoaded(com.ralronia.aegis.player.VdoInitParams p) {}
        @Override public void onLoadError(com.ralronia.aegis.player.VdoInitParams p, com.ralronia.aegis.media.ErrorDescription e) {}
        @Override public void onMediaEnded(com.ralronia.aegis.player.VdoInitParams p) {}
        @Override public void onError(com.ralronia.aegis.player.VdoInitParams p, com.ralronia.aegis.media.ErrorDescription e) {}
        @Override public void onTracksChanged(com.ralronia.aegis.media.Track[] a, com.ralronia.aegis.media.Track[] s) {}
        @Override public void onMetaDataLoaded(com.ralronia.aegis.media.PlayerOption o) {}
        @Override public void onTimelineChanged(com.ralronia.aegis.player.VdoTimeLine t, int r) {}
    }
}
