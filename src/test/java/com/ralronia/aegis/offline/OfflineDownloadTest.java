package com.ralronia.aegis.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.ralronia.aegis.VdoSdkInit;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadService;
import com.ralronia.aegis.stubs.HostMedia;
import com.ralronia.aegis.stubs.ShadowMediaDrm;
import com.ralronia.aegis.stubs.StandInServer;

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

import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaDrm.class)
public class OfflineDownloadTest {

    private static StandInServer server;
    private Context context;
    private ServiceController<VdoDownloadService> service;
    private int startId;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(0, Paths.get("stubs/host/media"));
        System.setProperty("aegis.baseUrl", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("aegis.baseUrl");
        server.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        HostMedia.installDecoders();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        VdoSdkInit.init(context);
    }

    /**
     * Runs the main looper, playing the system's part of starting the download service for each
     * intent the SDK sends it, until the value is there (or 30 s pass).
     */
    private <T> T await(Supplier<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        T v;
        while ((v = value.get()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(VdoDownloadService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            Thread.sleep(20);
        }
        return v;
    }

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
        assertEquals(3000, options.mediaInfo.duration);
        int audio = 0, video = 0;
        for (Track t : options.availableTracks) {
            if (t.type == 1) audio++;
            if (t.type == 2) video++;
        }
        assertEquals(1, audio);
        assertEquals(2, video);
    }

    @Test
    public void unknownOtpGivesOptionsError() throws Exception {
        Object result = fetchOptions("0123456789abcdef", StandInServer.playbackInfo("sample1"));
        assertTrue(String.valueOf(result), result instanceof ErrorDescription);
        assertEquals(4011, ((ErrorDescription) result).errorCode);
    }

    /** Enqueues the first video and the audio track of sample1 and waits for onCompleted. */
    private DownloadStatus downloadSample(VdoDownloadManager manager, Events events) throws Exception {
        StandInServer.Otp otp = server.issueOtp("sample1");
        DownloadOptions options = (DownloadOptions) fetchOptions(otp.otp(), otp.playbackInfo());
        int video = -1, audio = -1;
        for (int i = 0; i < options.availableTracks.length; i++) {
            if (options.availableTracks[i].type == 2 && video < 0) video = i;
            if (options.availableTracks[i].type == 1) audio = i;
        }
        DownloadRequest request = new DownloadRequest.Builder(
                new DownloadSelections(options, new int[]{video, audio})).setNotificationTitle("sample").build();
        manager.addEventListener(events);
        manager.enqueueV2(request);
        return await(() -> events.completed != null ? events.completed : events.failed);
    }

    @Test
    public void enqueuedSelectionDownloadsSegmentsAndCompletes() throws Exception {
        Events events = new Events();
        DownloadStatus status = downloadSample(VdoDownloadManager.getInstance(context), events);
        assertNotNull(status);
        assertEquals(String.valueOf(status.reasonDescription), VdoDownloadManager.STATUS_COMPLETED, status.status);
        assertTrue(server.requests().contains("GET /media/sample1/dash/chunk-2-003.m4s"));
        assertEquals("sample1", events.queued);
    }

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
