package com.ralronia.aegis.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.aegis.R;
import com.ralronia.aegis.stubs.StandInServer;
import com.ralronia.aegis.ui.view.internal.OptionsSheetFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The full player UI (VdoPlayerUIFragment) as an app shows it, playing the stand-in's sample1. */
@RunWith(RobolectricTestRunner.class)
public class PlayerUiTest {
    private static StandInServer server;
    private UiHost host;

    @After
    public void close() {
        host.close();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = UiHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void play() {
        host = UiHost.playing(server);
    }

    /** 1. The control view: play/pause acts on the player, the seek bar spans the video. */
    @Test
    public void controlsPlayPauseAndSpanTheVideo() {
        boolean playing = host.player.getPlayWhenReady();
        host.view(R.id.vdo_play_pause).performClick();
        assertEquals(!playing, host.player.getPlayWhenReady());
        assertEquals(host.player.getDuration(), ((SeekBar) host.view(R.id.vdo_seekbar)).getMax());
    }

    /** 4. Sheets from the settings control: speed, quality and chapter choices act. */
    @Test
    public void settingsSheetsSetSpeedQualityAndChapter() {
        more("Video speed");
        clickInSheet("1.5x");
        assertEquals(1.5f, host.player.getPlaybackSpeed(), 0.001f);

        more("Video quality");
        clickInSheet("kbps");
        UiHost.waitFor("quality", () -> !host.player.isAdaptive());

        more("Chapters");
        clickInSheet("Ending");
        UiHost.waitFor("chapter seek", () -> host.player.getCurrentTime() >= 2000);
    }

    /** 4. Caption search lists the cues of the selected captions. */
    @Test
    public void captionSearchListsCues() {
        more("Captions");
        clickInSheet("English");
        more("Caption search");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SearchView) dialog.findViewById(R.id.et_search)).setQuery("tone", false);
        RecyclerView results = dialog.findViewById(R.id.rv_search_result);
        UiHost.waitFor("cues", () -> results.getAdapter().getItemCount() == 1);
    }

    /** 4. Feedback posts to the report endpoint. */
    @Test
    public void feedbackPostsReport() {
        more("Feedback");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UiHost.waitFor("report", () -> !server.received("/api/playback/report").isEmpty());
        assertTrue(server.received("/api/playback/report").get(0).contains("does not start playing"));
    }

    /** 5. A double tap on the right third seeks forward and shows the "+10" preview. */
    @Test
    public void doubleTapRightSeeksForward() {
        host.player.setPlayWhenReady(false);
        host.player.seekTo(0);
        View controls = host.view(R.id.vdo_player_control_view);
        float x = controls.getWidth() * 0.9f, y = controls.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        controls.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        controls.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        controls.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        controls.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("+10 Seconds", ((TextView) host.view(R.id.tvRight)).getText().toString());
        UiHost.waitFor("seek", () -> host.player.getCurrentTime() >= host.player.getDuration() - 100);
    }

    /** 2 and 6. Fullscreen from its control, back leaves it, and back still works after that. */
    @Test
    public void fullscreenEnterAndBack() {
        List<Boolean> told = new ArrayList<>();
        host.fragment.setFullscreenActionListener(enter -> told.add(enter));
        assertTrue((host.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        host.view(R.id.vdo_fullscreen).performClick();
        assertEquals(List.of(true), told);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.activity.getRequestedOrientation());
        assertNotEquals(R.id.rlVideo, ((View) host.view(R.id.rlView).getParent()).getId());

        host.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(List.of(true, false), told);
        assertEquals(R.id.rlVideo, ((View) host.view(R.id.rlView).getParent()).getId());

        host.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(host.activity.isFinishing());
        assertTrue(host.fragment.backCallback.isEnabled());
    }

    private void more(String item) {
        host.view(R.id.vdo_settings).performClick();
        clickInSheet(item);
    }

    private void clickInSheet(String label) {
        OptionsSheetFragment sheet = (OptionsSheetFragment) host.sheet(OptionsSheetFragment.class.getName());
        UiHost.clickRow(sheet.requireView().findViewById(R.id.list), label);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
