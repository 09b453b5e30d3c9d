/*
 * Builds a test screen around the player UI fragment. Setup provides an AppCompat activity, a test
 * WorkManager, a validated Wi-Fi network, media decoders and SDK initialization, then attaches the
 * fragment to the activity's content. playing initializes the fragment's player and waits for the
 * init listener to store it. It then loads sample1 with an OTP from the server and a config that
 * turns on caption search and the clear storage option, returning once the player is ready with a
 * known duration. Tests find views, sheets and rows through the helpers and call close when done.
 */
package com.ralronia.aegis.ui.view;

import static com.ralronia.aegis.HostRun.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ralronia.aegis.HostRun;
import com.ralronia.aegis.VdoSdkInit;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.stubs.HostMedia;
import com.ralronia.aegis.stubs.StandInServer;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * An app screen holding VdoPlayerUIFragment, playing the stand-in server's sample1.
 */
public final class UiHost {

    /** The app's activity. */
    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate, so the MaterialComponents theme is in place
            // before any view is inflated.
            setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }
    }

    public final StandInServer server;
    public final ActivityController<HostActivity> controller;
    public final HostActivity activity;
    public final VdoPlayerUIFragment fragment;
    /**
     * Not final: it stays null until the init listener assigns it.
     */
    public VdoPlayer player;

    private UiHost(StandInServer server) {
        this.server = server;
        // WorkManager is initialized before VdoSdkInit.init and the fragment, so any WorkManager
        // use during setup finds the test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        // The host is on Wi-Fi, with validated internet.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached to the active network, so code that checks connectivity
        // sees a validated Wi-Fi link.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        HostMedia.installDecoders();
        VdoSdkInit.init(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        activity = controller.get();
        fragment = new VdoPlayerUIFragment();
        // commitNow adds the fragment synchronously, so its view exists when the constructor
        // returns.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
    }

    /** Starts the stand-in server on 127.0.0.1 and points the SDK's hosts at it. */
    public static StandInServer startServer() throws Exception {
        StandInServer server = HostRun.serve(Paths.get("stubs/host/media"));
        return server;
    }

    /** The fragment on screen, its player initialized and sample1 loaded. */
    public static UiHost playing(StandInServer server) {
        return playing(server, new HashMap<>());
    }

    /** As above, with the app's further player options in config. */
    public static UiHost playing(StandInServer server, HashMap<String, Object> config) {
        UiHost host = new UiHost(server);
        host.fragment.initialize(new PlayerHost.InitializationListener() {
            @Override
            public void onInitializationSuccess(PlayerHost h, VdoPlayer player, boolean restored) {
                // Stored for the wait below; the restored flag is not used.
                host.player = player;
            }

            @Override
            public void onInitializationFailure(PlayerHost h, ErrorDescription error) {
                // Failing here reports the error code and message instead of leaving only a
                // missing player.
                throw new AssertionError("init failed: " + error.errorCode + " " + error.errorMsg);
            }

            @Override
            public void onDeInitializationSuccess() {
            }
        });
        HostMedia.createSurfaces(host.fragment.requireView());
        waitFor("player", () -> host.player != null);
        StandInServer.Otp otp = server.issueOtp("sample1");
        // The app turns on the player options the stand-in's meta leaves off.
        config.put("enableCaptionSearch", true);
        config.put("showClearStorageOption", true);
        host.player.load(VdoInitParams.createParamsWithOtp(otp.otp(), otp.playbackInfo())
                .getBuilder().updateConfig(config).build());
        // The test only proceeds once the player is in STATE_READY and reports a positive
        // duration.
        waitFor("loaded", () -> host.player.getPlaybackState() == VdoPlayer.STATE_READY
                && host.player.getDuration() > 0);
        return host;
    }

    /** The app leaves the screen: the activity is paused, stopped and destroyed. */
    public void close() {
        controller.pause().stop().destroy();
        // Idling after destroy runs teardown work that was posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public <T extends View> T view(int id) {
        // The search starts from the root view, so views anywhere in the window are found,
        // including any moved out of the fragment's own layout.
        return fragment.requireView().getRootView().findViewById(id);
    }

    /** The sheet or dialog fragment shown by the player UI under tag. */
    public Fragment sheet(String tag) {
        // Idles first so pending fragment transactions commit. Returns null when no fragment has
        // that tag.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** Clicks the row of a sheet's list whose text contains label. */
    public static void clickRow(RecyclerView list, String label) {
        // The list is measured and laid out at 1000×2000 by hand, so RecyclerView creates row
        // views. Only rows that fit are searched, and the first one containing label is clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text(row).contains(label)) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no laid-out row contains label.
        throw new AssertionError("no row " + label);
    }

    /**
     * Collects TextView text depth first, with each child's text followed by '|'. A row holding
     * "Video speed" and "1.5x" gives "Video speed|1.5x|". Views that are neither text nor groups
     * add an empty string.
     */
    private static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(text(((ViewGroup) v).getChildAt(i))).append('|');
        }
        return s.toString();
    }
}
