// Stand-in for the cast framework's CastSession on the Robolectric host (no Play services, no
// cast device). A Robolectric shadow, registered only by tests; main code never names it.
//
// A connected session has a device (CastDevice with the given friendly name), a receiver
// (the RemoteMediaClient backed by ShadowRemoteMediaClient) and a volume/mute state that
// Cast.Listener callbacks report.
package com.ralronia.aegis.stubs.cast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(CastSession.class)
public class ShadowCastSession extends ShadowSession {
  private final List<Cast.Listener> castListeners = new CopyOnWriteArrayList<>();
  private final Handler main = new Handler(Looper.getMainLooper());
  private CastDevice device;
  private RemoteMediaClient remoteMediaClient;
  private double volume = 1.0;
  private boolean muted;

  @Implementation
  protected void __constructor__(Context context, String category, String sessionId,
      CastOptions options, @ClassName("com.google.android.gms.internal.cast.zzbf") Object router,
      @ClassName("com.google.android.gms.cast.framework.media.internal.zzu") Object notifications) {
  }

  void connect(String sessionId, String deviceName) {
    this.sessionId = sessionId;
    this.connected = true;
    // CastDevice(deviceId, hostAddress, friendlyName, modelName, deviceVersion, servicePort,
    // icons, capabilities, status, ...): only the id, address and friendly name matter here.
    Class<?>[] types = {String.class, String.class, String.class, String.class, String.class,
        int.class, List.class, int.class, int.class, String.class, String.class, int.class,
        String.class, byte[].class, String.class, boolean.class, null, Integer.class, Boolean.class};
    Object[] values = {"standin-" + sessionId, "127.0.0.1", deviceName, "Stand-in receiver", "1",
        8009, null, 1, 0, null, null, 0, null, null, null, false, null, null, null};
    ClassParameter<?>[] params = new ClassParameter<?>[types.length];
    for (int i = 0; i < types.length; i++) {
      Class<?> t = types[i];
      if (t == null) {
        try {
          t = Class.forName("com.google.android.gms.cast.internal.zzaa");
        } catch (ClassNotFoundException e) {
          throw new IllegalStateException(e);
        }
      }
      params[i] = ClassParameter.from(t, values[i]);
    }
    device = ReflectionHelpers.callConstructor(CastDevice.class, params);
    remoteMediaClient = ShadowCastContext.construct(RemoteMediaClient.class,
        "com.google.android.gms.cast.internal.zzar");
  }

  void disconnect() {
    connected = false;
  }

  /** The stand-in receiver this session controls. */
  public ShadowRemoteMediaClient receiver() {
    return Shadow.extract(remoteMediaClient);
  }

  @Implementation
  protected RemoteMediaClient getRemoteMediaClient() {
    return connected ? remoteMediaClient : null;
  }

  @Implementation
  protected CastDevice getCastDevice() {
    return device;
  }

  @Implementation
  protected double getVolume() {
    return volume;
  }

  @Implementation
  protected void setVolume(double volume) {
    this.volume = Math.max(0, Math.min(1, volume));
    notifyVolume();
  }

  @Implementation
  protected boolean isMute() {
    return muted;
  }

  @Implementation
  protected void setMute(boolean mute) {
    muted = mute;
    notifyVolume();
  }

  @Implementation
  protected void addCastListener(Cast.Listener listener) {
    castListeners.add(listener);
  }

  @Implementation
  protected void removeCastListener(Cast.Listener listener) {
    castListeners.remove(listener);
  }

  /** The receiver reports a volume change to the app after it has applied it. */
  private void notifyVolume() {
    main.post(() -> {
      for (Cast.Listener l : castListeners) l.onVolumeChanged();
    });
  }
}
