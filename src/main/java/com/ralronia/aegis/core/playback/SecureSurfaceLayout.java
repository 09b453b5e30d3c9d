/*
 * Wraps a secure SurfaceView that fills the layout and relays shutter and init-parameter events to
 * one listener. The constructor builds the surface and caches its holder, so surface callbacks can
 * be attached any time afterwards. The relay methods do nothing until a ShutterCallback is set.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.ralronia.aegis.player.VdoInitParams;

/**
 * A view with a {@link SurfaceView} child that is marked secure.
 *
 * @see #setSurfCallback(SurfaceHolder.Callback)
 * @see #setShutterCallback(ShutterCallback)
 */
public final class SecureSurfaceLayout extends FrameLayout {

    SurfaceHolder surfaceHolder;
    public SurfaceView surfaceView;

    private ShutterCallback shutterCallback;

    public SecureSurfaceLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SecureSurfaceLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // A background given in XML or a style is kept, and only a layout without one gets green.
        if (this.getBackground() == null) {
            this.setBackgroundColor(Color.GREEN);
        }

        surfaceView = new SurfaceView(context);
        // Secure mode keeps the surface content out of screenshots and off non-secure displays.
        surfaceView.setSecure(true);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(surfaceView, lp);

        surfaceHolder = surfaceView.getHolder();
    }

    public void setSurfCallback(SurfaceHolder.Callback surfaceCallback) {
        // Callbacks are added, not replaced, so each call registers another listener, and null is
        // ignored.
        if(surfaceCallback != null)
            surfaceHolder.addCallback(surfaceCallback);
    }

    public void setShutterCallback(ShutterCallback shutterCallback) {
        // Only one shutter callback is held: a later call replaces the earlier one, and null turns
        // the relays off.
        this.shutterCallback = shutterCallback;
    }

    public void onShutter() {
        if (shutterCallback != null) {
            shutterCallback.onShutter();
        }
    }

    public void onInitParams(VdoInitParams initParams) {
        if (shutterCallback != null) {
            shutterCallback.onInitParams(initParams);
        }
    }

    public interface ShutterCallback {

        void onShutter();

        void onInitParams(VdoInitParams initParams);
    }
}
