/*
 * Paints its whole area black while a flag is set, and draws nothing otherwise. show and hide set
 * or clear the flag and request a redraw.
 */
package com.ralronia.aegis.core.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

@SuppressWarnings("unused")
public class OverlayView extends View {
    private boolean visible = false;
    private Paint paint;

    public OverlayView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (visible) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }

    public void show() {
        visible = true;
        invalidate();
    }

    public void hide() {
        visible = false;
        invalidate();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Keeps the flag in step with platform visibility, so VISIBLE also turns the black fill on
        // and INVISIBLE or GONE turns it off.
        visible = visibility == VISIBLE;
        invalidate();
    }
}
