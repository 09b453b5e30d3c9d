package com.ralronia.aegis.player;

import static com.ralronia.aegis.HostRun.copy;
import static com.ralronia.aegis.player.PlaybackTest.initialize;
import static com.ralronia.aegis.HostRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ralronia.aegis.HostRun;
import com.ralronia.aegis.VdoSdkInit;
import com.ralronia.aegis.core.interceptors.RetryInterceptor;
import com.ralronia.aegis.core.playback.CaptionView;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.PlaybackTest.Events;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.stubs.HostMedia;
import com.ralronia.aegis.stubs.StandInServer;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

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

/** The jobs around playback, as an app reaches them through VdoPlayer, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AroundPlaybackTest {
    private static StandInServer server;
    private static Path media;
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity activity;
    private VdoPlayerView view;

    /**
     * Serves sample1 (its captions with a titled signature, header lines, a NOTE block and a
     * two-line cue ending in a tag), sample2 (a copy whose captions the tests spoil), sample3 (a
     * copy whose player options keep the speed and quality across sessions and set a caption style,
     * its top rendition declared at 192 kbps)
     * and long1 (HLS only, 400 s, as resume positions are kept only for videos of 5 minutes or more).
     */
    @BeforeClass
    public static void startServer() throws IOException {
        media = HostRun.sampleCopies("sample1");
        Files.writeString(media.resolve("sample1/captions/en.vtt"), "WEBVTT - sample captions\n"
                + "Kind: captions\nLanguage: en\n\nNOTE written for the test\n\n"
                + "00:00:00.000 --> 00:00:02.000\nHello from the\n<i>stand-in server</i>\n");
        copy(media.resolve("sample1"), media.resolve("sample2"));
        copy(media.resolve("sample1"), media.resolve("sample3"));
        Files.writeString(media.resolve("sample3/options.json"), "{\"conserveSpeedAcrossSession\": true, "
                + "\"conserveQualityAcrossSession\": true, \"captionGlobalStyles\": {\"color\": \"#FFFF00\", "
                + "\"backgroundColor\": \"#80000000\", \"captionScaleFactor\": 2, \"captionMaxFont\": 1.5}}");
        Path master = media.resolve("sample3/hls/master.m3u8");  // renditions further apart than the kept margin
        Files.writeString(master, Files.readString(master).replace("BANDWIDTH=92400", "BANDWIDTH=192400"));
        copy(Paths.get("stubs/host/media/sample1/hls"), media.resolve("long1/hls"));
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int i = 0; i < 400; i++) playlist.append("#EXT-X-DISCONTINUITY\n#EXTINF:1.0,\nseg_00").append(i % 3).append(".ts\n");
        Files.writeString(media.resolve("long1/hls/v0/index.m3u8"), playlist + "#EXT-X-ENDLIST\n");
        Files.writeString(media.resolve("long1/hls/v1/index.m3u8"), playlist + "#EXT-X-ENDLIST\n");
        server = HostRun.serve(media);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("aegis.baseUrl");
    }

    @Before
    public void setUp() {
        HostMedia.installDecoders();
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        VdoSdkInit.init(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        view = new VdoPlayerView(activity);
        activity.setContentView(view);
        HostMedia.createSurfaces(view);
    }

    @After
    public void tearDown() {
        controller.destroy();
        view.releasePlayer();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private VdoInitParams.Builder params(String videoId) {
        StandInServer.Otp otp = server.issueOtp(videoId);
        return new VdoInitParams.Builder().setOtp(otp.otp()).setPlaybackInfo(otp.playbackInfo())
                .setTechOverride(new String[]{"h6"});
    }

    private VdoPlayer play(VdoInitParams params, Events events) {
        VdoPlayer player = initialize(view, events);
        player.load(params);
        waitFor("ready", () -> events.loaded && events.state == VdoPlayer.STATE_READY);
        return player;
    }

    /** Tracks: a chosen rendition is reported back as selected; SET_ADAPTIVE makes it adaptive again. */
    @Test
    public void selectedVideoTrackIsReportedBack() {
        Events events = new Events();
        VdoPlayer player = play(params("sample1").build(), events);
        Track lowest = null;
        for (Track t : player.getAvailableTracks()) {
            if (t.type == Track.TYPE_VIDEO && (lowest == null || t.bitrate < lowest.bitrate)) lowest = t;
        }
        assertNotNull(lowest);
        assertTrue(lowest.label, lowest.label.startsWith("69 kbps"));  // the meta's default quality labels
        player.setSelectedTracks(new Track[]{lowest});
        int bitrate = lowest.bitrate;
        waitFor("selection", () -> events.selected != null && videoBitratesAre(events.selected, bitrate));
        assertFalse(player.isAdaptive());
        player.setSelectedTracks(new Track[]{Track.SET_ADAPTIVE});
        assertTrue(player.isAdaptive());
    }

    /**
     * A bitrate cap below the top rendition keeps the player on the lower one; the next load on
     * the same player, with no cap, adapts over all renditions again.
     */
    @Test
    public void maxVideoBitrateCapsTheRendition() {
        Events events = new Events();
        VdoPlayer player = play(params("sample1").setMaxVideoBitrateKbps(80).build(), events);
        waitFor("capped selection", () -> events.selected != null && videoBitratesAre(events.selected, 70400));
        player.load(params("sample1").setMaxVideoBitrateKbps(0).build());
        waitFor("uncapped selection", () -> events.selected != null
                && Stream.of(events.selected).anyMatch(t -> t.bitrate == 92400));
    }

    /** Quality memory: with conserveQualityAcrossSession, a rendition chosen in one session caps the next. */
    @Test
    public void chosenQualityIsKeptForTheNextSession() {
        Events events = new Events();
        VdoPlayer player = play(params("sample3").build(), events);
        waitFor("adaptive start", () -> events.selected != null && Stream.of(events.selected).anyMatch(t -> t.bitrate == 192400));
        player.setSelectedTracks(Stream.of(player.getAvailableTracks())
                .filter(t -> t.type == Track.TYPE_VIDEO && t.bitrate == 70400).toArray(Track[]::new));
        waitFor("selection", () -> videoBitratesAre(events.selected, 70400));
        view.releasePlayer();  // a new session with a new player, as when the app comes back
        view = new VdoPlayerView(activity);
        activity.setContentView(view);
        HostMedia.createSurfaces(view);
        Events next = new Events();
        play(params("sample3").build(), next);
        waitFor("playing", () -> next.position > 500);  // past the initial track selection
        assertTrue(videoBitratesAre(next.selected, 70400));
    }

    private static boolean videoBitratesAre(Track[] tracks, int bitrate) {
        return tracks != null && Stream.of(tracks).filter(t -> t.type == Track.TYPE_VIDEO)
                .map(t -> t.bitrate).distinct().toList().equals(List.of(bitrate));
    }

    /** Captions: the selected caption's cues are searched case-insensitively, across lines. */
    @Test
    public void captionSearchFindsTextOfSelectedCaption() {
        VdoPlayer player = play(params("sample1").build(), new Events());
        Search search = Search.in(player, "STAND-IN");
        assertEquals(null, search.error);
        assertEquals(1, search.found.size());
        assertEquals("Hello from the stand-in server", search.found.get(0).getText());
    }

    /** A preferred language the video has no captions in falls back to the default caption. */
    @Test
    public void unknownCaptionLanguageFallsBackToDefault() {
        Events events = new Events();
        play(params("sample1").setPreferredCaptionsLanguage("zz").build(), events);
        waitFor("caption", () -> events.selected != null
                && Stream.of(events.selected).anyMatch(t -> t.type == Track.TYPE_CAPTIONS && "en".equals(t.language)));
    }

    /** An unparsable file, a file gone from the server and no caption selected each have their error. */
    @Test
    public void captionSearchReportsEachFailure() throws IOException {
        Events events = new Events();
        VdoPlayer player = play(params("sample2").build(), events);
        Path vtt = media.resolve("sample2/captions/en.vtt");
        Files.writeString(vtt, "not a caption file\n");
        assertEquals(SubtitleSearchListener.Error.UNABLE_TO_PARSE_CAPTION_FILE, Search.in(player, "x").error);
        Files.delete(vtt);
        assertEquals(SubtitleSearchListener.Error.NETWORK_ERROR, Search.in(player, "x").error);
        player.setSelectedTracks(new Track[]{Track.DISABLE_CAPTIONS});
        waitFor("captions off", () -> Stream.of(events.selected).noneMatch(t -> t.type == Track.TYPE_CAPTIONS));
        assertEquals(SubtitleSearchListener.Error.CAPTION_NOT_SELECTED, Search.in(player, "x").error);
    }

    /** Caption style: the meta's captionGlobalStyles are what the view's CaptionView draws with. */
    @Test
    public void metaCaptionStyleIsShown() throws ReflectiveOperationException {
        play(params("sample3").build(), new Events());
        SubtitleView subtitles = (SubtitleView) find(view, CaptionView.class).getChildAt(0);
        CaptionStyleCompat style = (CaptionStyleCompat) field(subtitles, "style");
        assertEquals(Color.YELLOW, style.foregroundColor);
        assertEquals(0x80000000, style.backgroundColor);
        // the scale factor 2, held to the meta's maximum of 1.5
        assertEquals(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * 1.5f, (float) field(subtitles, "defaultTextSize"), 1e-6f);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup g && i < g.getChildCount(); i++) {
            T found = find(g.getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** media3's SubtitleView keeps its style and size private. */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Chapters and timeline: the meta's chapters arrive with the options; the window tells the time. */
    @Test
    public void chaptersAndTimelineReachTheApp() {
        Events events = new Events();
        play(params("sample1").build(), events);
        assertEquals(2, events.options.getChapters().size());
        assertEquals("Ending", events.options.getChapters().get(1).getTitle());
        VdoTimeLine.VdoWindow window = events.timeline.getWindow(0);
        assertTrue(Math.abs(window.getCurrentUnixTimeMs() - System.currentTimeMillis()) < 60_000);
    }

    /** Resume: a position seeked to is offered to the AutoResumeCallback when the video loads again. */
    @Test
    public void storedPositionIsOfferedOnTheNextLoad() {
        Events events = new Events();
        VdoPlayer player = play(params("long1").enableAutoResume().build(), events);
        long[] offered = {-1};
        player.setAutoResumeCallback(position -> offered[0] = position);
        player.seekTo(60_000);
        waitFor("seek", () -> events.position >= 60_000);
        player.load(params("long1").enableAutoResume().build());
        waitFor("offer", () -> offered[0] >= 0);
        // the position seeked to, or where it stood when the first load was left
        assertTrue(String.valueOf(offered[0]), offered[0] >= 60_000 && offered[0] < 65_000);
        assertFalse(player.getPlayWhenReady());
    }

    /** Speed memory: with the meta's conserveSpeedAcrossSession, the next load starts at the last speed. */
    @Test
    public void chosenSpeedIsKeptForTheNextLoad() {
        Events events = new Events();
        VdoPlayer player = play(params("sample3").build(), events);
        player.setPlaybackSpeed(1.5f);
        waitFor("speed", () -> events.speed == 1.5f);
        events.loaded = false;
        player.load(params("sample3").build());
        waitFor("loaded again", () -> events.loaded);
        assertEquals(1.5f, player.getPlaybackSpeed(), 0f);
    }

    /** Retry: after a failed load, retry fetches the meta again and plays. */
    @Test
    public void retryAfterFailedLoadRefetchesTheMeta() throws IOException {
        Events events = new Events();
        VdoPlayer player = initialize(view, events);
        player.load(params("late1").build());
        waitFor("load error", () -> events.loadError != null);
        assertEquals(5135, events.loadError.errorCode);
        copy(media.resolve("sample1"), media.resolve("late1"));
        player.retry();
        waitFor("ready", () -> events.state == VdoPlayer.STATE_READY);
        assertEquals(2, server.requests().stream().filter(r -> r.contains("/api/meta/o/late1")).count());
    }

    /** Fallback hosts: an unknown host gives way to the next one on every request, not once for all. */
    @Test
    public void everyRequestTriesItsOwnHostBeforeTheFallback() throws IOException {
        List<String> failed = new CopyOnWriteArrayList<>();
        String fallback = server.baseUrl().substring("http://".length());
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new RetryInterceptor(List.of(fallback), (url, e) -> failed.add(url)))
                .dns(host -> {
                    if (host.equals("meta.unknown.invalid")) throw new UnknownHostException(host);
                    return Dns.SYSTEM.lookup(host);
                }).build();
        String url = "http://meta.unknown.invalid:" + fallback.split(":")[1] + "/media/sample1/chapters.vtt";
        for (int i = 0; i < 2; i++) {
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                assertEquals(200, response.code());
            }
        }
        assertEquals(2, failed.size());
    }

    /** Analytics: the session is opened with a PUT and later records are PATCHed to it. */
    @Test
    public void analyticsSessionIsOpenedAndUpdated() {
        play(params("sample1").build(), new Events());
        waitFor("session patch", () -> server.requests().stream().anyMatch(r -> r.startsWith("PATCH /api/session/")));
        assertTrue(server.requests().contains("PUT /api/session/"));
        assertTrue(server.received("/api/session/").get(0).contains("\"session\""));
    }

    /** One caption search, waited for on the main looper. */
    private static final class Search implements SubtitleSearchListener {
        volatile List<SubtitleCue> found;
        volatile Error error;

        static Search in(VdoPlayer player, String query) {
            Search search = new Search();
            player.searchInSelectedSubtitle(query, search);
            waitFor("search", () -> search.found != null || search.error != null);
            return search;
        }

        @Override public void onResult(List<SubtitleCue> results) { found = results; }
        @Override public void onError(Error e) { error = e; }
    }
}
