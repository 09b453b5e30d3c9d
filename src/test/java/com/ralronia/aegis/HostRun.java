package com.ralronia.aegis;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoTimeLine;
import com.ralronia.aegis.stubs.StandInServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** What the tests share: media for the stand-in server, waiting on the main looper, a player host's events. */
public final class HostRun {
    private HostRun() {
    }

    /** Copies the folder from (and all below it) to to. */
    public static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target);
            }
        }
    }

    /** A new temporary media folder holding a copy of the sample video under each id. */
    public static Path sampleCopies(String... ids) throws IOException {
        Path media = Files.createTempDirectory("aegis-media");
        for (String id : ids) copy(Paths.get("stubs/host/media/sample1"), media.resolve(id));
        return media;
    }

    /** Starts the stand-in server on a free port, serving media, and points the SDK at it. */
    public static StandInServer serve(Path media) throws IOException {
        StandInServer server = StandInServer.start(0, media);
        System.setProperty("aegis.baseUrl", server.baseUrl());
        return server;
    }

    /** Runs the main looper while the SDK's and the stand-in's threads work, until done. */
    public static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Robolectric gives each test a new application but keeps static fields; this clears one so
     * the SDK starts it again, as in a new process.
     */
    static void newProcess(Class<?> owner, String field, Object value) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Events initialize(PlayerHost host) {
        Events events = new Events();
        host.initialize(new PlayerHost.InitializationListener() {
            @Override
            public void onInitializationSuccess(PlayerHost h, VdoPlayer p, boolean playable) {
                events.player = p;
                p.addPlaybackEventListener(events);
            }

            @Override
            public void onInitializationFailure(PlayerHost h, ErrorDescription error) {
                events.initError = error;
            }

            @Override
            public void onDeInitializationSuccess() {
            }
        });
        waitFor("player", () -> events.player != null || events.initError != null);
        return events;
    }

    /** What the SDK reported to the app. */
    static class Events implements VdoPlayer.PlaybackEventListener {
        volatile VdoPlayer player;
        volatile ErrorDescription initError;
        volatile boolean loaded;
        volatile int state;
        volatile ErrorDescription error;

        /** The code of the first load or playback error, 0 while there is none. */
        int errorCode() {
            return error == null ? 0 : error.errorCode;
        }

        @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) { state = playbackState; }
        @Override public void onSeekTo(long t) { }
        @Override public void onProgress(long t) { }
        @Override public void onBufferUpdate(long t) { }
        @Override public void onPlaybackSpeedChanged(float s) { }
        @Override public void onLoading(VdoInitParams p) { }
        @Override public void onLoaded(VdoInitParams p) { loaded = true; }
        @Override public void onLoadError(VdoInitParams p, ErrorDescription e) { if (error == null) error = e; }
        @Override public void onMediaEnded(VdoInitParams p) { }
        @Override public void onError(VdoInitParams p, ErrorDescription e) { if (error == null) error = e; }
        @Override public void onTracksChanged(Track[] available, Track[] selected) { }
        @Override public void onMetaDataLoaded(PlayerOption o) { }
        @Override public void onTimelineChanged(VdoTimeLine t, int reason) { }
    }
}
