/*
 * Checks that calls to the SDK's public methods are counted and uploaded. With ThreadChecker's
 * static instance cleared, creating a VdoPlayerView and calling setResizeMode should record usage.
 * The "ApiUsageDataSyncer" unique work then sends that usage to StandInServer's usage endpoint.
 * The test releases the work's initial delay and constraints through the TestDriver. It expects
 * the uploaded JSON to hold a key naming setResizeMode and the local usage log to be empty
 * afterwards.
 */
package com.ralronia.aegis;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.work.ThreadChecker;
import com.ralronia.aegis.player.VdoPlayerView;
import com.ralronia.aegis.stubs.StandInServer;

import java.nio.file.Paths;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsageSyncTest {

    @Test
    public void publicCallsReachTheUsageEndpoint() throws Exception {
        StandInServer server = HostRun.serve(Paths.get("stubs/host/media"));
        try {
            Context context = RuntimeEnvironment.getApplication();
            WorkManagerTestInitHelper.initializeTestWorkManager(context);
            // Cleared so that the SDK creates the instance again in this test's application, as it
            // would in a new process.
            HostRun.newProcess(ThreadChecker.class, "instance", null);
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

            VdoPlayerView view = new VdoPlayerView(activity);
            view.setResizeMode(2);

            UUID sync = WorkManager.getInstance(context).getWorkInfosForUniqueWork("ApiUsageDataSyncer").get().get(0).getId();
            TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
            // Both the initial delay and the constraints must be marked met, or test WorkManager
            // keeps the work enqueued and the upload never happens.
            driver.setInitialDelayMet(sync);
            driver.setAllConstraintsMet(sync);
            HostRun.waitFor("usage upload", () -> !server.received("/api/usage/log/").isEmpty());

            // The uploaded body doubles as the failure message, so a mismatch shows exactly what
            // was sent.
            assertTrue(server.received("/api/usage/log/").get(0),
                    server.received("/api/usage/log/").get(0).contains("\"com.ralronia.aegis.player.VdoPlayerView.setResizeMode\":"));
            assertTrue(DbAdapter.getInstance(context).getUsageLog().isEmpty());
        } finally {
            server.stop();
            System.clearProperty("aegis.baseUrl");
        }
    }
}
