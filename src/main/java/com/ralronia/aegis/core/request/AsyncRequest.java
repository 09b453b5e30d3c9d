package com.ralronia.aegis.core.request;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.ralronia.aegis.core.http.HttpClient;
import com.ralronia.aegis.core.responses.ApiResponse;

import java.net.URL;

/**
 * Submits an HTTP request asynchronously.
 */
public final class AsyncRequest {
    /**
     * Each instance owns one worker thread. After cancel() the thread has quit, so later posts to
     * workerHandler never run and the instance cannot be reused.
     */
    private final HandlerThread workerThread;
    private final Handler workerHandler;
    private Listener listener = null;
    private Handler callbackHandler;
    private String url;
    private Object requestToken;

    /**
     * Listener to async request events.
     */
    public interface Listener {
        /**
         * Called on successful completion of request with server returning response code 200.
         * @param requestToken api specific object
         * @param code response code from server.
         * @param body response body from server.
         */
        void onSuccess(Object requestToken, int code, String body);

        /**
         * Called when request fails to deliver a valid response body
         * @param apiSpecificObject api specific object
         * @param code response code from server, if received else -1
         * @param body response body from server, if received
         * @param t cause of failure, if available
         */
        void onFailure(Object apiSpecificObject, int code, String body, Throwable t);
    }

    public AsyncRequest() {
        workerThread = new HandlerThread("MF");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * Runs on the worker thread. Only code 200 is a success. Any other code, including other 2xx
     * codes, is a failure. A thrown exception is reported with code -1.
     */
    private void doRequest() {
        URL url;
        ApiResponse apiResponse;
        int sc;

        try {
            url = new URL(this.url);
            HttpClient httpClient = new HttpClient();
            apiResponse = httpClient.get(url);

            sc = apiResponse.getCode();
            if (sc == 200) {
                final String response = apiResponse.getBody();
                deliverSuccess(sc, response);

            } else {
                // error occurred
                final Exception ex = apiResponse.getException();
                // When an exception is present, the body is null. Otherwise the server's error
                // message is passed as the body.
                if (ex != null) {
                    Log.e("MF", "error: " + ex + "\n" + Log.getStackTraceString(ex));
                    deliverFailure(sc, null, ex);
                } else {
                    deliverFailure(sc, apiResponse.getErrorMessage(), null);
                }
            }
        } catch(Exception ex) {
            Log.e("MF", "error: " + ex + "\n" + Log.getStackTraceString(ex));
            deliverFailure(-1, null, ex);
        }
    }

    private void deliverSuccess(final int code, final String response) {
        // guard against cancel being called
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (AsyncRequest.this) {
                    if (listener != null) {
                        listener.onSuccess(requestToken, code, response);
                    }
                }
            }
        });
    }

    private void deliverFailure(final int code, final String body, final Throwable t) {
        // guard against cancel being called
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (AsyncRequest.this) {
                    if (listener != null) {
                        listener.onFailure(requestToken, code, body, t);
                    }
                }
            }
        });
    }

    /**
     * Load and deliver content asynchronously. Must be invoked on a thread with a looper;
     * callbacks are delivered on that thread.
     * @param url from which to load content
     * @param requestToken object passed back to the listener
     * @param listener receives the result
     */
    public synchronized void load(String url, Object requestToken, Listener listener) {
        // Callbacks return to the calling thread. Looper.myLooper() is null on a thread without a
        // looper, and the Handler constructor then throws.
        this.callbackHandler = new Handler(Looper.myLooper());

        // These fields are shared by all calls. A second load() before the first finishes changes
        // the URL the pending run reads and the listener and token its callbacks use.
        this.url = url;
        this.requestToken = requestToken;
        this.listener = listener;
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    doRequest();
                } catch (RuntimeException ex) {
                    Log.e("MF", Log.getStackTraceString(ex));
                    deliverFailure(-1, null, ex);
                }
            }
        });
    }

    /**
     * Cancel loading. Drops the listener and stops the request thread.
     */
    public synchronized void cancel() {
        // The listener is cleared under the same lock the deliveries take, so posted results are
        // dropped. quit() discards queued runs, but a request already in progress still finishes.
        listener = null;
        workerThread.quit();
    }
}
