/*
 * Ties the player fragment to the activity's lifecycle. onCreate adds the fragment synchronously,
 * onStart has it initialize with this activity as listener, and the success callback attaches a
 * Printer and loads the video from the intent extras. Everything the SDK reports is printed to
 * standard output with the prefix "[example]".
 */
package com.ralronia.aegis.example;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralronia.aegis.VdoSdkInit;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerSupportFragment;
import com.ralronia.aegis.player.VdoTimeLine;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

/**
 * An app screen that plays one video. Its backend hands it an OTP and playbackInfo (the intent
 * extras "otp" and "playbackInfo"); it embeds the SDK's player fragment, loads the video and
 * prints what the SDK reports. With the extra "ui" true it shows the SDK's full player UI
 * (VdoPlayerUIFragment, with its controls) in place of the bare player fragment.
 */
public class ExampleActivity extends FragmentActivity implements PlayerHost.InitializationListener {

    /**
     * Both concrete choices are stored through this interface, and the field is cast to Fragment
     * when added.
     */
    private PlayerHost playerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean ui = getIntent().getBooleanExtra("ui", false);
        // The theme is set before super.onCreate, and only the full-UI path changes it.
        if (ui) setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        // The SDK is initialized before either player fragment is created.
        VdoSdkInit.init(this);
        playerFragment = ui ? new VdoPlayerUIFragment() : new VdoPlayerSupportFragment();
        // commitNow attaches the fragment before onCreate returns, so it already exists when
        // onStart calls initialize.
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, (Fragment) playerFragment).commitNow();
    }

    @Override
    protected void onStart() {
        // This runs on every start, so coming back to the screen initializes the fragment again.
        super.onStart();
        // the fragment has its view once the activity starts
        playerFragment.initialize(this);
    }

    @Override
    public void onInitializationSuccess(PlayerHost host, VdoPlayer player, boolean playable) {
        // The playable flag is not checked; the video is loaded either way.
        print("player ready");
        player.addPlaybackEventListener(new Printer());
        // A missing extra gives a null OTP or playbackInfo, which is passed on as is; the tech
        // override array holds a single entry.
        VdoInitParams params = new VdoInitParams.Builder()
                .setOtp(getIntent().getStringExtra("otp"))
                .setPlaybackInfo(getIntent().getStringExtra("playbackInfo"))
                .setTechOverride(new String[]{"h6"})
                .build();
        // The Printer is attached before load, so it reports the loading and loaded events as
        // well.
        player.load(params);
    }

    @Override
    public void onInitializationFailure(PlayerHost host, ErrorDescription errorDescription) {
        print("player failed: " + errorDescription);
    }

    @Override
    public void onDeInitializationSuccess() {
        print("player released");
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    private static String describe(Track[] tracks) {
        StringBuilder s = new StringBuilder();
        // Each track adds " type:bitrate" with a leading space; an empty array gives "", and a
        // track of type 2 at 128000 adds " 2:128000".
        for (Track t : tracks) s.append(' ').append(t.type).append(':').append(t.bitrate);
        return s.toString();
    }

    /** Prints each report of the SDK. */
    private static final class Printer implements VdoPlayer.PlaybackEventListener {
        /**
         * Starting at -1000 lets the first progress at 0 print, since 0 - (-1000) = 1000.
         */
        private long lastPrinted = -1000;

        @Override public void onPlayerStateChanged(boolean playWhenReady, int state) {
            print("state " + state + (playWhenReady ? " playing" : " paused"));
        }
        @Override public void onSeekTo(long t) { print("seek " + t); }
        @Override public void onProgress(long t) {
            // Positions print at most once per second of playback, and a backward jump prints at
            // once: after 3000, 3500 is skipped, 4000 prints, and 1200 prints.
            if (t - lastPrinted >= 1000 || t < lastPrinted) {
                lastPrinted = t;
                print("position " + t + " ms");
            }
        }
        /**
         * Buffer updates print nothing.
         */
        @Override public void onBufferUpdate(long t) { }
        @Override public void onPlaybackSpeedChanged(float speed) { print("speed " + speed); }
        @Override public void onLoading(VdoInitParams p) { print("loading"); }
        @Override public void onLoaded(VdoInitParams p) { print("loaded"); }
        @Override public void onLoadError(VdoInitParams p, ErrorDescription e) { print("load error " + e); }
        @Override public void onMediaEnded(VdoInitParams p) { print("ended"); }
        @Override public void onError(VdoInitParams p, ErrorDescription e) { print("error " + e); }
        @Override public void onTracksChanged(Track[] available, Track[] selected) {
            print("tracks available" + describe(available) + ", selected" + describe(selected));
        }
        @Override public void onMetaDataLoaded(PlayerOption o) { print("meta: " + o.getTitle()); }
        @Override public void onTimelineChanged(VdoTimeLine t, int reason) { print("timeline windows " + t.getWindowCount()); }
    }
}
