/*
 * Links one SeekBar and the current CastSession in both directions. The constructor sets the bar's
 * range and listener and reads the volume once. onResume attaches castListener to the current
 * session, and onPause and onDestroy detach it. Reads and writes look up the session from the
 * SessionManager each time, while listenedSession only records which session holds the listener.
 */
package com.ralronia.aegis.cast.internal.volume;

import android.app.Activity;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;

import java.io.IOException;

/**
 * Keeps a seek bar (0-100) and the volume of the current cast session in step: moving the bar sets
 * the receiver's volume, and volume changes on the receiver move the bar. It follows the lifecycle
 * it observes and stops listening once that is paused.
 */
public class SeekBarCastAwareVolumizer implements DefaultLifecycleObserver {
    /**
     * Receiver volume 0.0–1.0 maps to progress 0–100.
     */
    private static final int MAX = 100;

    private final Activity activity;
    private final SessionManager sessionManager;
    private final SeekBar seekBar;
    /**
     * Null when no session holds the listener, so stopListening does nothing then.
     */
    @Nullable private CastSession listenedSession;

    private final Cast.Listener castListener = new Cast.Listener() {
        @Override
        public void onVolumeChanged() {
            // The update is posted with runOnUiThread, so the bar is only touched on the UI
            // thread.
            activity.runOnUiThread(() -> updateSeekBar());
        }
    };

    public SeekBarCastAwareVolumizer(@NonNull Activity activity, @NonNull SessionManager sessionManager,
                                     @NonNull SeekBar seekBar) {
        this.activity = activity;
        this.sessionManager = sessionManager;
        this.seekBar = seekBar;
        seekBar.setMax(MAX);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // setProgress from updateSeekBar arrives with fromUser false, so volume changes
                // from the receiver are not sent back to it.
                if (fromUser) setCastVolume(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // The final position is sent once more when the drag ends.
                setCastVolume(bar.getProgress());
            }
        });
        updateSeekBar();
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        CastSession session = sessionManager.getCurrentCastSession();
        // A session that already holds the listener keeps it and is not registered twice, while a
        // new session takes the listener over from the old one.
        if (session != null && session != listenedSession) {
            stopListening();
            session.addCastListener(castListener);
            listenedSession = session;
        }
        updateSeekBar();
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        stopListening();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        stopListening();
        // Removing itself means the lifecycle holds no reference to this object after it is
        // destroyed.
        owner.getLifecycle().removeObserver(this);
    }

    private void stopListening() {
        if (listenedSession != null) {
            listenedSession.removeCastListener(castListener);
            listenedSession = null;
        }
    }

    private void updateSeekBar() {
        CastSession session = sessionManager.getCurrentCastSession();
        // The bar is disabled without a connected session, but a session that is still connecting
        // still sets the progress.
        seekBar.setEnabled(session != null && session.isConnected());
        if (session != null) {
            // The volume is rounded, so 0.375 becomes 37.5, which rounds to 38.
            seekBar.setProgress((int) Math.round(session.getVolume() * MAX));
        }
    }

    private void setCastVolume(int progress) {
        CastSession session = sessionManager.getCurrentCastSession();
        if (session == null || !session.isConnected()) return;
        try {
            // Progress 50 becomes volume 0.5.
            session.setVolume(progress / (double) MAX);
        } catch (IOException | IllegalStateException ignored) {
            // The bar is set back from the receiver's volume on its next change.
        }
    }
}
