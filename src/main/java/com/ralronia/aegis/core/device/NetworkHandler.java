/*
 * Runs HTTP requests on a dedicated background thread. putAsync and patchAsync wrap the URL, body
 * and callback in a message with code 1 for PUT or 2 for PATCH, and handleMessage executes it
 * through HttpClient on that thread. A PUT's body is parsed for its session field and handed to
 * the callback, which receives null on any failure; PATCH outcomes are only logged. Messages run
 * one at a time in send order until close quits the thread.
 */
package com.ralronia.aegis.core.device;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.ralronia.aegis.core.http.HttpClient;
import com.ralronia.aegis.core.http.HttpMethod;
import com.ralronia.aegis.core.responses.ApiResponse;

import java.net.URL;

import lombok.SneakyThrows;
import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

class NetworkHandler implements NetworkTransport, Handler.Callback {
    private final HandlerThread thread;
    private final Handler handler;
    private final HttpClient client;
    /**
     * Empty header set sent with every request.
     */
    private Headers headers = new Headers.Builder().build();

    private static class RequestMessage {
        URL url;
        String body;
        SessionFactory.SessionCallback callback;

        RequestMessage(URL url, String body, SessionFactory.SessionCallback callback) {
            this.url = url;
            this.body = body;
            this.callback = callback;
        }
    }

    NetworkHandler() {
        client = new HttpClient();
        thread = new HandlerThread("DefaultRH:NetworkThread");
        thread.start();
        // Bound to the new thread's looper with this as callback, so requests never run on the
        // caller's thread.
        handler = new Handler(thread.getLooper(), this);
    }

    private void executePut(URL url, String body, SessionFactory.SessionCallback callback) {
        ApiResponse response = client.send(url, HttpMethod.PUT, headers, body);
        // Any unsuccessful response, with or without an exception, reports null to the callback.
        if (!response.isSuccessful()) {
            if (response.getException() != null) {
                DeviceInfo.logDebug("DefaultRH", Log.getStackTraceString(response.getException()));
            }
            deliverResult(null, callback);
            return;
        }
        try {
            String sessionId = parseSessionId(response.getBody());
            deliverResult(sessionId, callback);
        } catch (JSONException e) {
            DeviceInfo.logDebug("DefaultRH", Log.getStackTraceString(e));
            deliverResult(null, callback);
        }
    }

    private void executePatch(URL url, String body) {
        ApiResponse response = client.send(url, HttpMethod.PATCH, headers, body);
        if (response.getException() != null) {
            DeviceInfo.logDebug("DefaultRH", Log.getStackTraceString(response.getException()));
        }
    }

    /**
     * Exceptions from the callback are logged so they cannot escape into the handler thread's
     * looper.
     */
    private void deliverResult(String sessionId, SessionFactory.SessionCallback callback) {
        try {
            callback.onResult(sessionId);
        } catch (Exception e) {
            DeviceInfo.logDebug("DefaultRH", "init callback failure "+Log.getStackTraceString(e));
        }
    }

    private String parseSessionId(String body) throws JSONException {
        JSONObject jsonObject = new JSONObject(body);
        // getString throws if session is missing, which executePut reports as null.
        return jsonObject.getString("session");
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what){
            case 1:
                RequestMessage message = (RequestMessage) msg.obj;
                executePut(message.url, message.body, message.callback);
                return true;
            case 2:
                message = (RequestMessage) msg.obj;
                executePatch(message.url, message.body);
                return true;
        }
        // Unknown message codes are left unhandled.
        return false;
    }

    /**
     * SneakyThrows lets a MalformedURLException from new URL reach the caller undeclared; a bad
     * URL throws before anything is queued.
     */
    @SneakyThrows
    @Override
    public void putAsync(String url, String body, SessionFactory.SessionCallback callback) {
        RequestMessage message = new RequestMessage(new URL(url), body, callback);
        handler.obtainMessage(1, message).sendToTarget();
    }

    @SneakyThrows
    @Override
    public void patchAsync(String url, String body) {
        RequestMessage message = new RequestMessage(new URL(url), body, null);
        handler.obtainMessage(2, message).sendToTarget();
    }

    @Override
    public void close() {
        thread.quitSafely();
    }
}
