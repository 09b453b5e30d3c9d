/*
 * Fetches a metadata URL asynchronously and reports the outcome to a listener. start2 records the
 * request parameters and a Handler for the calling thread's Looper, then posts fetchMeta to a
 * private HandlerThread. fetchMeta issues the GET with a host whitelist. Each of the three notify
 * methods posts back to the caller's thread and reads the listener under the object's monitor.
 * stop clears the listener and quits the worker thread, so callbacks posted after stop find no
 * listener and do nothing.
 */
package com.ralronia.aegis.core.meta;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.ralronia.aegis.BuildConfig;
import com.ralronia.aegis.core.config.PlayerUtils;
import com.ralronia.aegis.core.http.ErrorListener;
import com.ralronia.aegis.core.http.HttpClient;
import com.ralronia.aegis.core.http.ResponseListener;
import com.ralronia.aegis.core.media.VdoUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class MetaFetcher {

  /**
   * Receives the client's per-URL failures. It reports them with code -1, passing the URL as msg
   * and the exception message as id.
   */
  private final ErrorListener failureListener = (url, exception) ->
          notifyMetaUrlFailed(-1, url, exception.getMessage());
  private final HandlerThread handlerThread;
  private final Handler handler;
  /**
   * Created in start2 from Looper.myLooper(), so start2 must run on a thread that has a Looper.
   * Every listener callback is delivered on that thread.
   */
  private Handler callbackHandler;
  private Context context;
  // fields set at start
  private String metaUrl;
  private String userAgent;
  private Object target;
  private MetaListener listener = null;

  public MetaFetcher(Context context) {
    this.context = context;
    handlerThread = new HandlerThread("MF");
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());
  }

  private void fetchMeta() {
    // A new whitelist and client are built for each fetch; nothing carries over between calls.
    List<String> whiteList = new ArrayList<>();
    // Only the host of the fixed meta address (or the configured one, with its port) goes on the
    // client's whitelist.
    String host = Uri.parse(BuildConfig.baseUrl("https://meta.player-sdk.example")).getAuthority();
    whiteList.add(host);
    // The start time is taken before the client is created, so the reported duration includes
    // client setup as well as the request.
    final long startTime = System.currentTimeMillis();
    HttpClient client = new HttpClient(context, whiteList, failureListener, userAgent);
    try {
      client.getAsync(
              new URL(metaUrl),
              new ResponseListener() {
                @Override
                public void onResponse(int responseCode, String response) {
                  long duration = System.currentTimeMillis() - startTime;
                  notifyMetaReceived(responseCode, response, duration);
                }

                @Override
                public void onFailure(int responseCode, String responseBody) {
                  notifyMetaNotReceived(responseCode, responseBody, null);
                }

                @Override
                public void onIoError(IOException e) {
                  // An I/O error produces two callbacks in this order: onMetaUrlFailed, then
                  // onMetaNotReceived.
                  notifyMetaUrlFailed(-1, metaUrl, e.getMessage());
                  notifyMetaNotReceived(-1, null, e);
                }
              });
    } catch (Throwable t) {
      Log.e("MF", Log.getStackTraceString(t));
      notifyMetaNotReceived(-1, null, t);
    }
  }

  private void notifyMetaReceived(
          final int responseCode, final String response, final long timeTaken) {
    callbackHandler.post(
            () -> {
              // Reading the listener under the same monitor as stop means a callback either runs
              // with the listener in place or sees null and skips it.
              synchronized (MetaFetcher.this) {
                MetaListener l = listener;
                if (l != null) {
                  l.onMetaReceived(
                          target, responseCode, response, timeTaken, metaUrl, userAgent);
                }
              }
            });
  }

  private void notifyMetaNotReceived(
          final int responseCode, final String response, Throwable cause) {
    callbackHandler.post(
            () -> {
              synchronized (MetaFetcher.this) {
                MetaListener l = listener;
                if (l != null) {
                  l.onMetaNotReceived(target, responseCode, response, cause, metaUrl, userAgent);
                }
              }
            });
  }

  private void notifyMetaUrlFailed(final int responseCode, final String msg, final String id) {
    callbackHandler.post(
            () -> {
              synchronized (MetaFetcher.this) {
                MetaListener l = listener;
                if (l != null) {
                  // Always false here; these callbacks never ask for a retry.
                  boolean retry = false;
                  l.onMetaUrlFailed(target, responseCode, msg, retry, id);
                }
              }
            });
  }

  public synchronized void start2(
          String metaUrl, String userAgent, Object caller, MetaListener listener) {
    // Each call replaces the callback thread, URL, user agent, target and listener. Any callbacks
    // still pending read these fields when they run, so they report the new values.
    this.callbackHandler = new Handler(Looper.myLooper());
    this.metaUrl = metaUrl;
    if (userAgent == null) {
      // A null user agent is replaced by the system language tag, so callbacks never receive null
      // for it.
      userAgent = PlayerUtils.getSystemLanguageTag();
    }
    this.userAgent = userAgent;
    this.target = caller;
    this.listener = listener;
    handler.post(
            () -> {
              try {
                fetchMeta();
              } catch (RuntimeException e) {
                VdoUtils.logError("MF", Log.getStackTraceString(e));
                notifyMetaNotReceived(-1, null, e);
              }
            });
  }

  public synchronized void stop() {
    listener = null;
    // Once the worker thread has quit, later start2 calls post to a stopped Looper and no fetch
    // runs.
    handlerThread.quit();
  }

  public interface MetaListener {
    void onMetaReceived(
            Object caller, int responseCode, String response, long timeTaken, String url, String userAgent);

    void onMetaNotReceived(
            Object caller, int responseCode, String response, Throwable cause, String url, String userAgent);

    void onMetaUrlFailed(
            Object caller, int maxRetryCount, String msg, boolean retry, String id);
  }
}
