package com.ralronia.aegis.offline;

import android.app.DownloadManager;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;

import com.ralronia.aegis.VdoCrashlytics;
import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.database.DownloadOptions;
import com.ralronia.aegis.core.download.DownloadTracker;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.config.AppInfo;
import com.ralronia.aegis.core.media.MpdXmlConverter;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.core.work.ThreadChecker;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadNotificationHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates offline RalroNia videos and provides control of download operations.
 * Create an instance of this class using {@link #getInstance(Context)}. Offline playback data like download
 * status can be retrieved by registering {@link EventListener} (check {@link #addEventListener(EventListener)})
 * or by {@link #query(Query, QueryResultListener) querying} on {@link Query query}.
 */
@SuppressWarnings("unused")
public class VdoDownloadManager {

    public static final int STATUS_NOT_FOUND = 1;
    public static final int STATUS_PENDING = 2;
    public static final int STATUS_DOWNLOADING = 3;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_COMPLETED = 5;
    public static final int STATUS_FAILED = 6;

    /**
     * Media item is getting removed
     */
    public static final int STATUS_REMOVING = 7;

    /**
     * Media item download is restarting
     */
    public static final int STATUS_RESTARTING = 8;

    /**
     * When the download is actively paused
     */
    public static final int PAUSED_EXPLICIT = 1;

    /**
     * Waiting for a Wi-Fi network to proceed
     */
    public static final int PAUSED_QUEUED_FOR_WIFI = 2;

    /**
     * Download paused for an unknown reason.
     */
    public static final int PAUSED_UNKNOWN = 3;

    /**
     * Waiting for network connectivity to proceed
     */
    public static final int PAUSED_WAITING_FOR_NETWORK = 4;

    /**
     * Waiting to retry the download.
     */
    public static final int PAUSED_WAITING_TO_RETRY = 5;

    /**
     * The download failed because the downloaded bytes could not be written to storage.
     */
    public static final int ERROR_FILE_ERROR = 1031;

    /**
     * The requested destination file already exists.
     */
    public static final int ERROR_FILE_ALREADY_EXISTS = 1033;

    /**
     * Some possibly transient error occurred, but we can't resume the download.
     */
    public static final int ERROR_CANNOT_RESUME = 1002;

    /**
     * An error receiving or processing data occurred at the HTTP level.
     */
    public static final int ERROR_HTTP_DATA_ERROR = 1015;

    /**
     * There were too many redirects.
     */
    public static final int ERROR_TOO_MANY_REDIRECTS = 1016;

    /**
     * Some HTTP response code that we don't know how to handle.
     */
    public static final int ERROR_UNHANDLED_HTTP_CODE = 1010;

    /**
     * There was insufficient storage space.
     */
    public static final int ERROR_INSUFFICIENT_SPACE = 1035;

    /**
     * No external storage device was found.
     */
    public static final int ERROR_DEVICE_NOT_FOUND = 1032;

    /**
     * Some unspecified unknown error.
     */
    public static final int ERROR_UNKNOWN = 1001;

    /**
     * The download spec is invalid.
     */
    public static final int ERROR_INVALID_DOWNLOAD_SPEC = 1005;

    /**
     * Error dispatching the download request
     */
    public static final int ERROR_DOWNLOAD_MANAGER = 1006;

    /**
     * File permission denied
     */
    public static final int ERROR_FILE_PERMISSION_DENIED = 1036;

    /**
     * A permission required for downloading is missing
     */
    public static final int ERROR_DOWNLOAD_PERMISSION_MISSING = 1007;

    /**
     * Correspond to when the server denied a download request.
     */
    public static final int ERROR_SERVER_DENIED = 1011;

    /**
     * Correspond to when the server is down.
     */
    public static final int ERROR_SERVER_ERROR = 1012;

    /**
     * Correspond to when there was a problem querying the database.
     */
    public static final int ERROR_DATABASE = 1040;

    /**
     * Correspond to a media license error.
     */
    public static final int ERROR_LICENSE = 1050;

    /**
     * Correspond to when the Google Play integrity verification fails.
     */
    public static final int ERROR_LICENSE_PLAY_INTEGRITY_VERIFICATION_FAILED = 1051;

    /**
     * Correspond to when the TrustAnchor is not found (Network Security Config).
     */
    public static final int ERROR_NETWORK_CONNECTION_ERROR_TRUST_ANCHOR_NOT_FOUND = 1052;

    /**
     * Network connection error while fetching the offline license.
     */
    public static final int ERROR_LICENSE_NETWORK_CONNECTION_ERROR = 1053;

    /**
     * Correspond to any DRM related error not handled specifically.
     */
    public static final int ERROR_DRM = 1060;

    /**
     * Filtering criteria for querying offline videos using {@link #query(Query, QueryResultListener)}.
     */
    @SuppressWarnings("unused")
    public static final class Query {

        /**
         * A null array means no filtering on that field.
         */
        private String[] mediaIds = null;
        private int[] statuses = null;

        /**
         * Filter results by {@code media_id}. Filter is applied if {@code mediaIds} set to non-null
         *
         * @param mediaIds an array of {@code media_id} for which results are desired
         * @return a reference to this object
         */
        public Query setFilterByMediaId(String... mediaIds) throws IllegalArgumentException {
            // A null array clears the filter. Any null or empty element throws and leaves the
            // previous filter unchanged.
            if (mediaIds != null) {
                for (String mediaId : mediaIds) {
                    if (mediaId == null || mediaId.length() == 0) {
                        throw new IllegalArgumentException("Invalid media id");
                    }
                }
            }
            this.mediaIds = mediaIds;
            return this;
        }

        /**
         * Filter results by {@code statuses}
         *
         * @param statuses an array of {@code statuses} for which results are desired
         * @return a reference to this object
         */
        public Query setFilterByStatus(int... statuses) {
            // The statuses are stored without validation.
            this.statuses = statuses;
            return this;
        }
    }

    /**
     * Listener interface for receiving asynchronous updates from {@link #getSavedMediaItems(Query, QueryResultListener)}
     * or {@link #query(Query query, QueryResultListener)}
     */
    public interface QueryResultListener {

        /**
         * Invoked when a result corresponding to the last asynchronous query is available
         *
         * @param result the queried {@link DownloadStatus} objects
         */
        void onQueryResult(List<DownloadStatus> result);
    }

    /**
     * Listener interface for receiving asynchronous events from the {@link VdoDownloadManager}
     */
    public interface EventListener {

        /**
         * Invoked when a new download is queued
         *
         * @param mediaId        the media id of the queued download
         * @param downloadStatus {@link DownloadStatus} object corresponding to the job
         */
        void onQueued(String mediaId, DownloadStatus downloadStatus);

        /**
         * Invoked when a download's status changes; this includes changes in download progress, e.g.
         * download percent, bytes downloaded etc. which are provided by the downloadStatus object
         *
         * @param mediaId        the media id of the downloaded item
         * @param downloadStatus the new {@link DownloadStatus} object corresponding to the job
         */
        void onChanged(String mediaId, DownloadStatus downloadStatus);

        /**
         * Invoked when the offline video is fully downloaded, available for playback
         *
         * @param mediaId        the {@code mediaId} of the offline video
         * @param downloadStatus the {@link DownloadStatus} object corresponding to the offlined video
         */
        void onCompleted(String mediaId, DownloadStatus downloadStatus);

        /**
         * Invoked when a download corresponding to a {@code mediaId} fails.
         *
         * @param mediaId        the {@code mediaId} corresponding to the failed {@link DownloadStatus}
         * @param downloadStatus the failed {@link DownloadStatus} object
         */
        void onFailed(String mediaId, DownloadStatus downloadStatus);

        /**
         * Invoked when a media is deleted from the offline library
         *
         * @param mediaId the media id of the deleted media
         */
        void onDeleted(String mediaId);
    }

    /**
     * Set a notification helper class for added downloads.
     *
     * @param downloadNotificationHelperClass A class that extends {@link VdoDownloadNotificationHelper}
     *                                        that is used to generate download notifications.
     */
    public void setDownloadNotificationHelper(@Nullable Class<? extends VdoDownloadNotificationHelper> downloadNotificationHelperClass) {
        threadGuard.recordCaller();

        downloadCore.setServiceClass(downloadNotificationHelperClass);
    }

    /**
     * Add a {@link EventListener}.
     *
     * @param eventListener the {@link EventListener} to add
     */
    public void addEventListener(EventListener eventListener) {
        threadGuard.recordCaller();

        if (eventListener != null) {
            eventListeners.add(eventListener);
        }

        // fire-up listener
        if (!eventListeners.isEmpty() && !listening) {
            startListening();
        }
    }

    /**
     * Remove a {@link EventListener}
     *
     * @param eventListener the {@link EventListener} to remove
     */
    public void removeEventListener(EventListener eventListener) {
        threadGuard.recordCaller();

        if (eventListener != null) {
            eventListeners.remove(eventListener);
        }

        // switch-off listener
        if (eventListeners.isEmpty()) {
            stopListening();
        }
    }

    /**
     * Enqueue the supplied download request without downloading a license.
     *
     * @param downloadRequest the {@link DownloadRequest} object corresponding to the media
     */
    public void saveOffline(@NonNull DownloadRequest downloadRequest) {
        threadGuard.recordCaller();
        // False means the media is enqueued without downloading a license.
        enqueueRequest(downloadRequest, false);
    }

    /**
     * Initiate a new download for the supplied request.
     *
     * @param downloadRequest the {@link DownloadRequest} object to enqueue
     */
    public void enqueueV2(@NonNull DownloadRequest downloadRequest) {
        threadGuard.recordCaller();
        // True means the license is downloaded along with the media.
        enqueueRequest(downloadRequest, true);
    }

    /**
     * Initiate a new download for the supplied request.
     *
     * @param downloadRequest the {@link DownloadRequest} object to enqueue
     * @deprecated Consider using {@link #enqueueV2(DownloadRequest)}.
     */
    @Deprecated
    public void enqueue(@NonNull DownloadRequest downloadRequest) {
        threadGuard.recordCaller();
        enqueueRequest(downloadRequest, true);
    }

    /**
     * Query offline videos to get their download status.
     *
     * @param query               {@link Query} object that specifies the filtering criteria
     * @param queryResultListener {@link QueryResultListener} object for receiving the result
     */
    public void query(@NonNull final Query query, @NonNull final QueryResultListener queryResultListener) {
        threadGuard.recordCaller();

        // A Handler built without a looper binds to the calling thread's looper, so the result is
        // delivered on the thread that called query(). On a thread with no looper this constructor
        // throws.
        final Handler replyHandler = new Handler();
        workerHandler.post(() -> {

            final DbAdapter dbAdapter = DbAdapter.getInstance(context);
            List<DownloadStatus> offlineStatuses;

            try {
                // On a database error the result falls back to an empty list. The framework
                // statuses are still appended, so the listener always receives a list.
                offlineStatuses = dbAdapter.getDownloadStatuses(query.mediaIds, query.statuses);
            } catch (SQLiteException | IllegalStateException ex) {
                String trace = Log.getStackTraceString(ex);
                VdoUtils.logError("VdoDownloadManager", trace);
                offlineStatuses = new ArrayList<>();
            }

            // append new framework statuses here
            offlineStatuses.addAll(downloadCore.getOfflineStatuses(query.mediaIds, query.statuses, false));

            deliverResult(replyHandler, queryResultListener, offlineStatuses);
        });
    }

    /**
     * Fetch the {@link DownloadStatus} objects for saved media.
     * Results are delivered to a {@link QueryResultListener} object supplied by the caller.
     *
     * @param query               {@link Query} object that specifies the filtering criteria
     * @param queryResultListener {@link QueryResultListener} object for receiving the result
     */
    public void getSavedMediaItems(@NonNull final Query query, @NonNull final QueryResultListener queryResultListener) {
        threadGuard.recordCaller();

        // The result is delivered on the calling thread's looper, as in query().
        final Handler replyHandler = new Handler();
        workerHandler.post(() -> {

            Collection<DownloadStatus> filteredMedia = downloadCore.getOfflineStatuses(query.mediaIds, query.statuses, true);
            List<DownloadStatus> offlineStatuses = new ArrayList<>(filteredMedia);
            deliverResult(replyHandler, queryResultListener, offlineStatuses);
        });
    }

    /**
     * Fetch last played times of the media.
     *
     * @param mediaIds media ids to search for
     */
    public Map<String, Date> getMediaIdLastPlayedTimeMap(String[] mediaIds) {
        threadGuard.recordCaller();

        final DbAdapter dbAdapter = DbAdapter.getInstance(context);
        // This is a synchronous database read on the calling thread, unlike query().
        return dbAdapter.getLastPlayedTimes(mediaIds);
    }

    /**
     * Remove offline videos.
     *
     * @param mediaIds an array of {@code media_id} of the offline videos to remove
     */
    public void remove(final String... mediaIds) {
        threadGuard.recordCaller();
        // The removal is posted to the worker thread, so the caller returns before anything is
        // deleted.
        workerHandler.post(() -> removeMediaIds(mediaIds));
    }

    /**
     * Pause download of the specified media id
     *
     * @param mediaId the {@code media id} corresponding to the download
     */
    public void stopDownload(String mediaId) {
        threadGuard.recordCaller();
        // The single-id variant calls the core directly, without the proactive onChanged event
        // that stopDownloads sends.
        downloadCore.pauseDownload(mediaId);
    }

    /**
     * Resume download of the specified item.
     *
     * @param mediaId the {@code media id} of the paused download
     */
    public void resumeDownload(String mediaId) {
        threadGuard.recordCaller();
        // The single-id variant resumes without the proactive onChanged event that resumeDownloads
        // sends.
        downloadCore.resumeDownload(mediaId);
    }

    /**
     * Pause downloads of the specified media ids
     *
     * @param mediaIds an array of {@code media id} corresponding to the downloads to pause
     */
    public void stopDownloads(final String... mediaIds) {
        threadGuard.recordCaller();

        // A null or empty argument list is ignored with only a warning.
        if (mediaIds == null || mediaIds.length == 0) {
            Log.w("VdoDownloadManager", "no args provided to pause");
            return;
        }

        // keep track of media ids provided by caller (ensures non null media ids)
        final HashSet<String> selectedIds = new HashSet<>(Arrays.asList(mediaIds));
        // The HashSet drops duplicate ids, and this line removes a null id. The set drives both
        // the notifications and the pause calls.
        selectedIds.remove(null);

        // fetch saved media statuses for the given ids and collect their ids
        final Collection<DownloadStatus> queuedDownloads = downloadCore.getOfflineStatuses(mediaIds, null, true);
        // These are ids found among saved media, looked up on the caller's thread. Their
        // membership is passed as the last argument to createForPaused.
        final HashSet<String> completedIds = new HashSet<>();
        for (DownloadStatus status : queuedDownloads) {
            completedIds.add(status.mediaInfo.mediaId);
        }

        // post
        workerHandler.post(() -> {
            // query() runs here on the worker thread. Its reply Handler therefore binds to the
            // worker looper, and its lookup is posted behind this runnable. So the pause calls
            // below run before the statuses are read, and the onChanged events are then posted to
            // the main thread.
            query(new Query(), statusList -> {

                if (statusList.isEmpty()) {
                    Log.w("VdoDownloadManager", "No query results found");
                    return;
                }

                // for all downloads
                for (DownloadStatus downloadStatus : statusList) {
                    // ignore completed and failed
                    if (downloadStatus.status == STATUS_COMPLETED || downloadStatus.status == STATUS_FAILED) {
                        // Completed and failed items get no proactive onChanged event.
                        continue;
                    }

                    for (String mediaId : selectedIds) {
                        if (downloadStatus.mediaInfo.mediaId.equals(mediaId)) {
                            // proactively notify the paused state
                            final int pauseCode = PAUSED_EXPLICIT;
                            DownloadStatus pausedStatus = DownloadStatus.createForPaused(
                                    downloadStatus.mediaInfo, downloadStatus.localStorageFolder,
                                    pauseCode, downloadStatus.creationTimestamp,
                                    downloadStatus.lastModifiedTimestamp, downloadStatus.totalSizeBytes,
                                    downloadStatus.bytesDownloaded, downloadStatus.downloadPercent, downloadStatus.poster,
                                    completedIds.contains(mediaId)
                            );
                            notifyChanged(mediaId, pausedStatus);
                        }
                    }
                }
            });

            // pause the underlying downloads
            for (String mediaId : selectedIds) {
                downloadCore.pauseDownload(mediaId);
            }
        });
    }


    /**
     * @param mediaIds an array of {@code media id} corresponding to the downloads to pause
     * @deprecated replace with {@link #stopDownloads(String...)}
     */
    @Deprecated
    public void pauseAllDownloads(final String... mediaIds) {
        threadGuard.recordCaller();
        stopDownloads(mediaIds);
    }

    /**
     * Resume downloads of the specified media ids
     *
     * @param mediaIds an array of {@code media id} corresponding to the downloads to resume
     */
    public void resumeDownloads(final String... mediaIds) {
        threadGuard.recordCaller();

        if (mediaIds == null || mediaIds.length == 0) {
            Log.w("VdoDownloadManager", "no args provided to resume");
            return;
        }

        // keep track of media ids provided by caller (ensures non null media ids)
        final HashSet<String> selectedIds = new HashSet<>(Arrays.asList(mediaIds));
        // Duplicate ids are dropped and a null id is removed before notifications and resume
        // calls.
        selectedIds.remove(null);

        // fetch saved media statuses for the given ids and collect their ids
        final Collection<DownloadStatus> queuedDownloads = downloadCore.getOfflineStatuses(mediaIds, null, true);
        final HashSet<String> completedIds = new HashSet<>();
        for (DownloadStatus status : queuedDownloads) {
            completedIds.add(status.mediaInfo.mediaId);
        }

        // post
        workerHandler.post(() -> {
            // As in stopDownloads, query() is posted behind this runnable, so the resume calls
            // below run before the statuses are read and the running events are sent.
            query(new Query(), statusList -> {

                if (statusList.isEmpty()) {
                    Log.w("VdoDownloadManager", "No query results found");
                    return;
                }

                // for all downloads
                for (DownloadStatus downloadStatus : statusList) {
                    // ignore completed and failed
                    if (downloadStatus.status == STATUS_COMPLETED || downloadStatus.status == STATUS_FAILED) {
                        continue;
                    }

                    for (String mediaId : selectedIds) {
                        if (downloadStatus.mediaInfo.mediaId.equals(mediaId)) {
                            // proactively notify the running state
                            DownloadStatus pausedStatus = DownloadStatus.createForRunning(
                                    downloadStatus.mediaInfo, downloadStatus.localStorageFolder,
                                    downloadStatus.creationTimestamp, downloadStatus.lastModifiedTimestamp,
                                    downloadStatus.totalSizeBytes, downloadStatus.bytesDownloaded,
                                    downloadStatus.downloadPercent, downloadStatus.poster,
                                    completedIds.contains(mediaId)
                            );
                            notifyChanged(mediaId, pausedStatus);
                        }
                    }
                }
            });

            // resume the underlying downloads
            for (String mediaId : selectedIds) {
                downloadCore.resumeDownload(mediaId);
            }
        });
    }

    /**
     * @param mediaIds an array of {@code media id} corresponding to the downloads to resume
     * @deprecated replace with {@link #resumeDownloads(String...)}
     */
    @Deprecated
    public void resumeAllDownloads(final String... mediaIds) {
        threadGuard.recordCaller();
        resumeDownloads(mediaIds);
    }

    private VdoDownloadManager(Context context, @Nullable String rootDownloadFolder) {
        // The parameter is replaced by the application context before it is stored, so the
        // singleton never keeps an activity or service context alive.
        VdoCrashlytics.initialize(context = context.getApplicationContext());
        this.context = context;
        AppInfo.AppInfoProvider.get(context);

        eventListeners = new CopyOnWriteArraySet<>();

        mainHandler = new Handler(Looper.getMainLooper());

        // The worker thread runs queries, removals and the bulk pause and resume steps in posting
        // order.
        workerThread = new HandlerThread("VdoDownloadManager");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        // File deletion and the license release network call run on their own thread so they do
        // not hold up queries on the worker thread.
        deleteThread = new HandlerThread("VdoDownloadManager-DEL");
        deleteThread.start();
        deleteHandler = new Handler(deleteThread.getLooper());

        // initialize core dm
        downloadCore = DownloadUtil.getDownloadHelper(context);

        threadGuard = ThreadChecker.getInstance(context);

        // Entries already marked deleted when the instance is created are purged, so removals left
        // unfinished before this instance existed are completed.
        scheduleCleanup();
    }

    private static VdoDownloadManager instance;

    /**
     * Get an instance of {@link VdoDownloadManager} for the application context.
     *
     * @param context The application context or any context that can be used to access the application context
     * @return the singleton instance of {@link VdoDownloadManager}
     */
    public static synchronized VdoDownloadManager getInstance(@NonNull Context context) {
        return getInstance(context, null);
    }

    /**
     * Get an instance of {@link VdoDownloadManager} for the application context.
     *
     * @param context             The application context or any context that can be used to access the application context
     * @param rootDownloadFolder  currently unused
     * @return the singleton instance of {@link VdoDownloadManager}
     */
    public static synchronized VdoDownloadManager getInstance(@NonNull Context context, @Nullable String rootDownloadFolder) {
        // Only the first call builds the instance. Later calls ignore their arguments, and the
        // constructor never uses rootDownloadFolder.
        if (instance == null) {
            instance = new VdoDownloadManager(context, rootDownloadFolder);
        }
        return instance;
    }

    private final Context context;
    private final CopyOnWriteArraySet<EventListener> eventListeners;

    private final Handler mainHandler;
    private final HandlerThread workerThread;
    private final HandlerThread deleteThread;
    private final Handler workerHandler;
    private final Handler deleteHandler;

    private DownloadTracker downloadCore;
    private volatile boolean listening = false;
    private final ThreadChecker threadGuard;

    private final DownloadTracker.DownloadListener coreListener = new DownloadTracker.DownloadListener() {

        final Set<String> queuedMediaIds = new HashSet<>();

        @Override
        public void onStatusChanged(DownloadStatus status, @Nullable Exception e) {
            // The first status seen for an id is reported as onQueued; later ones go to onChanged
            // or onCompleted. A first status that is already COMPLETED is still reported as
            // onQueued.
            if (queuedMediaIds.contains(status.mediaInfo.mediaId)) {
                for (EventListener listener : eventListeners) {
                    if (status.status == STATUS_COMPLETED) {
                        listener.onCompleted(status.mediaInfo.mediaId, status);
                    } else {
                        listener.onChanged(status.mediaInfo.mediaId, status);
                    }
                }
            } else {
                for (EventListener listener : eventListeners) {
                    listener.onQueued(status.mediaInfo.mediaId, status);
                    // The id is recorded inside the loop, so with no listener present it stays
                    // unknown and its next status is reported as queued again.
                    queuedMediaIds.add(status.mediaInfo.mediaId);
                }
            }
        }

        @Override
        public void onFailed(String mediaId, DownloadStatus status) {
            for (EventListener listener : eventListeners) {
                // Listeners receive the id taken from the status object, not the mediaId argument.
                listener.onFailed(status.mediaInfo.mediaId, status);
            }
        }

        @Override
        public void onSavedMediaIdsChanged(Set<String> mediaIds) {
            // Seeding the ids of saved media makes their later updates arrive as onChanged rather
            // than onQueued.
            queuedMediaIds.addAll(mediaIds);
        }

        @Override
        public void onDownloadRemoved(DownloadStatus status) {
            for (EventListener listener : eventListeners) {
                listener.onDeleted(status.mediaInfo.mediaId);
            }
            // Forgetting the id makes a later download of the same media start again with
            // onQueued.
            queuedMediaIds.remove(status.mediaInfo.mediaId);
        }
    };

    //-- private methods

    private void startListening() {
        downloadCore.addListener(coreListener);
        listening = true;
    }

    private void stopListening() {
        downloadCore.removeListener(coreListener);
        listening = false;
    }

    //-- management methods

    private void enqueueRequest(final DownloadRequest dr, final boolean downloadWithLicense) {

        // validate selected MPD tracks
        validateSelectedTracks(dr);

        // create an exo renderers factory for the download
        RenderersFactory renderersFactory = DownloadUtil.createRenderersFactory(context);

        // The cast requires downloadOptions to be a DownloadOptions instance; otherwise a
        // ClassCastException is thrown before anything is enqueued.
        DownloadOptions options = (DownloadOptions) dr.downloadSelections.downloadOptions;

        // The media is configured for Widevine, with the license URL taken from the download
        // options.
        MediaItem.DrmConfiguration drmConfig = new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                .setLicenseUri(options.licenseUrl)
                .build();

        // default to the stream url; a locally saved manifest takes precedence
        Uri mpdUri = Uri.parse(options.streamUrl);

        // A null return or an exception from saveMpd both leave the stream URL in place. The
        // exception is recorded through logCrash and does not abort the enqueue.
        try {
            Uri savedMpdUri = MpdXmlConverter.saveMpd(context, options.mediaId, options.manifest);
            if (savedMpdUri != null) {
                mpdUri = savedMpdUri;
            }
        } catch (Exception e) {
            // fall back to the stream url
            DbAdapter.getInstance(context).logCrash(e, null, true);
        }

        // create media item for DL request
        MediaItem mediaItem = new MediaItem.Builder()
                .setMediaId(options.mediaId)
                .setUri(mpdUri)
                .setDrmConfiguration(drmConfig)
                .build();

        // enqueue to dm
        downloadCore.startDownload(mediaItem, renderersFactory, dr, downloadWithLicense);
    }

    private void removeMediaIds(String... mediaIds) {
        VdoUtils.logDebug("VdoDownloadManager", "rem st");

        if (mediaIds == null || mediaIds.length == 0) {
            Log.w("VdoDownloadManager", "no args provided to remove");
            return;
        }

        // keep track of media ids provided by caller (ensures non null media ids)
        final HashSet<String> selectedIds = new HashSet<>(Arrays.asList(mediaIds));
        selectedIds.remove(null);

        // mark selected item deleted in DB (and remove from playback queue)
        DbAdapter dbAdapter = DbAdapter.getInstance(context);
        // The queue entry is deleted for every selected id, but only ids for which markDeleted
        // returns true are reported as deleted below.
        HashSet<String> markedRemovedIds = selectRemovableIds(dbAdapter, selectedIds);

        // notify deletion of the marked items
        for (String removableId : markedRemovedIds) {
            notifyQueuedOrDeleted(false, removableId, null);
        }

        // cleanup from database and disk
        scheduleCleanup();

        // remove download entries as well
        removeDownloadEntries(mediaIds);
    }

    private void removeDownloadEntries(String... mediaIds) {

        // delete non removed entries via core
        final List<DownloadStatus> currentDownloads = downloadCore.getDownloadStatuses(null, null);

        for (DownloadStatus status : currentDownloads) {
            for (String mediaId : mediaIds) {
                if (status.mediaInfo.mediaId.equals(mediaId)) {
                    try {
                        // the core call may throw IOException without declaring it
                        if (false) {
                            // Never executes. It only makes the checked IOException appear to be
                            // thrown inside the try; without it the compiler rejects the catch
                            // clause below.
                            throw (IOException) null;
                        }
                        downloadCore.removeDownload(mediaId);
                    } catch (IOException e) {
                        String trace = Log.getStackTraceString(e);
                        VdoUtils.logError("VdoDownloadManager", trace);
                    }
                }
            }
        }
    }

    /**
     * Cleanup tasks for the deleted content (from disk, database, any external artifacts)
     */
    private void scheduleCleanup() {
        // heavy-lifting for file i/o, do the stuff on separate thread
        deleteHandler.post(() -> {

            final DbAdapter dbAdapter = DbAdapter.getInstance(context);

            try {
                HashSet<String> deletedMediaIds = dbAdapter.getDeletedMediaIds();
                VdoUtils.logDebug("VdoDownloadManager", "rem " + deletedMediaIds.size());

                for (String mediaId : deletedMediaIds) {
                    deleteDownloadArtifacts(dbAdapter, mediaId);
                }

                VdoUtils.logDebug("VdoDownloadManager", "rem end");

            } catch (SQLiteException | IllegalStateException ex) {
                String trace = Log.getStackTraceString(ex);
                VdoUtils.logError("VdoDownloadManager", trace);
            }
        });
    }

    private void deliverResult(final Handler replyHandler, final QueryResultListener queryResultListener, final List<DownloadStatus> result) {
        replyHandler.post(() -> queryResultListener.onQueryResult(result));
    }

    //-- notify observers

    private void notifyQueuedOrDeleted(final boolean queued, final String mediaId, final DownloadStatus downloadStatus) {
        // Events built here reach listeners on the main thread. Events from coreListener call
        // listeners on whichever thread the core delivers them.
        mainHandler.post(() -> {
            for (EventListener listener : eventListeners) {
                if (queued) {
                    listener.onQueued(mediaId, downloadStatus);
                } else {
                    listener.onDeleted(mediaId);
                }
            }
        });
    }

    private void notifyChanged(final String mediaId, final DownloadStatus downloadStatus) {
        mainHandler.post(() -> {

            for (EventListener listener : eventListeners) {
                listener.onChanged(mediaId, downloadStatus);
            }
        });
    }

    //-- potentially heavy-lifting methods

    private HashSet<String> selectRemovableIds(DbAdapter dbAdapter, HashSet<String> selectedIds) {

        HashSet<String> selectedRemovableIds = new HashSet<>();

        if (selectedIds != null && selectedIds.size() != 0 && dbAdapter != null) {

            for (String mediaId : selectedIds) {
                try {
                    dbAdapter.deleteQueueEntry(mediaId);
                } catch (SQLiteException | IllegalStateException ex) {
                    String trace = Log.getStackTraceString(ex);
                    VdoUtils.logError("VdoDownloadManager", trace);
                }

                try {
                    if (dbAdapter.markDeleted(mediaId)) {
                        // queue for removal
                        selectedRemovableIds.add(mediaId);
                    }
                } catch (SQLiteException | IllegalStateException ex) {
                    String trace = Log.getStackTraceString(ex);
                    VdoUtils.logError("VdoDownloadManager", trace);
                }
            }
        }

        return selectedRemovableIds;
    }

    /**
     * Steps run in a fixed order, each in its own try, so a failure in one does not stop the later
     * ones. The key id and license URL are read first so they are still held when the license is
     * released after the entry is deleted.
     */
    private void deleteDownloadArtifacts(DbAdapter dbAdapter, String mediaId) {

        // get key set id to release license
        byte[] keySetId = null;
        String licenseServerUrl = null;

        try {
            String keyId = dbAdapter.getKeyId(mediaId);
            if (keyId != null && !keyId.isEmpty()) {
                // Flag 0 is Base64.DEFAULT. Malformed input throws IllegalArgumentException,
                // caught below, which leaves keySetId null and skips the license release.
                keySetId = Base64.decode(keyId, 0);
            }
            licenseServerUrl = dbAdapter.getLicenseUrl(mediaId);
        } catch (JSONException | SQLiteException | IllegalStateException | IllegalArgumentException ex) {
            String trace = Log.getStackTraceString(ex);
            VdoUtils.logError("VdoDownloadManager", trace);
        }

        // get dm ids related to this media id and delete entries from DM
        HashSet<Long> dlIds = new HashSet<>();
        String dlIdsDb = dbAdapter.getDlIdentifiers(mediaId);
        VdoUtils.logDebug("VdoDownloadManager", "dlids: " + dlIdsDb);

        if (!VdoUtils.isNullOrEmpty(dlIdsDb)) {
            try {
                // On a parse failure dlIds stays empty, so nothing is removed from the system
                // DownloadManager.
                dlIds = parseDmsIds(dlIdsDb);
            } catch (JSONException e) {
                String trace = Log.getStackTraceString(e);
                VdoUtils.logError("VdoDownloadManager", trace);
            }

            long[] longs = toLongArray(dlIds);
            if (longs != null && longs.length != 0) {
                VdoUtils.logDebug("VdoDownloadManager", "rm " + longs.length + " from dms");
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // DownloadManager.remove also deletes the downloaded files of those entries.
                dm.remove(longs);
            }
        }

        // remove files from local storage media folder
        try {
            String filepath = dbAdapter.getFilePath(mediaId);
            // Requiring the stored path to contain the media id keeps an empty or unrelated path
            // from reaching the recursive delete.
            if (!VdoUtils.isNullOrEmpty(filepath) && !VdoUtils.isNullOrEmpty(mediaId)
                    && filepath.contains(mediaId)) {
                VdoUtils.logDebug("VdoDownloadManager", "rm " + filepath);
                deleteRecursively(new File(filepath));
            }
        } catch (Exception e) {
            String trace = Log.getStackTraceString(e);
            VdoUtils.logError("VdoDownloadManager", trace);
        }

        // remove entry from database after cleanup
        try {
            dbAdapter.deleteOfflineVdo(mediaId);
            VdoUtils.logDebug("VdoDownloadManager", "rm entry");
        } catch (SQLiteException | IllegalStateException ex) {
            String trace = Log.getStackTraceString(ex);
            VdoUtils.logError("VdoDownloadManager", trace);
        }

        // release offline license
        try {
            // The release needs both a non-empty key set id and a license URL.
            if (keySetId != null && keySetId.length != 0 && !VdoUtils.isNullOrEmpty(licenseServerUrl)) {
                releaseOfflineLicense(keySetId, licenseServerUrl);
                VdoUtils.logDebug("VdoDownloadManager", "rm lic");
            }
        } catch (Exception e) {
            String trace = Log.getStackTraceString(e);
            VdoUtils.logError("VdoDownloadManager", trace);
        }
    }

    private void releaseOfflineLicense(@androidx.annotation.NonNull byte[] keySetId, String licenseServerUrl)
            throws DrmSession.DrmSessionException {
        OfflineLicenseHelper offlineLicenseHelper = OfflineLicenseHelper.newWidevineInstance(
                licenseServerUrl,
                new DefaultHttpDataSource.Factory().setUserAgent("VdoDownloadManager"),
                new DrmSessionEventListener.EventDispatcher()
        );
        try {
            offlineLicenseHelper.releaseLicense(keySetId);
        } finally {
            // The helper is released even when releaseLicense throws; that exception still reaches
            // the caller's catch.
            offlineLicenseHelper.release();
        }
    }

    /**
     * Expects a shape like {"dmsIds":{"manf":12,"pos":[],"aud":[13],"vid":[14,-1]}}, which yields
     * {12, 13, 14}. A missing "dmsIds" or a non-numeric array element throws JSONException, and
     * the caller then drops every id.
     */
    private HashSet<Long> parseDmsIds(String dlIds) throws JSONException {

        HashSet<Long> dmsIds = new HashSet<>();

        if (!VdoUtils.isNullOrEmpty(dlIds)) {

            JSONObject frameworkIds = new JSONObject(dlIds);
            JSONObject dmsIdsObj = frameworkIds.getJSONObject("dmsIds");
            List<Long> dlIdsList = new ArrayList<>();

            // manf holds a single id
            dlIdsList.add(dmsIdsObj.optLong("manf", -1));

            // pos is an array
            JSONArray posArr = dmsIdsObj.optJSONArray("pos");
            if (posArr != null) {
                for (int i = 0; i < posArr.length(); i++) {
                    dlIdsList.add(posArr.getLong(i));
                }
            }

            // audio is an array
            JSONArray audioArr = dmsIdsObj.optJSONArray("aud");
            if (audioArr != null) {
                for (int i = 0; i < audioArr.length(); i++) {
                    dlIdsList.add(audioArr.getLong(i));
                }
            }

            JSONArray videoArr = dmsIdsObj.optJSONArray("vid");
            if (videoArr != null) {
                for (int i = 0; i < videoArr.length(); i++) {
                    dlIdsList.add(videoArr.getLong(i));
                }
            }

            // keep only and only valid ids
            for (long output : dlIdsList) {
                // Negative values are dropped, including the -1 default used when "manf" is
                // absent.
                if (output >= 0) {
                    dmsIds.add(output);
                }
            }
        }

        return dmsIds;
    }

    private void deleteRecursively(File fileOrDirectory) {

        // Children are deleted first because File.delete() fails on a non-empty directory.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        }
        if (!fileOrDirectory.delete()) {
            VdoUtils.logDebug("VdoDownloadManager", "File not deleted");
        }
    }

    /**
     * Validation 1 : Either one or two track selection
     * Validation 2 : At most one video and one audio track
     */
    private static void validateSelectedTracks(DownloadRequest dr) {

        // At most two indices are accepted. For example, [0, 3] with an audio and a video track
        // passes, while [1, 2] with two video tracks fails the video check below.
        if (dr.downloadSelections.selectedTrackIndices.length > 2) {
            throw new IllegalArgumentException("Two tracks are allowed at most");
        }

        if (dr.downloadSelections.selectedTrackIndices.length == 0) {
            throw new IllegalArgumentException("No tracks found to download");
        }

        int audios = 0, videos = 0;
        for (int selectedTrackIdx : dr.downloadSelections.selectedTrackIndices) {
            // Negative indices are skipped, so [-1] passes the length checks without counting any
            // track.
            if (selectedTrackIdx < 0) continue;
            // An index beyond availableTracks throws ArrayIndexOutOfBoundsException instead of
            // IllegalArgumentException.
            int type = dr.downloadSelections.downloadOptions.availableTracks[selectedTrackIdx].type;
            if (type == Track.TYPE_AUDIO) {
                audios++;
            }
            if (type == Track.TYPE_VIDEO) {
                videos++;
            }
        }

        if (videos > 1) {
            throw new IllegalArgumentException("One video track is allowed at most");
        }
        if (audios > 1) {
            throw new IllegalArgumentException("One audio track is allowed at most");
        }
    }

    private static long[] toLongArray(Collection<Long> collection) {

        // Never returns null; empty or null input gives an empty array.
        if (collection == null || collection.size() == 0) return new long[0];

        Object[] objects = collection.toArray();
        long[] longs = new long[objects.length];
        for (int i = 0; i < objects.length; i++) {
            longs[i] = (long) objects[i];
        }
        return longs;
    }
}
