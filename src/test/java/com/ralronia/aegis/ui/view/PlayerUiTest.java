/*
 * Drives the full player UI fragment inside a UiHost under Robolectric, checking what a viewer can
 * do from it. That covers play/pause and the seek bar, the settings sheets, caption search,
 * feedback and about, saving offline, touch gestures, fullscreen and picture-in-picture. One
 * server serves the shared sample media for the class, and each test gets a fresh host already
 * playing sample1, closed after the test. Gestures are built by hand as MotionEvents through touch
 * and pinch, and settings choices go through more and clickInSheet. Results are read from the
 * player, views, child fragments found by tag, the server's received requests or the activity
 * window.
 */
package com.ralronia.aegis.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.aegis.HostRun;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.audio.OptionSelectorDialog;
import com.ralronia.aegis.core.audio.SavedVideosSheet;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadService;
import com.ralronia.aegis.stubs.ShadowMediaDrm;
import com.ralronia.aegis.stubs.StandInServer;
import com.ralronia.aegis.ui.view.internal.CustomAppCompatSeekbar;
import com.ralronia.aegis.ui.view.internal.OptionsSheetFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The full player UI (VdoPlayerUIFragment) as an app shows it, playing the stand-in's sample1. */
@RunWith(RobolectricTestRunner.class)
public class PlayerUiTest {
    private static StandInServer server;
    /**
     * Replaced during a test when one needs a different player config; close always ends whichever
     * host is current.
     */
    private UiHost host;

    @After
    public void close() {
        host.close();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // The media is served unchanged. Caption search and the clear storage option come from the
        // config that UiHost.playing adds instead.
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

    /** The control view: play/pause acts on the player, the seek bar spans and draws the video. */
    @Test
    public void controlsPlayPauseAndSpanTheVideo() throws Exception {
        // The fragment must hand out the same player instance its init listener received.
        assertSame(host.player, host.fragment.getPlayer());
        boolean playing = host.player.getPlayWhenReady();
        // The toggle is checked against the state read just before, so the test holds whether the
        // player was playing or not.
        host.view(R.id.vdo_play_pause).performClick();
        assertEquals(!playing, host.player.getPlayWhenReady());
        // The seek bar's maximum equals the player duration, so progress values map one to one
        // onto player positions.
        assertEquals(host.player.getDuration(), ((SeekBar) host.view(R.id.vdo_seekbar)).getMax());

        // With chapters turned off, the seek bar still draws the clip arrows of the media.
        host.close();
        HashMap<String, Object> config = new HashMap<>();
        config.put("enableChapters", false);
        host = UiHost.playing(server, config);
        CustomAppCompatSeekbar seekBar = host.view(R.id.vdo_seekbar);
        // Clip drawing must stay on with chapters off. Drawing into an off-screen 200×20 bitmap
        // runs that path and passes as long as nothing throws.
        assertFalse(seekBar.isClippingUiDisabled());
        seekBar.draw(new Canvas(Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888)));
    }

    /** Sheets from the settings control: speed, quality and chapter choices act. */
    @Test
    public void settingsSheetsSetSpeedQualityAndChapter() {
        // more opens the settings sheet and picks a row by text; clickInSheet then picks a row in
        // the sheet that opens next.
        more("Video speed");
        clickInSheet("1.5x");
        assertEquals(1.5f, host.player.getPlaybackSpeed(), 0.001f);

        more("Video quality");
        // Rows are matched by substring, so the first row containing "kbps" is picked. Choosing a
        // fixed quality is expected to turn adaptive selection off.
        clickInSheet("kbps");
        HostRun.waitFor("quality", () -> !host.player.isAdaptive());

        more("Chapters");
        clickInSheet("Ending");
        // The wait accepts any position at or past 2000 ms once the Ending chapter is chosen.
        HostRun.waitFor("chapter seek", () -> host.player.getCurrentTime() >= 2000);
    }

    /** Caption search lists the cues of the selected captions. */
    @Test
    public void captionSearchListsCues() {
        // English captions are selected before searching, and the query "tone" is expected to
        // match exactly one of their cues.
        more("Captions");
        clickInSheet("English");
        more("Caption search");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SearchView) dialog.findViewById(R.id.et_search)).setQuery("tone", false);
        RecyclerView results = dialog.findViewById(R.id.rv_search_result);
        HostRun.waitFor("cues", () -> results.getAdapter().getItemCount() == 1);
    }

    /** Feedback posts to the report endpoint; About opens and closes. */
    @Test
    public void feedbackPostsReportAndAboutOpens() {
        more("About player");
        Dialog about = ShadowDialog.getLatestDialog();
        about.findViewById(R.id.iv_close).performClick();
        // The close icon must dismiss the about dialog.
        assertFalse(about.isShowing());

        more("Feedback");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog is accepted without changing anything. The posted body is expected to contain
        // "does not start playing".
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test waits for the request because the report may reach the server after the click
        // returns.
        HostRun.waitFor("report", () -> !server.received("/api/playback/report").isEmpty());
        assertTrue(server.received("/api/playback/report").get(0).contains("does not start playing"));
    }

    /** Save offline queues the download; clear storage counts it once and deletes it. */
    @Test
    @Config(shadows = ShadowMediaDrm.class)
    public void saveOfflineThenClearStorage() {
        // ShadowMediaDrm is installed for this test only, through the method's Config.
        host.view(R.id.vdo_save_offline).performClick();
        View options = host.sheet(OptionSelectorDialog.class.getName()).requireView();
        ViewGroup videos = options.findViewById(R.id.rg_video);
        // The download options fill in after the sheet opens, so the test waits for them before
        // checking the first video option.
        HostRun.waitFor("download options", () -> videos.getChildCount() > 0);
        ((RadioButton) videos.getChildAt(0)).setChecked(true);
        options.findViewById(R.id.btn_download).performClick();
        // Robolectric only records the started service intent. The test builds VdoDownloadService
        // from it and calls startCommand with flags 0 and start id 1.
        HostRun.waitFor("download service", () -> shadowOf(host.activity.getApplication()).peekNextStartedService() != null);
        ServiceController<VdoDownloadService> service = Robolectric.buildService(VdoDownloadService.class,
                shadowOf(host.activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);

        // The More sheet lists no "Clear offline videos" here; its action is called.
        ((VdoPlayerControlView) host.view(R.id.vdo_player_control_view)).openClearStorageBottomSheetFragment();
        View sheet = host.sheet(SavedVideosSheet.class.getName()).requireView();
        TextView count = sheet.findViewById(R.id.tv_files_count);
        // The saved list fills asynchronously, so the test waits for the count. The text is
        // singular for one ("1 video") and plural for zero ("0 videos").
        HostRun.waitFor("one saved video", () -> count.getText().toString().equals("1 video"));
        sheet.findViewById(R.id.ic_delete_all).performClick();
        assertEquals("0 videos", count.getText().toString());
        // The service is destroyed here so it does not outlive the test.
        service.destroy();
    }

    /** A double tap on the right third seeks forward and shows the "+10" preview. */
    @Test
    public void doubleTapRightSeeksForward() {
        // Paused at 0, so only the double tap moves the position.
        host.player.setPlayWhenReady(false);
        host.player.seekTo(0);
        View controls = host.view(R.id.vdo_player_control_view);
        // At 90% of the width the touch falls in the right third; with a width of 900, x is 810,
        // past the 600 boundary.
        float x = controls.getWidth() * 0.9f;
        // Two down/up pairs, with 100 ms of looper time after each, make the double tap.
        for (int i = 0; i < 2; i++) {
            touch(controls, MotionEvent.ACTION_DOWN, x);
            touch(controls, MotionEvent.ACTION_UP, x);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("+10 Seconds", ((TextView) host.view(R.id.tvRight)).getText().toString());
        // The wait accepts a position within 100 ms of the duration, so the 10 s jump from 0 is
        // expected to run to the end of this sample.
        HostRun.waitFor("seek", () -> host.player.getCurrentTime() >= host.player.getDuration() - 100);
    }

    /** A single tap toggles the controls; spreading two fingers zooms, pinching fits. */
    @Test
    public void tapTogglesControlsAndPinchZooms() {
        VdoPlayerControlView controls = host.view(R.id.vdo_player_control_view);
        float c = controls.getWidth() / 2f;
        boolean shown = controls.controllerVisible();
        touch(controls, MotionEvent.ACTION_DOWN, c);
        touch(controls, MotionEvent.ACTION_UP, c);
        // The looper runs 400 ms before the check, so a tap handled only after ruling out a second
        // tap has been processed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(!shown, controls.controllerVisible());

        // Half distances 150, 300 and 600 move the fingers from 300 px apart to 1200 px apart, and
        // the resize mode must become 4. The reverse sequence must bring it back to 0.
        pinch(controls, c, 150, 300, 600);
        assertEquals(4, host.fragment.getResizeMode());
        pinch(controls, c, 600, 300, 150);
        assertEquals(0, host.fragment.getResizeMode());
        // Fingers that spread and then ease back a little before lifting still zoom in.
        pinch(controls, c, 150, 300, 600, 580);
        assertEquals(4, host.fragment.getResizeMode());
    }

    /** Fullscreen from its control, back leaves it, and back still works after that. */
    @Test
    public void fullscreenEnterAndBack() {
        List<Boolean> told = new ArrayList<>();
        // Each fullscreen change the fragment reports is appended, so the list shows both order
        // and count.
        host.fragment.setFullscreenActionListener(enter -> told.add(enter));
        // The window must keep the screen on while the video plays.
        assertTrue((host.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        host.view(R.id.vdo_fullscreen).performClick();
        assertEquals(List.of(true), told);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.activity.getRequestedOrientation());
        // In fullscreen, rlView must no longer sit directly inside rlVideo; leaving fullscreen
        // puts it back.
        assertNotEquals(R.id.rlVideo, ((View) host.view(R.id.rlView).getParent()).getId());

        host.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(List.of(true, false), told);
        assertEquals(R.id.rlVideo, ((View) host.view(R.id.rlView).getParent()).getId());

        // With fullscreen already left, the second back must finish the activity, yet the
        // fragment's back callback is still expected to be enabled afterwards.
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(host.activity.isFinishing());
        assertTrue(host.fragment.backCallback.isEnabled());
    }

    /** Picture-in-picture from its control closes open sheets and hides the controls. */
    @Test
    public void pictureInPictureFromControl() {
        // The picture-in-picture feature is declared on the package manager before the pip control
        // is used.
        shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        host.view(R.id.vdo_settings).performClick();
        // The settings sheet is opened first, so the test can check that entering
        // picture-in-picture removes it.
        assertNotNull(host.sheet(OptionsSheetFragment.class.getName()));
        host.view(R.id.vdo_pip).performClick();
        assertTrue(host.activity.isInPictureInPictureMode());
        // The system then reports the mode change to the activity.
        host.activity.onPictureInPictureModeChanged(true, host.activity.getResources().getConfiguration());
        assertNull(host.sheet(OptionsSheetFragment.class.getName()));
        assertFalse(((VdoPlayerControlView) host.view(R.id.vdo_player_control_view)).controllerVisible());
    }

    /** Dispatches a touch of one finger per x (a second finger as a pointer event) at mid height. */
    private static void touch(View v, int action, float... xs) {
        // Pointer ids equal their array index, so the second finger has id 1, matching the pointer
        // index that pinch shifts into the action.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = v.getHeight() / 2f;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Down time and event time are both set to the current uptime for every event, so gesture
        // timing comes from the looper time advanced between calls.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** Two fingers about centre c, their half-distance going through the given values. */
    private static void pinch(View v, float c, float... half) {
        // The first finger goes down alone, then the second joins as ACTION_POINTER_DOWN for index
        // 1. Every half distance, the first included, produces a MOVE. The fingers lift in reverse
        // order at the last spacing. With c = 450 and a half distance of 150, the fingers sit at
        // 300 and 600.
        touch(v, MotionEvent.ACTION_DOWN, c - half[0]);
        touch(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c - half[0], c + half[0]);
        for (float h : half) touch(v, MotionEvent.ACTION_MOVE, c - h, c + h);
        float h = half[half.length - 1];
        touch(v, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c - h, c + h);
        touch(v, MotionEvent.ACTION_UP, c - h);
    }

    /**
     * Opens the settings sheet and picks the row whose text contains item.
     */
    private void more(String item) {
        host.view(R.id.vdo_settings).performClick();
        clickInSheet(item);
    }

    private void clickInSheet(String label) {
        // The options sheet is found under its class name as tag. The idle after the click lets
        // the chosen action, or a sheet it opens, settle.
        OptionsSheetFragment sheet = (OptionsSheetFragment) host.sheet(OptionsSheetFragment.class.getName());
        UiHost.clickRow(sheet.requireView().findViewById(R.id.list), label);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
