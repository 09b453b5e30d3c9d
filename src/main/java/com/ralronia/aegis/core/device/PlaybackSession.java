/*
 * Runs all network work on its own HandlerThread. The constructor posts the PUT, and each record
 * call merges into pending and posts a flush. flush sends only once a session id is known, so
 * earlier records pile up in pending until the PUT's answer posts sessionReadyTask, which flushes
 * them. pending is read and written only inside synchronized methods, because callers' threads and
 * the handler thread both reach it. finish swaps sessionReadyTask for a close step while the PUT
 * is outstanding, so the last PATCH and the shutdown wait for the answer.
 */
package com.ralronia.aegis.core.device;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.ralronia.aegis.BuildConfig;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics session of one playback. The initial payload is sent with a PUT, whose answer
 * {"session": id} gives the session id; everything recorded afterwards (beats, events, traces,
 * metrics and changed fields) is collected and sent as PATCHes to the session's URL. Nothing is
 * sent when the session was created with analytics disabled.
 */
public class PlaybackSession extends Session2 {
    private static final String TAG = "PlaybackSession";

    /**
     * Set only in initialize; scheduleFlush and finish check it for null.
     */
    protected Handler handler;
    private HandlerThread thread;
    protected NetworkTransport transport;
    /** Sends what was collected while no session id was known. */
    protected Runnable sessionReadyTask;

    private boolean sessionReady = false;
    private boolean sessionFailed = false;
    private boolean finished = false;
    /**
     * Replaced on each flush, so each PATCH carries only what came after the previous one; put
     * keeps the latest value of a key, while append grows an array.
     */
    private JSONObject pending = new JSONObject();

    PlaybackSession(Context context, JSONObject params, String mediaId, JSONObject screenInfo, String appId,
                    String appVersion, String viewer, boolean analyticsDisabled, String sdkSessionId) throws SessionException {
        super(context, params, mediaId, screenInfo, appId, appVersion, viewer, analyticsDisabled, sdkSessionId);
        startSession();
    }

    private static String sessionUrl() {
        // PATCHes add the session id, so id "abc" goes to .../api/session/abc.
        return BuildConfig.baseUrl("https://clipstat.example") + "/api/session/";
    }

    protected void initialize() {
        thread = new HandlerThread("PlaybackSession");
        thread.start();
        handler = new Handler(thread.getLooper());
        // finish may replace this default flush with its close step.
        sessionReadyTask = this::flush;
    }

    protected void startSession() {
        initialize();
        transport = new DefaultNetworkHandler();
        // The PUT is started on the handler thread; the answer may come back elsewhere, so the
        // flags change under the lock and the ready task is posted back to the handler.
        handler.post(() -> {
            try {
                sendRequest(data.toString(), id -> {
                    // The ready task is posted on failure too, so a close step left by finish
                    // still runs, while a plain flush returns because sessionReady stays false.
                    if (id == null) {
                        DeviceInfo.logError(TAG, "session not obtained");
                        synchronized (this) {
                            sessionFailed = true;
                        }
                        handler.post(sessionReadyTask);
                        return;
                    }
                    synchronized (this) {
                        applySessionId(id);
                    }
                    handler.post(sessionReadyTask);
                });
            } catch (IOException e) {
                DeviceInfo.logError(TAG, Log.getStackTraceString(e));
                synchronized (this) {
                    sessionFailed = true;
                }
            }
        });
    }

    /**
     * Opens the session with body; the callback gets the session id, or null on failure.
     */
    protected void sendRequest(String body, SessionFactory.SessionCallback callback) throws IOException {
        // When streaming, no request is made and the callback never runs, so sessionReady stays
        // false.
        if (streaming) {
            return;
        }
        transport.putAsync(sessionUrl(), body, callback);
    }

    protected void applySessionId(String id) {
        sessionId = id;
        try {
            data.put("session", id);
        } catch (JSONException ignored) {
        }
        sessionReady = true;
    }

    private synchronized void flush() {
        // Records stay in pending until a later flush when no id is known yet.
        if (!sessionReady || streaming || pending.length() == 0) {
            return;
        }
        String body = pending.toString();
        // pending is swapped before the send, so records made while a PATCH is in flight go into
        // the next one.
        pending = new JSONObject();
        transport.patchAsync(sessionUrl() + sessionId, body);
    }

    private synchronized void put(String key, Object value) {
        // org.json's put with null removes the key, so JSONObject.NULL keeps an explicit null in
        // the payload.
        record(() -> pending.put(key, value == null ? JSONObject.NULL : value));
        scheduleFlush();
    }

    private synchronized void append(String key, Object value) {
        record(() -> {
            // The first append creates the array, so two addEvent calls give "events": [e1, e2].
            JSONArray list = pending.optJSONArray(key);
            if (list == null) {
                list = new JSONArray();
                pending.put(key, list);
            }
            list.put(value);
        });
        scheduleFlush();
    }

    private interface JsonStep {
        void run() throws JSONException;
    }

    /** Runs step; a JSON failure is logged and what step would have recorded is dropped. */
    private static void record(JsonStep step) {
        try {
            step.run();
        } catch (JSONException e) {
            DeviceInfo.logError(TAG, Log.getStackTraceString(e));
        }
    }

    private static JSONArray list(String[] items) {
        return items == null ? new JSONArray() : new JSONArray(Arrays.asList(items));
    }

    private void scheduleFlush() {
        // Nothing is posted before initialize or after finish.
        if (handler != null && !finished) {
            handler.post(this::flush);
        }
    }

    private JSONObject event(String type) throws JSONException {
        return new JSONObject().put("type", type).put("t", getElapsedMs());
    }

    @Override
    public void addSessionInfo(JSONObject info) {
        for (java.util.Iterator<String> keys = info.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each key posts its own flush; the first sends everything, and the later ones return
            // because pending is empty.
            put(key, info.opt(key));
        }
    }

    @Override
    public void addBeats(JSONArray beats) {
        for (int i = 0; i < beats.length(); i++) {
            append("beats", beats.opt(i));
        }
    }

    @Override
    public void addEvent(JSONObject event) {
        append("events", event);
    }

    @Override
    public void setPlayerTime(long time) {
        put("playerTime", time);
    }

    @Override
    public void setPosition(long startPosition) {
        put("position", startPosition);
    }

    @Override
    public void addTrace(JSONObject trace) {
        append("traces", trace);
    }

    @Override
    public void addTrackInfo(String id, String title, int durationSeconds, String[] techs) {
        // The outer record catches the JSONException that building the media object can throw.
        record(() -> put("media", new JSONObject().put("id", id).put("title", title)
                .put("duration", durationSeconds).put("techs", list(techs))));
    }

    @Override
    public void setMediaUrl(String tech) {
        this.tech = tech;
        put("tech", tech);
    }

    @Override
    public void addEventParams(String eventName, String[] params) {
        // A null params array becomes "params": [].
        record(() -> append("events", event(eventName).put("params", list(params))));
    }

    @Override
    public void addEventData(JSONObject summary, String type, String detail) {
        record(() -> append("events", event(type).put("error", summary).put("detail", detail)));
    }

    @Override
    public void addErrorEvent(Integer errorCode, String type, String detail) {
        record(() -> append("events", event(type).put("code", errorCode).put("detail", detail)));
    }

    @Override
    public void setQuality(int quality) {
        put("quality", quality);
    }

    @Override
    public void setViewer(String viewer) {
        put("viewer", viewer);
    }

    @Override
    public void setLicenseInfo(String licenseInfo) {
        put("license", licenseInfo);
    }

    @Override
    public void setOfflineId(String offlineId) {
        put("offlineId", offlineId);
    }

    @Override
    public void setSessionState(String state) {
        put("state", state);
    }

    @Override
    public void setMetaUrl(String version) {
        put("metaVersion", version);
    }

    @Override
    public void setAppInfo(String appInfo) {
        put("appInfo", appInfo);
    }

    @Override
    public void setCdnHost(String cdnHost) {
        put("cdnHost", cdnHost);
    }

    @Override
    public void addMetric(String name, String value) {
        record(() -> append("metrics", new JSONObject().put("name", name)
                .put("value", value == null ? JSONObject.NULL : value).put("t", getElapsedMs())));
    }

    /**
     * Sends what is left and closes the network thread. Later records are dropped.
     */
    @Override
    public void finish() {
        // A second call returns here, and so does a call made before initialize.
        if (finished || handler == null) {
            return;
        }
        finished = true;
        Runnable close = () -> {
            flush();
            transport.close();
            thread.quitSafely();
        };
        handler.post(() -> {
            synchronized (this) {
                // The lock is needed because the PUT's callback writes these flags on another
                // thread. The PUT task was posted earlier on this same thread, so an IOException
                // has already set sessionFailed by the time this runs.
                if (!sessionReady && !sessionFailed && !streaming) {
                    sessionReadyTask = close;
                    return;
                }
            }
            close.run();
        });
    }
}
