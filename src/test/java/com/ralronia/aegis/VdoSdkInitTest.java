/*
 * Checks that one call to VdoSdkInit.init performs each setup step. Afterwards an
 * ErrorMessageProvider instance exists, AppInfo reports this application's package, the default
 * uncaught exception handler has been replaced, and exactly one "CrashLogSyncer" unique work is
 * enqueued.
 */
package com.ralronia.aegis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import android.content.Context;


import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ralronia.aegis.core.config.AppInfo;
import com.ralronia.aegis.core.config.ErrorMessageProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VdoSdkInitTest {

    @Test
    public void initJoinsEveryStep() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        // Read before init so that assertNotSame can prove init installed a different handler.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

        VdoSdkInit.init(context);

        assertNotNull(ErrorMessageProvider.peekInstance());
        assertEquals(context.getPackageName(), AppInfo.AppInfoProvider.get(null).getPackageName());
        assertNotSame(before, Thread.getDefaultUncaughtExceptionHandler());
        List<WorkInfo> sync = WorkManager.getInstance(context).getWorkInfosForUniqueWork("CrashLogSyncer").get();
        // Exactly one entry: the crash sync is enqueued as unique work and is not duplicated.
        assertEquals(1, sync.size());
    }
}
