/*
 * Polls on the main thread whether ADB is enabled and calls the listener each time it is. It
 * reschedules itself every three to six seconds until stop() clears the listener and removes any
 * pending run.
 */
package com.ralronia.aegis.core.adb;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;

public final class AdbPoller implements Runnable {
    private final Context context;
    private final int pollIntervalMs;
    private final Handler handler;
    private final Random random;

    private Listener listener;

    public AdbPoller(final Context context) {
        this.context = context;
        pollIntervalMs = 3000;
        handler = new Handler(Looper.getMainLooper());
        random = new Random();
    }

    @Override
    public void run() {
        if (AdbChecker.isAdbEnabled(context)) {
            if (listener != null) listener.onAdbEnabled();
        }
        // A null listener means stop() has run, so the poll chain ends here instead of posting
        // itself again.
        if (listener == null)
            return;
        // add a random extra delay of 0-3 secs to the poll interval
        final int delay = random.nextInt(4);
        // For example, nextInt returning 2 gives 3000 + 2 * 1000 = 5000 ms before the next check.
        handler.postDelayed(this, pollIntervalMs + delay * 1000);
    }

    public void startPolling(Listener listener) {
        this.listener = listener;
        handler.postDelayed(this, pollIntervalMs);
    }

    public void stop() {
        listener = null;
        handler.removeCallbacks(this);
    }

    public interface Listener {
        void onAdbEnabled();
    }
}
