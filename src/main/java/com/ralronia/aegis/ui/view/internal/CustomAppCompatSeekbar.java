/*
 * A SeekBar that forwards its own change events to one SeekbarCallbacks listener and draws two
 * overlays: chapter markers behind the bar and, when the clipping UI is enabled, arrows at the
 * clip start and end. Both overlays place an item by dividing a time in seconds by durationSeconds
 * and scaling by the width minus padding. setChapters and configureClipping each set
 * durationSeconds and load the drawables, so one of them must run before the matching overlay is
 * drawn. Key presses are also mapped onto start and stop tracking.
 */
package com.ralronia.aegis.ui.view.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.res.ResourcesCompat;

import com.ralronia.aegis.R;
import com.ralronia.aegis.media.Chapter;

import java.util.ArrayList;
import java.util.List;

public class CustomAppCompatSeekbar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {
    private int markerColor = Color.WHITE;
    /**
     * -1 means no clip; drawClipRange draws nothing while the start is -1.
     */
    private long clipStartMs = -1;
    private long clipEndMs = -1;
    /**
     * Starts true, so no arrows are drawn until clipping is turned on.
     */
    private boolean clippingUiDisabled = true;
    /**
     * Elements are cast to Chapter when drawn.
     */
    private List chapters;
    /**
     * Whole seconds, truncated from milliseconds, and the divisor for every overlay position, so
     * it must be positive for items to land on the bar.
     */
    private long durationSeconds;
    private Paint markerPaint;
    private Drawable markerDrawable;
    private Drawable arrowDrawable;

    /**
     * Example: 95500 ms gives a durationSeconds of 95.
     */
    public void configureClipping(long durationInMS, long startTimeMs, long endTimeMs,
                                  boolean isClippingUiDisabled, int markerColor) {
        this.durationSeconds = durationInMS / 1000;
        this.clipStartMs = startTimeMs;
        this.clipEndMs = endTimeMs;
        this.clippingUiDisabled = isClippingUiDisabled;
        this.markerColor = markerColor;
        arrowDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.vdo_arrow_up, getContext().getTheme());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress events are forwarded with this view itself and are dropped while no listener is
        // set.
        if (seekBarListener != null) {
            seekBarListener.onProgressChanged2(this, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (seekBarListener != null) {
            seekBarListener.onStartTrackingTouch2(this, this.getProgress());
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBarListener != null) {
            seekBarListener.onStopTrackingTouch2(this, this.getProgress());
        }
    }

    private SeekbarCallbacks seekBarListener;

    public void setSeekBarChangeListener(SeekbarCallbacks seekBarChangeListener) {
        this.seekBarListener = seekBarChangeListener;
    }


    public CustomAppCompatSeekbar(@NonNull Context context) {
        super(context);
        // Registering itself through super routes the platform events into the forwarding methods
        // above; outside listeners go through setSeekBarChangeListener instead.
        super.setOnSeekBarChangeListener(this);
    }

    public CustomAppCompatSeekbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        super.setOnSeekBarChangeListener(this);
    }

    public CustomAppCompatSeekbar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnSeekBarChangeListener(this);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Fires only when focus leaves the view, not when it arrives.
        if (!gainFocus && seekBarListener != null) {
            seekBarListener.onFocusLost();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Confirm keys end tracking, and every other key, D-pad arrows included, starts it. Both
        // paths still reach super so the progress moves; the start callback can fire once per key
        // press.
        switch (keyCode) {
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                onStopTrackingTouch(this);
                break;
            default:
                onStartTrackingTouch(this);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Markers are drawn before super.onDraw so the bar paints over them; arrows are drawn
        // after it so they sit on top.
        if (chapters != null && !chapters.isEmpty()) {
            drawChapterMarkers(canvas);
        }
        super.onDraw(canvas);
        if (!clippingUiDisabled) {
            drawClipRange(canvas);
        }
    }

    /**
     * Also overwrites durationSeconds. The marker drawable is loaded only here, so this must run
     * before drawChapterMarkers; configureClipping also loads the arrow drawable.
     */
    public void setChapters(List chapters, long durationInMS) {
        this.chapters = chapters;
        this.durationSeconds = durationInMS / 1000;
        markerDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.vdo_ic_chapter_marker, getContext().getTheme());
        arrowDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.vdo_arrow_up, getContext().getTheme());

        markerPaint = new Paint();
        markerPaint.setColor(Color.parseColor("#cc000000"));
        markerPaint.setStrokeWidth(10);
        markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Requests a redraw so the new markers appear.
        invalidate();
    }

    void drawChapterMarkers(Canvas canvas) {
        if (chapters == null) {
            return;
        }
        int numberOfMarkers = chapters.size();
        // With fewer than two chapters nothing is drawn, so a single chapter shows no marker.
        if (numberOfMarkers <= 1) {
            return;
        }
        final int markerIntrinsicWidth = markerDrawable.getIntrinsicWidth();
        final int markerIntrinsicHeight = markerDrawable.getIntrinsicHeight();
        // Intrinsic sizes are -1 when the drawable has none, which gives a half-size of 1 pixel.
        // The bounds are centered on the origin so each draw is centered on the current
        // translation.
        final int halfMarkerIntrinsicWidth = markerIntrinsicWidth >= 0 ? markerIntrinsicWidth / 2 : 1;
        final int halfMarkerIntrinsicHeight = markerIntrinsicHeight >= 0 ? markerIntrinsicHeight / 2 : 1;
        markerDrawable.setBounds(
                -halfMarkerIntrinsicWidth,
                -halfMarkerIntrinsicHeight,
                +halfMarkerIntrinsicWidth,
                +halfMarkerIntrinsicHeight);

        final float availableWidth = this.getWidth() - this.getPaddingStart() - this.getPaddingEnd();
        // draw the first marker at the first chapter's start time
        float translationX0 = availableWidth * (long) ((Chapter)
                chapters.get(0)).getStartTime() / this.durationSeconds;
        translationX0 += this.getPaddingStart();
        // save current canvas translation
        final int saveCount = canvas.save();
        // Vertically centers the markers on the view.
        canvas.translate(translationX0, getHeight() / 2f);

        // Each pass draws the marker for chapter i-1 and then moves by the gap to chapter i.
        // Example: starts 0, 30 and 90 on 120 s and 1000 px give markers at 0, 250 and 750 px,
        // plus padding.
        for (int i = 1; i < numberOfMarkers; ++i) {
            markerDrawable.draw(canvas);
            long time = (long) (((Chapter) chapters.get(i)).getStartTime() - ((Chapter) chapters.get(i - 1)).getStartTime());
            float deltaX = availableWidth * (long) time / this.durationSeconds;
            canvas.translate(deltaX, 0f);
        }
        // draw last chapter marker
        markerDrawable.draw(canvas);

        // restore original canvas translation
        canvas.restoreToCount(saveCount);
    }

    void drawClipRange(Canvas canvas) {

        // Tints the arrow with markerColor.
        arrowDrawable.setColorFilter(markerColor, PorterDuff.Mode.SRC_IN);

        long clipStartTime = clipStartMs / 1000;
        long clipEndTime = clipEndMs / 1000;

        // Nothing is drawn without a clip or when the clip starts after the end of the media.
        if (clipStartTime > this.durationSeconds || clipStartMs == -1) {
            return;
        }
        // An end past the duration is clamped to it. Example: duration 100 s with a clip of
        // 90000–130000 ms gives points at 90 s and 100 s.
        if (clipStartTime < this.durationSeconds && clipEndTime > this.durationSeconds) {
            clipEndTime = (int) this.durationSeconds;
        }
        ArrayList<Long> clipPointsInSec = new ArrayList<>();
        clipPointsInSec.add(clipStartTime);
        clipPointsInSec.add(clipEndTime);

        final int markerIntrinsicWidth = arrowDrawable.getIntrinsicWidth();
        final int markerIntrinsicHeight = arrowDrawable.getIntrinsicHeight();
        // The full intrinsic size is used as the half-extent, so the arrow covers twice its
        // intrinsic size, centered on the origin.
        final int arrowWidth = markerIntrinsicWidth >= 0 ? markerIntrinsicWidth : 1;
        final int arrowHeight = markerIntrinsicHeight >= 0 ? markerIntrinsicHeight : 1;

        arrowDrawable.setBounds(
                -arrowWidth,
                -arrowHeight,
                +arrowWidth,
                +arrowHeight);

        final float availableWidth = this.getWidth() - this.getPaddingStart() - this.getPaddingEnd();
        // draw the first arrow at the clip start
        float translationX0 = availableWidth * clipPointsInSec.get(0) / this.durationSeconds;
        translationX0 += this.getPaddingStart();
        // save current canvas translation
        final int saveCount = canvas.save();
        canvas.translate(translationX0, 0f);

        // The bounds are symmetric, so centerX is 0; this step only moves down by the view height,
        // which centers the arrow on the bottom edge.
        canvas.translate(arrowDrawable.getBounds().centerX(), this.getHeight());
        arrowDrawable.draw(canvas);
        // Moves right by the clip length in pixels to the end point; centerY is 0, so the height
        // stays the same.
        canvas.translate((float) (clipPointsInSec.get(1) - clipPointsInSec.get(0)) * availableWidth / this.durationSeconds, arrowDrawable.getBounds().centerY());
        arrowDrawable.draw(canvas);
        canvas.save();

        // restore original canvas translation
        canvas.restoreToCount(saveCount);
    }

    public boolean isClippingUiDisabled() {
        return clippingUiDisabled;
    }

    public void setClippingUiDisabled(boolean clippingUiDisabled) {
        // No redraw is requested here, so the change shows on the next draw.
        this.clippingUiDisabled = clippingUiDisabled;
    }

    /**
     * Each tracking and progress callback gets this view and its current progress; onFocusLost
     * fires when the view loses focus.
     */
    public interface SeekbarCallbacks {

        public void onStartTrackingTouch2(CustomAppCompatSeekbar seekBar, int currentProgressPosition);

        public void onStopTrackingTouch2(CustomAppCompatSeekbar seekBar, int currentProgressPosition);

        public void onProgressChanged2(CustomAppCompatSeekbar seekBar, int currentProgressPosition, boolean isTriggeredFromUser);

        public void onFocusLost();
    }
}
