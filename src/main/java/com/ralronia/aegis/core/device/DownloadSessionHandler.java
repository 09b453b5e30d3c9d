/*
 * Extends the playback session for downloads. When started, it waits 50 ms on the session handler,
 * then adds the chosen audio and video tracks and the download folder to the payload. It then
 * reuses a session id cached in the database for the media id, or asks the server for a new one. A
 * newly obtained id is attached first, which posts the ready task, and is then saved to the
 * database on the same handler, so later starts for that media skip the request.
 */
package com.ralronia.aegis.core.device;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import androidx.media3.common.C;

import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadRequest;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadSessionHandler extends PlaybackSession {
    //data fields
    private final String localFolder;
    private final DbAdapter store;

    //references
    private final DownloadRequest downloadRequest;

    /**
     * Called by SessionFactory.createDownloadSession with null screen info; the download request
     * and folder may be null, and sendSelectedTracks tolerates both.
     */
    DownloadSessionHandler(Context context, JSONObject params, String mediaId, JSONObject screenInfo, String appId, String appVersion, String viewer, DownloadRequest downloadRequest, String downloadFolder, boolean streaming) throws SessionException {
        super(context, params, mediaId, screenInfo, appId, appVersion, viewer, streaming, null);
        store = DbAdapter.getInstance(context);
        this.downloadRequest = downloadRequest;
        this.localFolder = downloadFolder;
    }

    /**
     * Stores {audio:{bitrateKbps,language}, video:{bitrateKbps,height,width}} as selectedTracks; a
     * track type with no selection yields an empty object, and JSON errors are only logged.
     */
    private void sendSelectedTracks() {
        if (downloadRequest == null)
            return;

        JSONObject selectedTracks = new JSONObject();
        try {
            //get selected audio and video track
            Track selectedAudio = null, selectedVideo = null;
            // If several chosen tracks share a type, the last one in index order wins.
            for (int index: downloadRequest.downloadSelections.selectedTrackIndices) {
                Track track = downloadRequest.downloadSelections.downloadOptions.availableTracks[index];
                int type = track.type;
                if (type == C.TRACK_TYPE_AUDIO)
                    selectedAudio = track;
                if (type == C.TRACK_TYPE_VIDEO)
                    selectedVideo = track;
            }

            //add each track's data
            JSONObject audioTrack = new JSONObject();
            if (selectedAudio != null) {
                audioTrack.put("bitrateKbps", selectedAudio.bitrate);
                audioTrack.put("language", selectedAudio.language);
            }

            JSONObject videoTrack = new JSONObject();
            if (selectedVideo != null) {
                videoTrack.put("bitrateKbps", selectedVideo.bitrate);
                videoTrack.put("height", selectedVideo.height);
                videoTrack.put("width", selectedVideo.width);
            }
            selectedTracks.put("audio", audioTrack);
            selectedTracks.put("video", videoTrack);

            //put in data
            data.put("selectedTracks", selectedTracks);

            // downloadLocation is added only when a folder is known; selectedTracks is already
            // stored either way.
            if (localFolder == null)
                return;

            data.put("downloadLocation", localFolder);

        } catch (JSONException e) {
            VdoUtils.logError("DownloadSH", Log.getStackTraceString(e));
        }
    }

    private void requestSession() {
        try {
            DeviceInfo.logWarning("DownloadSH", "sending " + data.toString());
            // The callback gets the server's session id, or null on failure, in which case nothing
            // is attached or stored.
            sendRequest(data.toString(), s -> {
                if (s == null) {
                    Log.e("DownloadSH", "sessid not obtained");
                    return;
                }
                DeviceInfo.logWarning("DownloadSH", "sessid obtained = " + s);
                // The id is attached before storeEntry runs, so the ready task is queued on the
                // handler ahead of the database insert.
                synchronized (this) {
                    attachSession(s);
                }
                storeEntry(mediaId, s);
            });
        } catch (IOException | OutOfMemoryError e) {
            // Send failures, including running out of memory, are logged through a wrapping
            // SessionException and leave the session without an id.
            VdoUtils.logError("DownloadSH", Log.getStackTraceString(new SessionException("Error creating default csh", e)));
        }
    }

    /**
     * Inserts the media-to-session mapping on the handler thread; a false result from
     * insertSession is only logged.
     */
    private void storeEntry(String mediaId, String sessionId) {
        handler.post(() -> {
            if (!store.insertSession(mediaId, sessionId)) {
                VdoUtils.logError("DownloadSH", "failed creating entry");
                return;
            }
        });
    }

    /**
     * Shared by both paths, the cached id from the database and the freshly requested one.
     */
    private void attachSession(String sessionId) {
        applySessionId(sessionId);
        handler.post(sessionReadyTask);
    }

    @Override
    protected void startSession() {
        initialize();
        // A new transport is created on every start, before the deferred work that may need it.
        transport = new DefaultNetworkHandler();
        handler.postDelayed(() -> {
            //send selected tracks
            sendSelectedTracks();

            boolean networkNeeded = true;
            String id = null;

            //check db entry
            try {
                // A database error is logged and treated as no cached id, so a network request
                // follows.
                id = store.getSessionId(mediaId);
            } catch (SQLiteException e) {
                VdoUtils.logError("DownloadSH", Log.getStackTraceString(e));
            }

            //use the id in db if present
            if (id != null) {
                networkNeeded = false;
                attachSession(id);
            }

            //make a new id if not already obtained
            if (networkNeeded) {
                requestSession();
            }
        }, 50);
    }
}
