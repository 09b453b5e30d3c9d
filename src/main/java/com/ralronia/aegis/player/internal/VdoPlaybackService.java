/*
 * Hosts a media session for a shared player. On creation it registers under a fresh random client
 * id with a PlayerSession, wraps that session's ExoPlayer in a MediaLibrarySession with an
 * analytics-backed callback, and hands that one session to each controller that asks. release()
 * undoes both steps and runs on destroy and, in one playback mode, when the app's task is removed.
 * Null checks let release() run more than once without repeating work.
 */
package com.ralronia.aegis.player.internal;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;

import com.ralronia.aegis.core.playback.MediaSessionCallback;
import com.ralronia.aegis.core.playback.PlayerSession;
import com.ralronia.aegis.player.VdoPlayerSetting;

import java.util.UUID;

public class VdoPlaybackService extends MediaLibraryService implements MediaLibraryService.MediaLibrarySession.Callback {
    @Nullable private MediaLibraryService.MediaLibrarySession session = null;
    private PlayerSession playbackSession;
    private String sessionId;

    /**
     * Removes this service's client id before releasing the media session. Nulling both fields
     * makes onGetSession return null afterwards and makes the onTaskRemoved check fail.
     */
    private void release() {
        if (playbackSession != null) {
            playbackSession.removeClient(getBaseContext(), sessionId);
        }
        playbackSession = null;
        if (session != null) {
            session.release();
            session = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Identifies this service as a client of the shared PlayerSession; release() must pass the
        // same id to removeClient.
        sessionId = UUID.randomUUID().toString();
        playbackSession = PlayerSession.acquire(getBaseContext(), sessionId);
        ExoPlayer mediaPlayer = playbackSession.getPlayer();
        MediaSessionCallback callback = new MediaSessionCallback(playbackSession.getAnalytics());
        session = new MediaLibraryService.MediaLibrarySession.Builder(this, mediaPlayer, callback).build();
    }

    @Nullable
    @Override
    public MediaLibraryService.MediaLibrarySession onGetSession(@NonNull MediaSession.ControllerInfo controllerInfo) {
        // Every controller gets the same session object; after release() this is null.
        return session;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the task stops the service only in this playback mode. In every other mode the
        // service keeps running. After release there is no session left to stop.
        if (playbackSession != null && playbackSession.getPlaybackMode().equals(VdoPlayerSetting.VdoPlaybackMode.CONTINUE_PLAYBACK_ON_BACK_PRESS.toString())) {
            stopSelf();
            // onDestroy calls release() again after stopSelf, and that second call finds both
            // fields null and does nothing.
            release();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }
}
