/*
 * Drives the SDK's offline path end to end under Robolectric against a local server from HostRun.
 * Each test fetches DownloadOptions for an issued OTP, picks track indexes, hands a request to
 * VdoDownloadManager and waits for listener events, with some tests going on to query, pause,
 * remove or play the saved copy. await is the one pump for all of this: it advances the main
 * looper and delivers each pending start intent to VdoDownloadService, unless holdService is set
 * so a test can act before the service runs. The server, the sample copies, the download folder
 * and the byte counts are static, set once in startServer and shared by every test.
 */
package com.ralronia.aegis.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.C;
import androidx.media3.extractor.mp4.PsshAtomUtil;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ralronia.aegis.HostRun;
import com.ralronia.aegis.VdoSdkInit;
import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadService;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerSetting;
import com.ralronia.aegis.player.VdoPlayerView;
import com.ralronia.aegis.workers.DeleteOfflineMediaWorker;
import com.ralronia.aegis.stubs.HostMedia;
import com.ralronia.aegis.stubs.ShadowMediaDrm;
import com.ralronia.aegis.stubs.StandInServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaDrm.class)
public class OfflineDownloadTest {

    /**
     * Static so startServer can set it; the DRM playback test swaps in its own server and puts
     * this one back in a finally block.
     */
    private static StandInServer server;
    private static Path media;
    /** The download folder the app chooses through VdoPlayerSetting. */
    private static Path location;
    /** Size of sample1's 3 s of first video and audio, as served. */
    private static long SAMPLE_BYTES;
    /** What a download of them stores: the segments and the manifest. */
    private static long STORED_BYTES;
    private Context context;
    private ServiceController<VdoDownloadService> service;
    private int startId;
    /** While set, intents for the download service wait, as they would for a busy system. */
    private boolean holdService;

    /**
     * The SDK's download manager lives for the whole process, so each test downloads its own copy
     * of sample1.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // Separate copies give each download test its own media id, so one test's saved entry
        // never satisfies another test's query or events.
        media = HostRun.sampleCopies("sample1", "dlquery", "dlpause", "dlremove", "dlworker", "drmplay", "drmexpire", "dlsaved", "dlplace");
        // Init plus three chunks for representations 0 and 2, eight files in all; these are what
        // downloadSample's first-video-and-audio selection fetches, so a completed download's
        // bytesDownloaded must equal this sum.
        for (String f : new String[]{"init-0", "chunk-0-001", "chunk-0-002", "chunk-0-003", "init-2",
                "chunk-2-001", "chunk-2-002", "chunk-2-003"}) {
            SAMPLE_BYTES += Files.size(media.resolve("sample1/dash/" + f + ".m4s"));
        }
        // "drm*" carry a Widevine ContentProtection (a PSSH naming one key id) on their video set.
        ByteBuffer kid = ByteBuffer.wrap("aegis-offline-k1".getBytes(StandardCharsets.US_ASCII));
        String pssh = Base64.getEncoder().encodeToString(PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID,
                new UUID[]{new UUID(kid.getLong(), kid.getLong())}, null));
        for (String id : new String[]{"drmplay", "drmexpire"}) {
            Path mpd = media.resolve(id + "/dash/manifest.mpd");
            // replaceFirst edits only the first video AdaptationSet, and $1 re-emits its opening
            // tag so the ContentProtection element lands as its first child.
            Files.writeString(mpd, Files.readString(mpd).replaceFirst("(<AdaptationSet[^>]*contentType=\"video\"[^>]*>)",
                    "$1<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\">"
                            + "<cenc:pssh xmlns:cenc=\"urn:mpeg:cenc:2013\">" + pssh + "</cenc:pssh></ContentProtection>"));
        }
        // A fresh temporary folder, so storedBytes counts only files written by these tests.
        location = Files.createTempDirectory("aegis-location");
        // The tests expect the .exo files of one download to total the served segments plus the
        // manifest.
        STORED_BYTES = SAMPLE_BYTES + Files.size(media.resolve("sample1/dash/manifest.mpd"));
        // Started only after the manifests have been edited and the byte counts taken.
        server = HostRun.serve(media);
    }

    @AfterClass
    public static void stopServer() {
        // The DRM playback test sets this property back to the shared server's URL; clearing it
        // keeps it from outliving this class.
        System.clearProperty("aegis.baseUrl");
        server.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Clears ShadowMediaDrm state between tests, such as licences marked expired by
        // expireOfflineLicences.
        ShadowMediaDrm.reset();
        HostMedia.installDecoders();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // The host's network is up and validated, as media3's download requirements ask.
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // The test WorkManager lets the worker test mark a delayed request as ready instead of
        // waiting out its real delay.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        // Set before the SDK first opens its download folder, which is then fixed for the process.
        new VdoPlayerSetting.Builder().setDownloadLocation(location.toString()).build().applySettings(context);
        VdoSdkInit.init(context);
    }

    @After
    public void tearDown() {
        // The service exists only once await has delivered an intent, so tests that never download
        // leave it null.
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Runs the main looper, playing the system's part of starting the download service for each
     * intent the SDK sends it, until the value is there (or 30 s pass).
     */
    private <T> T await(Supplier<T> value) throws InterruptedException {
        // On timeout await returns null, which the callers' assertNotNull or instanceof checks
        // then report.
        long end = System.currentTimeMillis() + 30_000;
        T v;
        while ((v = value.get()) == null && System.currentTimeMillis() < end) {
            // Advances the main looper by 20 ms so posted and delayed callbacks run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Intent intent;
            // The first intent builds and creates the service, and each later one reaches the same
            // instance through startCommand with a rising startId, as the system would deliver it;
            // while holdService is set the intents stay queued.
            while (!holdService && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(VdoDownloadService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            // A real sleep gives network and download work on other threads time to progress,
            // since idling the looper does not run it.
            Thread.sleep(20);
        }
        return v;
    }

    /**
     * Returns DownloadOptions or an ErrorDescription, whichever callback fires, or null if neither
     * does within await's 30 s.
     */
    private Object fetchOptions(String otp, String playbackInfo) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        new OptionsDownloader(context).downloadOptionsWithOtp(otp, playbackInfo, null,
                new OptionsDownloader.Callback() {
                    @Override
                    public void onOptionsReceived(DownloadOptions options) {
                        result.set(options);
                    }

                    @Override
                    public void onOptionsNotReceived(ErrorDescription errDesc) {
                        result.set(errDesc);
                    }
                });
        return await(result::get);
    }

    @Test
    public void optionsForIssuedOtpListSampleTracks() throws Exception {
        StandInServer.Otp otp = server.issueOtp("sample1");
        Object result = fetchOptions(otp.otp(), otp.playbackInfo());
        assertTrue(String.valueOf(result), result instanceof DownloadOptions);
        DownloadOptions options = (DownloadOptions) result;
        assertEquals("sample1", options.mediaId);
        // The duration is in milliseconds: 3 s of sample gives 3000.
        assertEquals(3000, options.mediaInfo.duration);
        int audio = 0, video = 0;
        for (Track t : options.availableTracks) {
            // The counts below expect type 1 to be audio and type 2 to be video: one audio track
            // and two video tracks.
            if (t.type == 1) audio++;
            if (t.type == 2) video++;
        }
        assertEquals(1, audio);
        assertEquals(2, video);
    }

    @Test
    public void unknownOtpGivesOptionsError() throws Exception {
        // A well-formed but never issued OTP must fail with code 4011 rather than time out.
        Object result = fetchOptions("0123456789abcdef", StandInServer.playbackInfo("sample1"));
        assertTrue(String.valueOf(result), result instanceof ErrorDescription);
        assertEquals(4011, ((ErrorDescription) result).errorCode);
    }

    /** Enqueues the first video and the audio track of a sample and waits for onCompleted. */
    private DownloadStatus downloadSample(String id, VdoDownloadManager manager, Events events) throws Exception {
        StandInServer.Otp otp = server.issueOtp(id);
        DownloadOptions options = (DownloadOptions) fetchOptions(otp.otp(), otp.playbackInfo());
        // video keeps the first type 2 index because of the video < 0 guard, while audio ends on
        // the last type 1 index; either stays -1 if no such track exists.
        int video = -1, audio = -1;
        for (int i = 0; i < options.availableTracks.length; i++) {
            if (options.availableTracks[i].type == 2 && video < 0) video = i;
            if (options.availableTracks[i].type == 1) audio = i;
        }
        DownloadRequest request = new DownloadRequest.Builder(
                new DownloadSelections(options, new int[]{video, audio})).setNotificationTitle("sample").build();
        // The listener is added before enqueueV2 so that onQueued cannot be missed.
        manager.addEventListener(events);
        manager.enqueueV2(request);
        // Returns on completion or failure, so callers must still check the status.
        return await(() -> events.completed != null ? events.completed : events.failed);
    }

    @Test
    public void enqueuedSelectionDownloadsSegmentsAndCompletes() throws Exception {
        Events events = new Events();
        DownloadStatus status = downloadSample("sample1", VdoDownloadManager.getInstance(context), events);
        assertNotNull(status);
        assertEquals(String.valueOf(status.reasonDescription), VdoDownloadManager.STATUS_COMPLETED, status.status);
        // The last chunk of representation 2 was requested, so the second selected track was
        // fetched to its end.
        assertTrue(server.requests().contains("GET /media/sample1/dash/chunk-2-003.m4s"));
        assertEquals("sample1", events.queued);
    }

    @Test
    public void queryListsCompletedDownloadWithItsSize() throws Exception {
        VdoDownloadManager manager = VdoDownloadManager.getInstance(context);
        downloadSample("dlquery", manager, new Events());
        AtomicReference<List<DownloadStatus>> result = new AtomicReference<>();
        // Results arrive through a callback, so the list is read back through await.
        manager.query(new VdoDownloadManager.Query().setFilterByMediaId("dlquery")
                .setFilterByStatus(VdoDownloadManager.STATUS_COMPLETED), result::set);
        List<DownloadStatus> statuses = await(result::get);
        assertEquals(1, statuses.size());
        // bytesDownloaded counts the served segments only, not the manifest.
        assertEquals(SAMPLE_BYTES, statuses.get(0).bytesDownloaded);
    }

    @Test
    public void pausedDownloadResumesToCompletion() throws Exception {
        VdoDownloadManager manager = VdoDownloadManager.getInstance(context);
        Events events = new Events();
        manager.addEventListener(events);
        StandInServer.Otp otp = server.issueOtp("dlpause");
        DownloadOptions options = (DownloadOptions) fetchOptions(otp.otp(), otp.playbackInfo());
        // Holds the service so that stopDownload below is issued while the enqueue intent is still
        // waiting.
        holdService = true;
        manager.enqueueV2(new DownloadRequest.Builder(new DownloadSelections(options, new int[]{0})).build());
        // peekNextStartedService leaves the intent queued, so the wait ends once the SDK has asked
        // for the service.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        manager.stopDownload("dlpause");
        holdService = false;
        // events.changed keeps only the latest status, so this waits until that latest one is
        // STATUS_PAUSED.
        DownloadStatus paused = await(() -> events.changed != null
                && events.changed.status == VdoDownloadManager.STATUS_PAUSED ? events.changed : null);
        assertNotNull(paused);
        manager.resumeDownload("dlpause");
        assertNotNull(await(() -> events.completed));
    }

    @Test
    public void removeDeletesFilesAndEntry() throws Exception {
        VdoDownloadManager manager = VdoDownloadManager.getInstance(context);
        Events events = new Events();
        DownloadStatus completed = downloadSample("dlremove", manager, events);
        assertTrue(new File(completed.poster).exists());
        // Measured before removal so the check below can compare the folder's size against its
        // value with this download present.
        long stored = storedBytes();
        manager.remove("dlremove");
        assertEquals("dlremove", await(() -> events.deleted));
        assertFalse(new File(completed.poster).exists());
        assertNull(DownloadUtil.getDownloadHelper(context).getDownload("dlremove"));
        // Removal must free exactly one download's .exo bytes, segments and manifest.
        assertEquals(stored - STORED_BYTES, storedBytes());
    }

    /** A DRM download gets its offline licence and plays from storage with the stand-in stopped. */
    @Test
    public void savedDrmVideoPlaysOfflineWithStandInStopped() throws Exception {
        // A private server makes the licence request count belong to this test alone; the shared
        // one is restored in the finally block.
        StandInServer shared = server;
        server = HostRun.serve(media);
        try {
            downloadSample("drmplay", VdoDownloadManager.getInstance(context), new Events());
            // Exactly one licence request is made during the download.
            assertEquals(1, server.received("/api/license").size());
            // With the server stopped, playback can only succeed from the stored licence and
            // files.
            server.stop();
            assertEquals("ready", playOffline("drmplay"));
        } finally {
            server = shared;
            // Points aegis.baseUrl back at the shared server for the tests that follow.
            System.setProperty("aegis.baseUrl", shared.baseUrl());
        }
    }

    /** A saved licence whose time has run out stops offline play with 6187. */
    @Test
    public void expiredOfflineLicenceEndsIn6187() throws Exception {
        downloadSample("drmexpire", VdoDownloadManager.getInstance(context), new Events());
        // Makes the licences saved by ShadowMediaDrm report that their time has run out.
        ShadowMediaDrm.expireOfflineLicences();
        Object result = playOffline("drmexpire");
        assertTrue(String.valueOf(result), result instanceof ErrorDescription);
        // offlineErrors below collects every error callback, not just the first, so a repeated
        // report would make its size larger than one.
        assertEquals(6187, ((ErrorDescription) result).errorCode);
        // The app is told once.
        assertEquals(1, offlineErrors.size());
    }

    /** Every error that the last playOffline reported. */
    private final List<Object> offlineErrors = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Loads a saved video offline in a player view: "ready", or the first ErrorDescription. */
    private Object playOffline(String id) throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VdoPlayerView view = new VdoPlayerView(activity);
        activity.setContentView(view);
        // Gives the view the surfaces the player needs before it can reach the ready state.
        HostMedia.createSurfaces(view);
        AtomicReference<Object> result = new AtomicReference<>();
        // One listener for the host's initialization and the player's events.
        Object listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{
                PlayerHost.InitializationListener.class, VdoPlayer.PlaybackEventListener.class}, (o, m, a) -> {
            // One proxy answers both interfaces, so calls are told apart only by method name.
            String name = m.getName();
            // The second argument is the VdoPlayer; the same proxy is registered for playback
            // events before load, so no state change is missed.
            if (name.equals("onInitializationSuccess")) {
                ((VdoPlayer) a[1]).addPlaybackEventListener((VdoPlayer.PlaybackEventListener) o);
                ((VdoPlayer) a[1]).load(VdoInitParams.createParamsForOffline(id));
            }
            // Each error is recorded, but compareAndSet keeps only the first outcome as the
            // result.
            if (name.matches("onError|onLoadError|onInitializationFailure")) {
                offlineErrors.add(a[1]);
                result.compareAndSet(null, a[1]);
            }
            // Ready counts only if no error was reported first.
            if (name.equals("onPlayerStateChanged") && (int) a[1] == VdoPlayer.STATE_READY) result.compareAndSet(null, "ready");
            // hashCode returns 0 and equals compares identity so the proxy can sit in listener
            // collections; every other method gets null.
            return name.equals("hashCode") ? 0 : name.equals("equals") ? o == a[0] : null;
        });
        view.initialize((PlayerHost.InitializationListener) listener);
        try {
            return await(result::get);
        } finally {
            // Released even when await times out or throws, so the next test starts without a live
            // player.
            view.releasePlayer();
        }
    }

    /** The clear-storage sheet's deletion work removes a saved video once it may be deleted. */
    @Test
    public void deleteOfflineMediaWorkerRemovesDeletableItem() throws Exception {
        Events events = new Events();
        downloadSample("dlworker", VdoDownloadManager.getInstance(context), events);
        // The entry is stored with the flag set to true, and the worker is expected to act on it.
        DbAdapter.getInstance(context).insertDeletionEntry("dlworker", true);
        // The 30 minute delay is never waited out: setInitialDelayMet below lets the work run at
        // once.
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(DeleteOfflineMediaWorker.class)
                .setInputData(new androidx.work.Data.Builder().putString("media_id", "dlworker").build())
                .setInitialDelay(30, java.util.concurrent.TimeUnit.MINUTES).build();
        // get() blocks until WorkManager has accepted the request, so the test driver can find it
        // by id.
        WorkManager.getInstance(context).enqueue(work).getResult().get();
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(work.getId());
        assertEquals("dlworker", await(() -> events.deleted));
        assertNull(DownloadUtil.getDownloadHelper(context).getDownload("dlworker"));
        // The worker must also clear the deletion entry after removing the download.
        assertFalse(DbAdapter.getInstance(context).getDeletionEntryIds().contains("dlworker"));
    }

    /** A video saved without a licence goes through a bulk pause and resume and is listed as saved. */
    @Test
    public void pauseAllThenResumeAllCompletesSavedItem() throws Exception {
        VdoDownloadManager manager = VdoDownloadManager.getInstance(context);
        Events events = new Events();
        manager.addEventListener(events);
        StandInServer.Otp otp = server.issueOtp("dlsaved");
        DownloadOptions options = (DownloadOptions) fetchOptions(otp.otp(), otp.playbackInfo());
        holdService = true;
        // Uses saveOffline instead of enqueueV2; the service is held so the bulk pause is issued
        // before it starts.
        manager.saveOffline(new DownloadRequest.Builder(new DownloadSelections(options, new int[]{0})).build());
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        // This bulk pause is passed the media id.
        manager.pauseAllDownloads("dlsaved");
        holdService = false;
        assertNotNull(await(() -> events.changed != null
                && events.changed.status == VdoDownloadManager.STATUS_PAUSED ? events.changed : null));
        manager.resumeAllDownloads("dlsaved");
        assertNotNull(await(() -> events.completed));
        AtomicReference<List<DownloadStatus>> saved = new AtomicReference<>();
        // The saved list must hold exactly one entry once the download has completed.
        manager.getSavedMediaItems(new VdoDownloadManager.Query().setFilterByMediaId("dlsaved"), saved::set);
        assertEquals(1, await(saved::get).size());
    }

    /** A video's files land in the download folder set through VdoPlayerSetting. */
    @Test
    public void downloadLandsInLocationSetThroughSetting() throws Exception {
        // Compared as a difference because the folder also holds the downloads of other tests that
        // ran before this one.
        long before = storedBytes();
        downloadSample("dlplace", VdoDownloadManager.getInstance(context), new Events());
        assertEquals(before + STORED_BYTES, storedBytes());
    }

    /** Bytes of media data stored under the app's chosen download folder. */
    private long storedBytes() throws Exception {
        // Walks the folder recursively and sums only files ending in .exo; the stream is closed by
        // try-with-resources.
        try (Stream<Path> files = Files.walk(location)) {
            return files.filter(f -> f.toString().endsWith(".exo")).mapToLong(f -> f.toFile().length()).sum();
        }
    }

    /**
     * Holds only the latest value of each event; the fields are volatile because the SDK calls
     * these methods while await reads them on the test thread.
     */
    static final class Events implements VdoDownloadManager.EventListener {
        volatile String queued, deleted;
        volatile DownloadStatus completed, failed, changed;

        @Override
        public void onQueued(String mediaId, DownloadStatus downloadStatus) {
            queued = mediaId;
        }

        @Override
        public void onChanged(String mediaId, DownloadStatus downloadStatus) {
            changed = downloadStatus;
        }

        @Override
        public void onCompleted(String mediaId, DownloadStatus downloadStatus) {
            completed = downloadStatus;
        }

        @Override
        public void onFailed(String mediaId, DownloadStatus downloadStatus) {
            failed = downloadStatus;
        }

        @Override
        public void onDeleted(String mediaId) {
            deleted = mediaId;
        }
    }
}
