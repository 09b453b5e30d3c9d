package com.ralronia.aegis;

import android.content.Context;
import android.os.AsyncTask;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.workers.CrashLogSyncer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Records uncaught exceptions as crash records in the SDK's database, and has
 * {@link CrashLogSyncer} send the stored records.
 */
public final class VdoCrashlytics {
    private static boolean initialized = false;

    private VdoCrashlytics() {
    }

    public static synchronized void initialize(Context context) {
        if (initialized) return;
        final Context appContext = context.getApplicationContext();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            DbAdapter.getInstance(appContext).logCrash(throwable, "thread: " + thread.getName(), false);
            // logCrash writes on AsyncTask's serial executor: wait for it before the process ends.
            CountDownLatch written = new CountDownLatch(1);
            AsyncTask.execute(written::countDown);
            try {
                written.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            if (previous != null) previous.uncaughtException(thread, throwable);
        });

        // Sends the records left by earlier runs once the network is there.
        OneTimeWorkRequest sync = new OneTimeWorkRequest.Builder(CrashLogSyncer.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .build();
        WorkManager.getInstance(appContext)
                .enqueueUniqueWork("CrashLogSyncer", ExistingWorkPolicy.KEEP, sync);
        initialized = true;
    }
}
