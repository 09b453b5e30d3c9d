/*
 * Process-wide registry that keeps one download session per media id and turns download lifecycle
 * events into session metrics. Each save call first tries to start a session from the
 * license-token parameters stored in the download spec, then records the event on the matching
 * session. Metadata failures queued for a media id are flushed into its session on the next
 * download event. A downloadRemoved event finishes and drops the session and deletes its cached
 * database entry. Both maps are touched only while holding the instance lock.
 */
package com.ralronia.aegis.core.device;

import android.content.Context;
import android.util.Log;

import androidx.media3.exoplayer.offline.Download;

import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.database.DownloadOptionsData;
import com.ralronia.aegis.core.database.DownloadSpec;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadSessionManager {
    private static DownloadSessionManager instance;
    /**
     * Media id to Session2; raw types, so every read is cast.
     */
    private final Map sessions = new HashMap();
    /**
     * Media id to a list of JSONObject failure records waiting for that media's session.
     */
    private Map pendingMetaFailures = new HashMap();

    private DownloadSessionManager() {
    }

    /**
     * Lazily created; synchronized so concurrent first calls share one instance.
     */
    public static synchronized DownloadSessionManager getInstance() {
        if (instance == null)
            instance = new DownloadSessionManager();
        return instance;
    }

    /**
     * Returns early if a session already exists or the spec or its dss.lictokenparams value is
     * absent. A missing token or playbackInfo key throws JSONException, which is logged and leaves
     * no session.
     */
    private void startSessionFromParams(Context context, String mediaId, DownloadSpec downloadSpec, DownloadRequest downloadRequest, String localStorageFolder) {
        if (sessions.containsKey(mediaId))
            return;

        if (downloadSpec == null)
            return;

        String queryParams = downloadSpec.getValue("dss.lictokenparams");
        if (queryParams == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(queryParams);
            String otpOrToken;
            otpOrToken = json.getString("token");
            String playbackInfo = json.getString("playbackInfo");

            String viewer = SessionFactory.getViewerId(context);
            createSession(context, mediaId, playbackInfo, otpOrToken, viewer, downloadRequest, localStorageFolder);
        } catch (JSONException e) {
            VdoUtils.logError("DownloadSessionManager", Log.getStackTraceString(e));
        }
    }

    private void createSession(Context context, String mediaId, String playbackInfo, String otpOrToken, String viewer, DownloadRequest downloadRequest, String localStorageFolder) {
        // With no request the theme is null; otherwise the request's download options are cast to
        // DownloadOptionsData to read it.
        String theme = downloadRequest == null? null : ((DownloadOptionsData)downloadRequest.downloadSelections.downloadOptions).theme;
        try {
            // A failed construction is logged and leaves the map unchanged, so the next event for
            // this id tries again.
            Session2 session =  SessionFactory.createDownloadSession(context, mediaId, playbackInfo, otpOrToken, viewer, downloadRequest, localStorageFolder, theme, false);
            sessions.put(mediaId, session);
        } catch (Session2.SessionException e) {
            VdoUtils.logError("DownloadSessionManager", Log.getStackTraceString(e));
        }
    }

    private void deleteSessionEntry(Context context, String id) {
        DbAdapter store = DbAdapter.getInstance(context);
        store.deleteSession(id);
    }

    /**
     * Records eventName with the download's status, sizes, percent and last-modified time on the
     * session for its media id.
     */
    public synchronized void saveDownloadEvent(Context context, Download download, String eventName, DownloadRequest downloadRequest) {
        String videoId = download.request.id;

        DownloadSpec downloadSpec = DownloadSpec.fromDownload(download, context);
        DownloadStatus downloadStatus = DownloadStatus.getDownloadStatus(download);

        startSessionFromParams(context, videoId, downloadSpec, downloadRequest, downloadStatus.localStorageFolder);

        DownloadStatus status = DownloadStatus.getDownloadStatus(download);

        try {
            JSONObject infoJson = new JSONObject();
            infoJson.put("status", status.status);
            infoJson.put("totalSizeBytes", status.totalSizeBytes);
            infoJson.put("bytesDownloaded", status.bytesDownloaded);
            infoJson.put("downloadPercent", status.downloadPercent);
            infoJson.put("lastModifiedTimestamp", status.lastModifiedTimestamp);

            DeviceInfo.logInfo("DownloadSessionManager", "save event " + eventName);

            String mediaId = status.mediaInfo.mediaId;
            Session2 session2 = (Session2) sessions.get(mediaId);
            if (session2 != null) {
                session2.addMetric(eventName, infoJson.toString());
                //handle extra failures
                ArrayList extra = (ArrayList) pendingMetaFailures.remove(mediaId);
                if (extra != null) {
                    for (Object o: extra) {
                        session2.addMetric("metaFailed", ((JSONObject) o).toString());
                    }
                }
            }

            // Both the session and the database entry are dropped under the request id, so a later
            // event starts a new session that must request a new id.
            if(eventName.equals("downloadRemoved")) {
                Session2 s = (Session2) sessions.remove(videoId);
                if (s != null)
                    s.finish();
                deleteSessionEntry(context, videoId);
            }
        } catch (JSONException e) {
            DeviceInfo.logDebug("DownloadSessionManager", Log.getStackTraceString(e));
        }
    }

    /**
     * Same flow as saveDownloadEvent, but records status, reason and its description, and neither
     * flushes queued failures nor handles removal.
     */
    public synchronized void saveStatusEvent(Context context, DownloadStatus downloadStatus, String eventName, DownloadSpec downloadSpec, DownloadRequest downloadRequest, String localStorageFolder) {
        startSessionFromParams(context, downloadStatus.mediaInfo.mediaId, downloadSpec, downloadRequest, localStorageFolder);
        try {
            JSONObject infoJson = new JSONObject();
            infoJson.put("status", downloadStatus.status);
            infoJson.put("reason", downloadStatus.reason);
            infoJson.put("reasonDescription", downloadStatus.reasonDescription);
            infoJson.put("lastModifiedTimestamp", downloadStatus.lastModifiedTimestamp);

            DeviceInfo.logInfo("DownloadSessionManager", "save event " + eventName);

            Session2 session2 = (Session2) sessions.get(downloadStatus.mediaInfo.mediaId);
            if (session2 != null) {
                session2.addMetric(eventName, infoJson.toString());
            }
        } catch (JSONException e) {
            DeviceInfo.logDebug("DownloadSessionManager", Log.getStackTraceString(e));
        }
    }

    public void queueMetaFailure(String videoId, int httpCode, String failedUrl, boolean cronet, String stackTrace) {
        try {
            JSONObject data = new JSONObject();
            data.put("metaUrl", failedUrl);
            data.put("statusCode", httpCode);
            data.put("isCronetEnabled", cronet);
            data.put("stackTrace", stackTrace);

            // The record is built outside the lock; only the list update is synchronized.
            synchronized (this) {
                ArrayList failed;
                // An unseen id gets a new list that the put then stores; for a known id the put
                // rewrites the same list.
                failed = (ArrayList) pendingMetaFailures.getOrDefault(videoId, new ArrayList());
                failed.add(data);
                pendingMetaFailures.put(videoId, failed);
            }
        } catch (JSONException e) {
            DeviceInfo.logDebug("DownloadSessionManager", Log.getStackTraceString(e));
        }
    }

    /**
     * Invalid metadata goes into the same per-media list as HTTP failures, so both are flushed as
     * metaFailed metrics.
     */
    public void queueInvalidMeta(String videoId, String cause, String value) {
        try {
            JSONObject data = new JSONObject();
            data.put("cause", cause);
            data.put("invalidMeta", value);

            synchronized (this) {
                ArrayList failed;
                failed = (ArrayList) pendingMetaFailures.getOrDefault(videoId, new ArrayList());
                failed.add(data);
                pendingMetaFailures.put(videoId, failed);
            }
        } catch (JSONException e) {
            DeviceInfo.logDebug("DownloadSessionManager", Log.getStackTraceString(e));
        }
    }
}
