/*
 * Renders an ExoPlayer's video into a TextureView inflated from a layout, connecting the two as
 * the texture's surface appears and goes away. Both setPlayer and the surface listener attach the
 * surface, so whichever happens second hands it to the player. On destruction the player is
 * detached before the Surface is released.
 */
package com.ralronia.aegis.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.media3.exoplayer.ExoPlayer;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.playback.AutoSizeFrameLayout;

public class VdoTexturePlayerView extends AutoSizeFrameLayout {
    private TextureView textureView;
    public ExoPlayer player;
    private Surface surface;

    public VdoTexturePlayerView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public VdoTexturePlayerView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.vdo_scrubbing_player_view, this);
        textureView = findViewById(R.id.texture_view);

        // Registered in the constructor so that the first time the texture becomes available is
        // never missed.
        setupSurfaceListener();
    }

    /** Assigns the player, handing it the surface at once when the texture is already available. */
    public void setPlayer(ExoPlayer player) {
        this.player = player;
        if (player != null && surface != null) {
            player.setVideoSurface(surface);
        }
    }

    private void setupSurfaceListener() {
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // A new Surface wraps each available texture and is kept for a player assigned
                // later.
                surface = new Surface(surfaceTexture);
                if (player != null) {
                    player.setVideoSurface(surface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                if (player != null) {
                    // The player is detached first so it stops rendering before the Surface is
                    // released.
                    player.setVideoSurface(null);
                }
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
                // Returning true lets TextureView release the SurfaceTexture itself once this
                // callback returns.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
    }
}
