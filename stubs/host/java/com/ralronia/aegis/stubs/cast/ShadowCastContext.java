// Stand-in for the cast framework's CastContext on the Robolectric host, where Google Play
// services and a cast device can't be had. A Robolectric shadow, registered only by tests
// together with ShadowSessionManager, ShadowSession, ShadowCastSession and
// ShadowRemoteMediaClient; main code never names it.
//
// One shared context per process (reset between tests), holding one SessionManager, the cast
// state and the cast state listeners. The test drives it: setCastState(...) as devices come and
// go, and sessionManager().startSession(...) / endSession() on ShadowSessionManager.
package com.ralronia.aegis.stubs.cast;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(CastContext.class)
public class ShadowCastContext {
  private static CastContext shared;

  private final List<CastStateListener> stateListeners = new CopyOnWriteArrayList<>();
  private SessionManager sessionManager;
  private Context context;
  private CastOptions castOptions;
  private int castState = CastState.NO_DEVICES_AVAILABLE;

  @Implementation
  protected void __constructor__(Context context, CastOptions options, List<?> providers,
      @ClassName("com.google.android.gms.internal.cast.zzbf") Object router,
      @ClassName("com.google.android.gms.cast.internal.zzn") Object client) {
    this.context = context;
    castOptions = optionsFromManifest(context);
  }

  /** As the framework does: the OptionsProvider named in the app's manifest gives the options. */
  private static CastOptions optionsFromManifest(Context context) {
    try {
      ApplicationInfo app = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      String provider = app.metaData == null ? null
          : app.metaData.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY);
      if (provider == null) throw new IllegalStateException("no OptionsProvider in the manifest");
      return ((OptionsProvider) Class.forName(provider).getDeclaredConstructor().newInstance())
          .getCastOptions(context);
    } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  @Implementation
  protected CastOptions getCastOptions() {
    return castOptions;
  }

  /** As the framework does: cast devices that run the options' receiver application. */
  @Implementation
  protected MediaRouteSelector getMergedSelector() {
    return new MediaRouteSelector.Builder().addControlCategory(
        CastMediaControlIntent.categoryForCast(castOptions.getReceiverApplicationId())).build();
  }

  @Implementation
  protected static CastContext getSharedInstance(Context context) {
    if (shared == null) {
      shared = construct(CastContext.class, context.getApplicationContext(), CastOptions.class,
          List.class, "com.google.android.gms.internal.cast.zzbf",
          "com.google.android.gms.cast.internal.zzn");
    }
    return shared;
  }

  @Implementation
  protected static CastContext getSharedInstance() {
    return shared;
  }

  @Implementation
  protected static Task<CastContext> getSharedInstance(Context context, Executor executor) {
    TaskCompletionSource<CastContext> result = new TaskCompletionSource<>();
    executor.execute(() -> result.setResult(getSharedInstance(context)));
    return result.getTask();
  }

  @Implementation
  protected SessionManager getSessionManager() {
    if (sessionManager == null) {
      sessionManager = construct(SessionManager.class,
          "com.google.android.gms.cast.framework.zzay", context);
    }
    return sessionManager;
  }

  @Implementation
  protected int getCastState() {
    return castState;
  }

  @Implementation
  protected void addCastStateListener(CastStateListener listener) {
    stateListeners.add(listener);
  }

  @Implementation
  protected void removeCastStateListener(CastStateListener listener) {
    stateListeners.remove(listener);
  }

  /** Sets the cast state (a CastState value) and tells every cast state listener. */
  public void setCastState(int state) {
    if (castState == state) return;
    castState = state;
    for (CastStateListener listener : stateListeners) {
      listener.onCastStateChanged(state);
    }
  }

  /** The shared context's shadow; the context is made on first use. */
  public static ShadowCastContext get(Context context) {
    return Shadow.extract(getSharedInstance(context));
  }

  public ShadowSessionManager sessionManager() {
    return Shadow.extract(getSessionManager());
  }

  @Resetter
  public static void reset() {
    shared = null;
  }

  /**
   * Builds an instance through a constructor whose body the shadow replaces: a Context argument
   * is passed on, and a Class or class name stands for a parameter of that type given null.
   */
  static <T> T construct(Class<T> type, Object... args) {
    try {
      ClassParameter<?>[] params = new ClassParameter<?>[args.length];
      for (int i = 0; i < args.length; i++) {
        Object a = args[i];
        if (a instanceof Context) {
          params[i] = ClassParameter.from(Context.class, a);
        } else {
          params[i] = ClassParameter.from(a instanceof Class ? (Class<?>) a : Class.forName((String) a), null);
        }
      }
      return ReflectionHelpers.callConstructor(type, params);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }
}
