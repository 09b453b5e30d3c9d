/*
 * Tests VdoPreCacheManager as an app calls it: cacheVideo fills the streaming cache folder with
 * media data and records the poster's local path in DbAdapter, clearCache removes both, a later
 * DASH load reads its segments from the cache, and an unknown id caches nothing and queues no
 * work. The streaming cache is shared across the tests, so each test uses its own copy of sample1
 * and measures cache size as growth from a starting count. All waiting goes through await, which
 * runs the main looper until a supplier yields non-null; yes-or-no conditions are written as
 * true-or-null to fit it.
 */
package com.ralronia.aegis.player.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ralronia.aegis.HostRun;
import com.ralronia.aegis.VdoSdkInit;
import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerView;
import com.ralronia.aegis.stubs.HostMedia;
import com.ralronia.aegis.stubs.StandInServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Supplier;
import java.util.stream.Stream;

/** Pre-caching through VdoPreCacheManager, as an app calls it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PreCacheTest {

    private static StandInServer server;
    private Context context;

    /** The stand-in serves a copy of sample1 for each test, as the streaming cache is shared. */
    @BeforeClass
    public static void startServer() throws Exception {
        // One copy per test id (pcfill, pcfill2, pcclear, pcplay), so every test's URLs stay
        // distinct in the shared cache.
        server = HostRun.serve(HostRun.sampleCopies("pcfill", "pcfill2", "pcclear", "pcplay"));
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("aegis.baseUrl");
        server.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The test WorkManager is set up before SDK init; the unknown-id test later queries it for
        // queued work.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        VdoSdkInit.init(context);
    }

    /** Runs the main looper until the value is there. */
    private static <T> T await(Supplier<T> value) {
        HostRun.waitFor("value", () -> value.get() != null);
        // The supplier is called again after the wait, so it must stay non-null once it has
        // returned a value.
        return value.get();
    }

    /** Bytes of media data in the streaming cache's folder. */
    private long cachedBytes() {
        // Only .exo files under the "cache" folder are counted; before anything is cached the
        // folder may not exist, which counts as 0.
        Path dir = new File(DownloadUtil.getBaseDir(context), "cache").toPath();
        if (!Files.isDirectory(dir)) return 0;
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(f -> f.toString().endsWith(".exo")).mapToLong(f -> f.toFile().length()).sum();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private String cachedPoster(String id) {
        String url = server.baseUrl() + "/media/" + id + "/poster.png";
        // The database is keyed by the full poster URL; await holds until the pre-cache pass has
        // stored a path for it.
        return await(() -> DbAdapter.getInstance(context).getPreCacheFilePath(url));
    }

    private String cache(String id) throws Exception {
        server.issueOtp(id);
        VdoPreCacheManager.getInstance(context).cacheVideo(id);
        // Returning only once the poster path is stored makes this the point where a caching pass
        // is known to have reached the poster.
        return cachedPoster(id);
    }

    @Test
    public void cacheVideoFillsCacheWithSegmentsAndStoresPoster() throws Exception {
        long before = cachedBytes();
        long segments;
        // The total size of the source DASH .m4s segments is the least the cache must grow by; for
        // example 300000 bytes of segments needs a growth of 300000 or more.
        try (Stream<Path> files = Files.list(Paths.get("stubs/host/media/sample1/dash"))) {
            segments = files.filter(f -> f.toString().endsWith(".m4s")).mapToLong(f -> f.toFile().length()).sum();
        }
        String poster = cache("pcfill");
        assertNotNull(poster);
        assertTrue(new File(poster).exists());
        // Waits until the cache has grown by at least the segment total, as caching may still be
        // writing when the poster is stored.
        assertNotNull(await(() -> cachedBytes() - before >= segments ? true : null));
        // Both media's poster URLs end in "poster.png"; each keeps its own file.
        assertNotEquals(poster, cache("pcfill2"));
    }

    @Test
    public void clearCacheEmptiesIt() throws Exception {
        String poster = cache("pcclear");
        assertTrue(cachedBytes() > 0);
        VdoPreCacheManager.getInstance(context).clearCache();
        // Checked right after clearCache, so the folder, the poster file and its database entry
        // must already be gone.
        assertEquals(0, cachedBytes());
        assertFalse(new File(poster).exists());
        assertNull(DbAdapter.getInstance(context).getPreCacheFilePath(server.baseUrl() + "/media/pcclear/poster.png"));
    }

    @Test
    public void laterLoadInPlayerHostReadsSegmentsFromCache() throws Exception {
        cache("pcplay");
        // Taken after pre-caching; an unchanged count after the load shows no segment was fetched
        // from the server again.
        long segmentRequests = segmentRequests("pcplay");
        HostMedia.installDecoders();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VdoPlayerView view = new VdoPlayerView(activity);
        activity.setContentView(view);
        HostMedia.createSurfaces(view);
        VdoPlayer[] player = new VdoPlayer[1];
        // A dynamic proxy implements the listener: only onInitializationSuccess is acted on,
        // hashCode returns 0 and equals compares identity, because the default null would fail for
        // their primitive return types.
        view.initialize((PlayerHost.InitializationListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PlayerHost.InitializationListener.class}, (o, m, a) -> {
                    if (m.getName().equals("onInitializationSuccess")) player[0] = (VdoPlayer) a[1];
                    return m.getName().equals("hashCode") ? 0 : m.getName().equals("equals") ? o == a[0] : null;
                }));
        await(() -> player[0]);
        StandInServer.Otp otp = server.issueOtp("pcplay");
        player[0].load(new VdoInitParams.Builder().setOtp(otp.otp()).setPlaybackInfo(otp.playbackInfo())
                .setTechOverride(new String[]{"dash"}).build());
        assertNotNull(await(() -> player[0].getPlaybackState() == VdoPlayer.STATE_READY ? true : null));
        assertEquals(segmentRequests, segmentRequests("pcplay"));
        // This class has no tearDown, so the test releases its own player.
        view.releasePlayer();
    }

    private static long segmentRequests(String id) {
        // Counts only GET requests for the id's DASH .m4s segments.
        return server.requests().stream().filter(r -> r.startsWith("GET /media/" + id + "/dash/") && r.endsWith(".m4s")).count();
    }

    @Test
    public void unknownMediaIdLeavesCacheUntouched() throws Exception {
        long before = cachedBytes();
        VdoPreCacheManager.getInstance(context).cacheVideo("nosuchvideo");
        // Waits until the server has seen the meta request for the unknown id, so the caching
        // attempt is known to have run.
        assertNotNull(await(() -> server.requests().stream().filter(r -> r.startsWith("GET /api/meta/o/nosuchvideo")).findAny().orElse(null)));
        // Drains whatever that failed request posted to the main looper before checking the cache
        // and the work queue.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, cachedBytes());
        // No VideoPreloadWorker work, tagged with its class name, may be queued for a video whose
        // meta failed.
        assertEquals(0, androidx.work.WorkManager.getInstance(context)
                .getWorkInfosByTag(com.ralronia.aegis.player.internal.cache.VideoPreloadWorker.class.getName()).get().size());
    }
}
