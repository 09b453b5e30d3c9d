// Stand-in for a cast receiver, seen through the cast framework's RemoteMediaClient on the
// Robolectric host (no Play services, no cast device). A Robolectric shadow, registered only by
// tests; main code never names it.
//
// It keeps the receiver's media session: load requests (kept in loads() for the test to read),
// player state, position (advancing with the clock while playing, up to the duration), playback
// rate, mute and active tracks. Play, pause, seek and stop change that state, and every change is
// reported back the way the framework does: Callback.onStatusUpdated / onMetadataUpdated and
// Listener.onStatusUpdated posted on the main looper, and ProgressListener.onProgressUpdated
// at each listener's interval while a media session exists. The duration is the media's stream
// duration, else the "duration" (seconds) of the meta the SDK sends in the custom data.
package com.ralronia.aegis.stubs.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps a pretend receiver's media session in memory and changes it as soon as a command arrives,
 * so the getters show the new state at once. The framework instead sends the command to the
 * receiver, and its getters change only when the receiver's status comes back. The callbacks are
 * still posted to the main looper as the framework does, and no command ever reaches a device.
 */
@Implements(RemoteMediaClient.class)
public class ShadowRemoteMediaClient {
  private final Handler main = new Handler(Looper.getMainLooper());
  private final List<RemoteMediaClient.Callback> callbacks = new CopyOnWriteArrayList<>();
  private final List<RemoteMediaClient.Listener> listeners = new CopyOnWriteArrayList<>();
  private final Map<RemoteMediaClient.ProgressListener, Runnable> progress = new ConcurrentHashMap<>();
  private final List<MediaLoadRequestData> loads = new ArrayList<>();

  private MediaInfo mediaInfo;
  private int playerState = MediaStatus.PLAYER_STATE_IDLE;
  private int idleReason = MediaStatus.IDLE_REASON_NONE;
  private long positionMs;
  private long positionAt;
  private long durationMs;
  private double rate = 1.0;
  private boolean muted;
  private long[] activeTracks;
  private long mediaSessionId;

  /**
   * The message channel is ignored, so nothing here talks to a receiver.
   */
  @Implementation
  protected void __constructor__(@ClassName("com.google.android.gms.cast.internal.zzar") Object channel) {
  }

  // ------------------------------------------------------------- what the app sends

  @Implementation
  protected PendingResult<RemoteMediaClient.MediaChannelResult> load(MediaLoadRequestData request) {
    loads.add(request);
    mediaInfo = request.getMediaInfo();
    activeTracks = request.getActiveTrackIds();
    mediaSessionId++;
    durationMs = durationOf(mediaInfo);
    rate = request.getPlaybackRate();
    setPosition(Math.max(0, request.getCurrentTime()));
    playerState = Boolean.FALSE.equals(request.getAutoplay())
        ? MediaStatus.PLAYER_STATE_PAUSED : MediaStatus.PLAYER_STATE_PLAYING;
    idleReason = MediaStatus.IDLE_REASON_NONE;
    notifyChanged(true);
    // Every command in this stub returns null rather than the PendingResult the framework returns,
    // so a caller cannot set a result callback on it.
    return null;
  }

  @Implementation
  protected PendingResult<RemoteMediaClient.MediaChannelResult> play() {
    return change(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.PLAYER_STATE_PLAYING);
  }

  @Implementation
  protected PendingResult<RemoteMediaClient.MediaChannelResult> pause() {
    return change(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.PLAYER_STATE_PAUSED);
  }

  @Implementation
  protected void togglePlayback() {
    if (playerState == MediaStatus.PLAYER_STATE_PLAYING) pause();
    else play();
  }

  @Implementation
  protected PendingResult<RemoteMediaClient.MediaChannelResult> seek(MediaSeekOptions options) {
    if (mediaInfo == null) return null;
    setPosition(Math.max(0, durationMs > 0 ? Math.min(options.getPosition(), durationMs) : options.getPosition()));
    if (options.getResumeState() == MediaSeekOptions.RESUME_STATE_PLAY) {
      playerState = MediaStatus.PLAYER_STATE_PLAYING;
    } else if (options.getResumeState() == MediaSeekOptions.RESUME_STATE_PAUSE) {
      playerState = MediaStatus.PLAYER_STATE_PAUSED;
    }
    notifyChanged(false);
    return null;
  }

  @Implementation
  protected PendingResult<RemoteMediaClient.MediaChannelResult> seek(long positionMs) {
    return seek(new MediaSeekOptions.Builder().setPosition(positionMs).build());
  }

  @Implementation
  protected PendingResult<RemoteMediaClient.MediaChannelResult> stop() {
    stopMedia();
    return null;
  }

  @Implementation
  protected PendingResult<RemoteMediaClient.MediaChannelResult> setPlaybackRate(double rate) {
    setPosition(position());
    this.rate = rate;
    notifyChanged(false);
    return null;
  }

  @Implementation
  protected PendingResult<RemoteMediaClient.MediaChannelResult> setStreamMute(boolean mute) {
    muted = mute;
    notifyChanged(false);
    return null;
  }

  @Implementation
  protected PendingResult<RemoteMediaClient.MediaChannelResult> setActiveMediaTracks(long[] trackIds) {
    activeTracks = trackIds;
    notifyChanged(false);
    return null;
  }

  @Implementation
  protected PendingResult<RemoteMediaClient.MediaChannelResult> requestStatus() {
    notifyChanged(false);
    return null;
  }

  // ------------------------------------------------------------- what the app reads

  @Implementation
  protected MediaStatus getMediaStatus() {
    if (mediaInfo == null) return null;
    try {
      // The volume level is always 1.0 and the supported commands are a fixed set here, instead of
      // what a receiver would report; muted comes from setStreamMute, not from the session's mute.
      JSONObject status = new JSONObject()
          .put("mediaSessionId", mediaSessionId)
          .put("playerState", stateName(playerState))
          .put("currentTime", position() / 1000.0)
          .put("playbackRate", rate)
          .put("supportedMediaCommands", 0x3F)
          .put("volume", new JSONObject().put("level", 1.0).put("muted", muted));
      if (playerState == MediaStatus.PLAYER_STATE_IDLE) {
        status.put("idleReason", idleReason == MediaStatus.IDLE_REASON_FINISHED ? "FINISHED"
            : idleReason == MediaStatus.IDLE_REASON_CANCELED ? "CANCELLED" : "INTERRUPTED");
      }
      if (activeTracks != null) {
        JSONArray ids = new JSONArray();
        for (long id : activeTracks) ids.put(id);
        status.put("activeTrackIds", ids);
      }
      return new MediaStatus(status);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  @Implementation
  protected MediaInfo getMediaInfo() {
    return mediaInfo;
  }

  @Implementation
  protected boolean hasMediaSession() {
    return mediaInfo != null;
  }

  @Implementation
  protected int getPlayerState() {
    return playerState;
  }

  @Implementation
  protected int getIdleReason() {
    return idleReason;
  }

  @Implementation
  protected boolean isPlaying() {
    return playerState == MediaStatus.PLAYER_STATE_PLAYING;
  }

  @Implementation
  protected boolean isPaused() {
    return playerState == MediaStatus.PLAYER_STATE_PAUSED;
  }

  @Implementation
  protected boolean isBuffering() {
    return playerState == MediaStatus.PLAYER_STATE_BUFFERING;
  }

  @Implementation
  protected boolean isLiveStream() {
    // Always false here, while the framework derives this from the loaded media's stream type, so
    // live media still reads as not live.
    return false;
  }

  @Implementation
  protected long getApproximateStreamPosition() {
    return position();
  }

  @Implementation
  protected long getStreamDuration() {
    return durationMs;
  }

  // ------------------------------------------------------------- listeners

  @Implementation
  protected void registerCallback(RemoteMediaClient.Callback callback) {
    callbacks.add(callback);
  }

  @Implementation
  protected void unregisterCallback(RemoteMediaClient.Callback callback) {
    callbacks.remove(callback);
  }

  @Implementation
  protected void addListener(RemoteMediaClient.Listener listener) {
    listeners.add(listener);
  }

  @Implementation
  protected void removeListener(RemoteMediaClient.Listener listener) {
    listeners.remove(listener);
  }

  @Implementation
  protected boolean addProgressListener(RemoteMediaClient.ProgressListener listener, long periodMs) {
    if (listener == null || progress.containsKey(listener)) return false;
    Runnable tick = new Runnable() {
      @Override
      public void run() {
        if (!progress.containsKey(listener)) return;
        if (mediaInfo != null) listener.onProgressUpdated(position(), durationMs);
        main.postDelayed(this, periodMs);
      }
    };
    progress.put(listener, tick);
    main.postDelayed(tick, periodMs);
    return true;
  }

  @Implementation
  protected void removeProgressListener(RemoteMediaClient.ProgressListener listener) {
    Runnable tick = progress.remove(listener);
    if (tick != null) main.removeCallbacks(tick);
  }

  // ------------------------------------------------------------- for tests

  /** Every load request received, oldest first. */
  public List<MediaLoadRequestData> loads() {
    return new ArrayList<>(loads);
  }

  /** The receiver drops its media (stop, or the sender stopped casting). */
  void stopMedia() {
    if (mediaInfo == null) return;
    setPosition(position());
    playerState = MediaStatus.PLAYER_STATE_IDLE;
    idleReason = MediaStatus.IDLE_REASON_CANCELED;
    notifyChanged(false);
  }

  // ------------------------------------------------------------- internals

  /** Moves a loaded media from one player state to the other, keeping its position. */
  private PendingResult<RemoteMediaClient.MediaChannelResult> change(int from, int to) {
    if (mediaInfo != null && playerState == from) {
      setPosition(position());
      playerState = to;
      notifyChanged(false);
    }
    return null;
  }

  private long position() {
    long p = positionMs;
    if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
      p += (long) ((SystemClock.uptimeMillis() - positionAt) * rate);
    }
    return durationMs > 0 ? Math.min(p, durationMs) : p;
  }

  private void setPosition(long p) {
    positionMs = p;
    positionAt = SystemClock.uptimeMillis();
  }

  private void notifyChanged(boolean metadata) {
    main.post(() -> {
      for (RemoteMediaClient.Callback c : callbacks) {
        if (metadata) c.onMetadataUpdated();
        c.onStatusUpdated();
      }
      for (RemoteMediaClient.Listener l : listeners) {
        if (metadata) l.onMetadataUpdated();
        l.onStatusUpdated();
      }
    });
  }

  private static long durationOf(MediaInfo info) {
    if (info == null) return 0;
    if (info.getStreamDuration() > 0) return info.getStreamDuration();
    JSONObject custom = info.getCustomData();
    if (custom == null) return 0;
    try {
      return (long) (new JSONObject(custom.optString("meta", "{}")).optDouble("duration", 0) * 1000);
    } catch (JSONException e) {
      return 0;
    }
  }

  private static String stateName(int state) {
    switch (state) {
      case MediaStatus.PLAYER_STATE_PLAYING:
        return "PLAYING";
      case MediaStatus.PLAYER_STATE_PAUSED:
        return "PAUSED";
      case MediaStatus.PLAYER_STATE_BUFFERING:
        return "BUFFERING";
      default:
        return "IDLE";
    }
  }
}
