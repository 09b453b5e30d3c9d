/*
 * Turns touches on the player view into single taps, double-tap seeks and pinch zooms. onTouch
 * feeds every event to a ScaleGestureDetector and a GestureDetector, both of which call back into
 * this object. A double tap in the left or right third, within the middle three fifths of the
 * height, seeks by seekSeconds through GestureCallback and shows an animated running offset.
 * Main-handler timers reset that offset 500 ms after the last seek tap and hide the overlay 1500
 * ms after each animation starts.
 */
package com.ralronia.aegis.core.audio;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.ui.view.VdoPlayerControlView;

import java.util.Locale;

public class PlayerGestureDetector extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {

    public interface GestureCallback {
        void seekBy(int seconds);
        void zoomIn();
        void zoomOut();
        void resetSeek();
    }

    /**
     * Step applied per double tap; static, so one value is shared by every instance.
     */
    private static int seekSeconds = 10;
    private final ScaleGestureDetector scaleDetector;
    private final VdoPlayerControlView playerView;
    private final RelativeLayout overlayLayout;
    private final TextView rewindText;
    private final TextView forwardText;
    private final Animation rewindAnimation;
    private final Animation forwardAnimation;
    private final GestureDetector gestureDetector;
    private final GestureCallback listener;
    /**
     * Product of the scale factors since onScaleBegin reset it to 1.
     */
    private float scaleFactor = 0.0f;
    private boolean singleTapEnabled = true;
    private boolean doubleTapEnabled = true;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so seek callbacks
     * run there.
     */
    Handler callbackHandler = new Handler();
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * seekOffset is the running total shown on screen, while lastSeekSeconds is the single step
     * sent in each seekBy call.
     */
    int seekOffset = 0;
    int lastSeekSeconds = 0;
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // Each animation start schedules one hide, so the overlay disappears 1500 ms after a
            // tap.
            mainHandler.postDelayed(hideRunnable, 1500);
        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };
    Runnable seekNotifier = new Runnable() {
        @Override
        public void run() {
            listener.seekBy(lastSeekSeconds);
        }
    };
    Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends a seek burst: hides the preview, zeroes the running total, lets single taps
            // click again and tells the callback.
            playerView.updateDoubleTapSeekPreview(false);
            seekOffset = 0;
            singleTapEnabled = true;
            listener.resetSeek();
        }
    };
    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                overlayLayout.setVisibility(View.GONE);
                rewindText.setVisibility(View.GONE);
                forwardText.setVisibility(View.GONE);
            } catch (Exception e) {
                VdoUtils.logDebug("PlayerGestureDetector", e.getLocalizedMessage());
            }
        }
    };

    public PlayerGestureDetector(Activity context, VdoPlayerControlView playerView, RelativeLayout overlayLayout, TextView forwardText, TextView rewindText, GestureCallback listener) {
        this.playerView = playerView;
        this.overlayLayout = overlayLayout;
        this.rewindText = rewindText;
        this.forwardText = forwardText;
        scaleDetector = new ScaleGestureDetector(context.getBaseContext(), this);
        gestureDetector = new GestureDetector(context, this);
        this.listener = listener;

        forwardAnimation = AnimationUtils.loadAnimation(context,
                R.anim.vdo_timer_animation_right);
        rewindAnimation = AnimationUtils.loadAnimation(context,
                R.anim.vdo_timer_animation_left);
        rewindAnimation.setAnimationListener(animationListener);
        forwardAnimation.setAnimationListener(animationListener);
    }

    /**
     * Removing the pending reset before posting it again restarts the 500 ms window. Three quick
     * right taps therefore show +10, +20 and +30 while each one sends seekBy(10).
     */
    private void startSeekPreview() {
        singleTapEnabled = false;
        playerView.updateDoubleTapSeekPreview(true);
        mainHandler.removeCallbacks(resetRunnable);
        mainHandler.postDelayed(resetRunnable, 500);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        scaleDetector.onTouchEvent(motionEvent);
        gestureDetector.onTouchEvent(motionEvent);
        // Consumes every event so both detectors see the whole touch sequence.
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        this.scaleFactor *= scaleGestureDetector.getScaleFactor();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        this.scaleFactor = 1.0f;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        // Uses the product of all onScale factors since the gesture began. A value above 1 means
        // the fingers spread overall, and anything else zooms out.
        if (scaleFactor > 1) {
            listener.zoomIn();
        } else {
            listener.zoomOut();
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        // Suppressed during a seek burst so taps between seek taps do not toggle the controls.
        if (singleTapEnabled) {
            playerView.performClick();
        }
        return super.onSingleTapConfirmed(motionEvent);
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        // Returns false without seeking when double tap is disabled, playback is stalled or
        // errored, controls are locked or no video is loaded.
        if(!doubleTapEnabled) return false; // no handling
        else if(playerView.isPlayerStalled()) return false;
        else if(playerView.hasEncounteredError()) return false;
        else if (playerView.isControlsLocked() || !playerView.isVideoLoaded()) return false;

        int width = playerView.getWidth();
        int height = playerView.getHeight();
        // Example: with width 900 and height 500, x < 300 and 100 < y < 400 rewinds, and x > 600
        // in the same band forwards. The centre third and the top and bottom fifths do nothing,
        // yet the method still returns true.
        if (motionEvent.getX() < width / 3f && motionEvent.getY() > height / 5d && motionEvent.getY() < (height*4) / 5d) {
            // left-middle region
            startSeekPreview();
            seekOffset = seekOffset - seekSeconds;
            lastSeekSeconds = -seekSeconds;
            callbackHandler.post(seekNotifier);
            overlayLayout.setVisibility(View.VISIBLE);
            rewindText.setVisibility(View.VISIBLE);
            // seekOffset is already negative here, so "%d" gives text such as "-20 Seconds"; the
            // forward branch uses "%+d" to show "+20".
            rewindText.setText(String.format(Locale.US, "%d Seconds", seekOffset));
            rewindText.startAnimation(rewindAnimation);
        } else if (motionEvent.getX() > (width * 2) / 3f && motionEvent.getY() > height / 5d && motionEvent.getY() < (height*4) / 5d) {
            // right-middle region
            startSeekPreview();
            seekOffset = seekOffset + seekSeconds;
            lastSeekSeconds = +seekSeconds;
            callbackHandler.post(seekNotifier);
            overlayLayout.setVisibility(View.VISIBLE);
            forwardText.setVisibility(View.VISIBLE);
            forwardText.setText(String.format(Locale.US, "%+d Seconds", seekOffset));
            forwardText.startAnimation(forwardAnimation);
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        super.onLongPress(motionEvent);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        // Claims the events inside a double tap.
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Claims every down event.
        return true;
    }

    /**
     * Only turns double tap off; nothing in this class switches it back on.
     */
    public void disableDoubleTap() {
        this.doubleTapEnabled = false;
    }
}
