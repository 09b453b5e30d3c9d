/*
 * Checks that an uncaught exception on any thread is stored as a crash record and later uploaded.
 * The test starts StandInServer and resets VdoCrashlytics' initialized flag so that initialize
 * installs its handler again. It then crashes a thread, polls DbAdapter until the record appears,
 * releases the queued "CrashLogSyncer" work and waits for the server to receive the log. The
 * upload must carry the stack trace, and the local crash log must be empty afterwards.
 */
package com.ralronia.aegis;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.model.CrashRecord;
import com.ralronia.aegis.stubs.StandInServer;

import java.nio.file.Paths;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashSyncTest {

    @Test
    public void uncaughtExceptionReachesTheCrashEndpoint() throws Exception {
        StandInServer server = HostRun.serve(Paths.get("stubs/host/media"));
        try {
            Context context = RuntimeEnvironment.getApplication();
            WorkManagerTestInitHelper.initializeTestWorkManager(context);
            // Robolectric keeps static fields between tests, so without clearing the flag
            // initialize could return early and no handler of its own would catch the crash.
            HostRun.newProcess(VdoCrashlytics.class, "initialized", false);
            VdoCrashlytics.initialize(context);

            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("crash for the stand-in");
            });
            crashing.start();
            // join waits until the thread has died, so the exception has gone through the default
            // uncaught handler before the database is polled.
            crashing.join();
            HostRun.waitFor("crash record", () -> DbAdapter.getInstance(context).getCrashLogs().stream()
                    .anyMatch(r -> ((CrashRecord) r).getStackTrace().contains("crash for the stand-in")));

            // The sync enqueued at the start runs once the network is there.
            UUID sync = WorkManager.getInstance(context).getWorkInfosForUniqueWork("CrashLogSyncer").get().get(0).getId();
            // Test WorkManager holds constrained work until its constraints are marked met; only
            // then does the sync worker run.
            WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(sync);
            HostRun.waitFor("crash upload", () -> !server.received("/api/crash/log").isEmpty());

            assertTrue(server.received("/api/crash/log").get(0).contains("crash for the stand-in"));
            assertTrue(DbAdapter.getInstance(context).getCrashLogs().isEmpty());
        } finally {
            server.stop();
            // HostRun.serve set this property to the server's address; clearing it keeps that
            // address out of later tests.
            System.clearProperty("aegis.baseUrl");
        }
    }
}
