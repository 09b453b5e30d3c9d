/*
 * Draws up to four text watermarks over its area, each one blinking and moving on its own
 * schedule. setWms turns configs into items, and each item is a Runnable posted to this view.
 * Every run toggles the item between visible and hidden, updates its position, invalidates the
 * view and reposts itself after showDuration or hideDuration. onDraw paints the visible items from
 * their StaticLayouts, onLayout rescales their text to the view width, and cleanUp removes every
 * item's runnable and empties the slots.
 */
package com.ralronia.aegis.core.watermark;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;

import com.ralronia.aegis.core.media.VdoUtils;

import java.util.Locale;

@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess"})
public class WatermarkView extends View {
    // Fixed at four slots, so setWms ignores any config past the fourth.
    private WatermarkItem[] wmItems = new WatermarkItem[4];
    private float screenMin; // screen dimension min(w, h)
    private float wmDimension = 0; // watermark dimension in px

    // Returns a value strictly between lower and upper. For example, 10 and 20 give a range of 10,
    // and Math.random() times 9 yields a result from 11 to 19. With a range below 2, including
    // upper below lower, it returns lower + 1.
    private static int randomBetween(int lower, int upper) {
        int range = upper - lower;
        if (range < 2) return lower + 1;
        return lower + 1 + (int) (Math.random() * (range-1));
    }

    // Removes every '%' and parses the rest, so "25%" gives 25. A negative value has 100 added
    // once, so "-25%" gives 75 and "-150" gives -50. Null or non-numeric text is caught and gives
    // 0, which updatePosition treats as unset.
    public static int parsePercent(String pct) {
        int intPct;
        try {
            intPct = Integer.parseInt(pct.replace("%", ""));
        } catch (Exception ex) {
            return 0;
        }
        if (intPct < 0) {
            intPct += 100;
        }
        return intPct;
    }

    public WatermarkView(Context context) {
        super(context);
        initScale();
    }

    private int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    private int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    private void initScale() {
        // Reads the whole device display rather than this view, once at construction, so screenMin
        // is the shorter screen side in pixels.
        screenMin = Math.min(getScreenWidth(), getScreenHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (WatermarkItem item : wmItems) {
            if (item != null && item.visible) {
                canvas.save();
                canvas.translate(item.x, item.y);
                item.layout.draw(canvas);
                canvas.restore();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // determine scaling factor
        float scale = Math.min(Math.max(getWidth() / screenMin, 0.6f), 1f);
        for (WatermarkItem item : wmItems) {
            if (item != null) {
                item.scaleText(scale);
            }
        }
    }

    // Each item is stopped before the array is replaced, because an item left posted would keep
    // reposting itself and repainting.
    public void cleanUp() {
        VdoUtils.logDebug("VO", "cleanUp");
        for (WatermarkItem item : wmItems) {
            if (item != null) {
                item.stop();
            }
        }
        wmItems = new WatermarkItem[4];
        invalidate();
    }

    @SuppressWarnings("WeakerAccess")
    public void setWms(@NonNull WatermarkConfig[] configs) {
        VdoUtils.logDebug("VO", "setting wms");
        // Every running item is stopped first, so restarting cannot pile up their runnables. Slots
        // are then filled from index 0; slots past configs.length keep what they held, and every
        // non-null slot is started again.
        for (WatermarkItem item : wmItems) {
            if (item != null) {
                item.stop();
            }
        }
        for (int i = 0; i < wmItems.length && i < configs.length; ++i) {
            wmItems[i] = new WatermarkItem(configs[i]);
        }
        for (WatermarkItem item : wmItems) {
            if (item != null) {
                item.start();
            }
        }
    }

    public int getWmDimensionDp() {
        // Converts pixels back to dp, rounded to nearest; 30 px at density 2 gives 15.
        return (int) (wmDimension / getResources().getDisplayMetrics().density + 0.5f);
    }

    // sets the watermark dimension, given in dp
    @SuppressWarnings({"WeakerAccess", "unused"})
    public void setWmDimensionDp(int dimension) {
        wmDimension = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimension, getResources().getDisplayMetrics());
        VdoUtils.logDebug("VO", "dim px = " + wmDimension);
        invalidate();
    }

    // Holds one watermark's paint, layout, position and blink state. Its run method is the timer
    // that drives it, and start and stop add or remove that timer on the owner's queue.
    private class WatermarkItem implements Runnable {
        final TextPaint paint;
        final String text;
        final WatermarkView owner;
        final int alpha;
        final int color;
        final int showDuration;
        final int hideDuration;
        final int baseFontSize;
        /**
         * Keeps the unscaled pixel size, so scaleText always works from this base and repeated
         * layout passes do not compound the scaling.
         */
        private float fontSizePx;
        private float textWidth;
        private float textHeight;
        private int x = 0;
        private int y = 0;
        private boolean visible;
        private StaticLayout layout;
        private int xPercent;
        private int yPercent;

        private WatermarkItem(WatermarkConfig config) {
            owner = WatermarkView.this;
            paint = new TextPaint();
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint.setTextAlign(Paint.Align.LEFT);

            text = config.text;
            alpha = config.alpha;
            color = config.color;
            baseFontSize = config.fontSize;

            // convert the base font size from dp to px
            fontSizePx = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, baseFontSize,
                    owner.getResources().getDisplayMetrics()
            );
            VdoUtils.logDebug("VO", baseFontSize + " -> " + fontSizePx + " px");
            paint.setTextSize(fontSizePx);
            paint.setColor(config.color);
            paint.setAlpha(alpha);

            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            VdoUtils.logDebug("VO", String.format(
                    Locale.US,
                    "tadbl [%f, %f, %f, %f, %f]",
                    fontMetrics.top,
                    fontMetrics.ascent,
                    fontMetrics.descent,
                    fontMetrics.bottom,
                    fontMetrics.leading
            ));

            showDuration = config.showDuration;
            hideDuration = config.hideDuration;

            // If the view has not been laid out, owner.getWidth() is 0 here. onLayout later calls
            // scaleText, which rebuilds the layout with the real width.
            updateLayout(); // depends on paint, fontSizePx

            xPercent = parsePercent(config.xPercent);
            yPercent = parsePercent(config.yPercent);
        }

        private void updateLayout() {
            layout = new StaticLayout(
                    text, paint, owner.getWidth(),
                    Layout.Alignment.ALIGN_NORMAL,
                    1,
                    0,
                    false
            );
            // The width covers only the first line, while the height covers every wrapped line.
            textWidth = layout.getLineWidth(0);
            textHeight = layout.getHeight();
        }

        private boolean updatePosition() {
            // Flips visibility on each run, and the first run makes the item visible. With
            // hideDuration at zero or below, the item stays visible on every run.
            visible = !visible || hideDuration <= 0;
            int tbPadding = owner.getPaddingTop() + owner.getPaddingBottom();
            int lrPadding = owner.getPaddingLeft() + owner.getPaddingRight();
            int winWidth = owner.getWidth() - lrPadding;
            int winHeight = owner.getHeight() - tbPadding;
            int xMin = owner.getPaddingLeft();
            int xMax = (int) (xMin + winWidth - textWidth);
            int yMin = (int) (owner.getPaddingTop() + fontSizePx);
            int yMax = (int) (owner.getPaddingTop() + winHeight - textHeight);

            // use specified xy position, if valid percent provided
            if (xPercent != 0 && yPercent != 0) {
                x = xMin + (xMax-xMin) * xPercent / 100;
                y = yMin + (yMax-yMin) * yPercent / 100;
            } else if (visible) {
                // random position needed if currently visible
                x = randomBetween(xMin, xMax);
                y = randomBetween(yMin, yMax);
            }
            return visible;
        }

        @Override
        public void run() {
            boolean visible = updatePosition();
            owner.invalidate();
            // Reposting keeps the cycle going until stop removes it. With durations in
            // milliseconds, 3000 and 1000 show the text for 3 s, then hide it for 1 s.
            owner.postDelayed(this, visible ? showDuration : hideDuration);
        }

        void start() {
            // Posting instead of calling run directly lets the first cycle, which makes the item
            // visible, happen on the view's own queue.
            owner.post(this);
        }

        void stop() {
            owner.removeCallbacks(this);
        }

        /**
         * Rounds the scaled size to whole pixels; 36 px at 0.6 gives 21.6, painted at 22.
         */
        public void scaleText(float scale) {
            float newSizePx = fontSizePx * scale;
            float newSizeRound = Math.round(newSizePx);
            paint.setTextSize(newSizeRound);
            updateLayout();
        }
    }
}
