package com.ralronia.aegis.core.work;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.workers.ApiUsageDataSyncer;

import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton that records SDK calls made from app code and schedules the periodic
 * usage sync.
 */
public final class ThreadChecker {
    private static ThreadChecker instance;

    private static String packageName;

    private DbAdapter dbAdapter;

    private ThreadChecker(Context context) {
        //only asserting that the singleton is not accessed using the constructor.
        // This class will be initialised in its `getInstance` method
        if (instance == null) {
            this.dbAdapter = DbAdapter.getInstance(context);

            return;
        }

        // Throws if an instance already exists, so getInstance() stays the only path that creates
        // one.
        throw new RuntimeException("Singleton class Logger can only be accessed by `getInstance()` method");
    }

    public static synchronized ThreadChecker getInstance(Context context) {
        //only one instance of Logger will be stored in the memory
        if (instance == null && context != null) {
            packageName = context.getPackageName();
            instance = new ThreadChecker(context);

            //Defining constraints using the Constraints. Builder class
            //the sync runs over the network, so this constraint requires the device to be connected
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            // Runs about every 120 minutes, within the last 15 minutes of each period, and only
            // with a network connection. The first run comes no sooner than 15 minutes after
            // enqueueing. Linear backoff retries after 120, 240, 360 minutes and so on.
            PeriodicWorkRequest request =
                    new PeriodicWorkRequest.Builder(ApiUsageDataSyncer.class,
                            120,
                            TimeUnit.MINUTES,
                            15,
                            TimeUnit.MINUTES)
                            .setConstraints(constraints)  // setting the constraints
                            .setInitialDelay(15, TimeUnit.MINUTES)
                            .setBackoffCriteria(
                                    BackoffPolicy.LINEAR,
                                    120,
                                    TimeUnit.MINUTES
                            )
                            .build();

            // With KEEP, an already enqueued work under this name keeps its schedule. Changes to
            // the request above then do not apply to it.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("ApiUsageDataSyncer",
                    ExistingPeriodicWorkPolicy.KEEP, request);
        }
        return instance;

    }

    public void recordCaller() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // The frames above this method's own differ by runtime (a device adds VMStack's), so it
        // finds its own frame: the next is the SDK method to record and the one after its caller.
        // These offsets assume recordCaller is called directly; adding a wrapper shifts them.
        int self = 0;
        while (self < stackTraceElements.length
                && !ThreadChecker.class.getName().equals(stackTraceElements[self].getClassName())) {
            self++;
        }
        if (stackTraceElements.length > self + 2) {
            StackTraceElement caller = stackTraceElements[self + 1];
            String callerPkg = stackTraceElements[self + 2].getClassName();

            // Records only calls whose caller's class name contains the app package name.
            // packageName is set by getInstance().
            if (callerPkg.contains(packageName)) {
                String methodName = caller.getMethodName();
                String className = caller.getClassName();

                this.dbAdapter.recordUsage(methodName, className);
            }

        }


    }
}
