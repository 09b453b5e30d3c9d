package com.ralronia.aegis.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.ralronia.aegis.stubs.HostMedia;
import com.ralronia.aegis.stubs.StandInServer;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the example app under Robolectric: the stand-in server (as the app's backend and the
 * SDK's servers), the host's stand-in decoders and surfaces, then ExampleActivity for a few
 * seconds of playback; with -Dexample.ui=true, in the SDK's full player UI.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start(0, Paths.get("stubs/host/media"));
        System.setProperty("aegis.baseUrl", server.baseUrl());
        HostMedia.installDecoders();
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());

        StandInServer.Otp otp = server.issueOtp("sample1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("otp", otp.otp()).putExtra("playbackInfo", otp.playbackInfo())
                .putExtra("ui", Boolean.getBoolean("example.ui"));
        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        HostMedia.createSurfaces(app.get().getWindow().getDecorView());

        long end = System.currentTimeMillis() + 8_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        app.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }
}
