/*
 * Keeps an in-memory map of Media3 downloads keyed by request URI and passes status changes to
 * registered listeners. The map is filled once from the download index and then from
 * DownloadManager events, and the manager is also polled once a second while any listener is
 * registered. startDownload builds a DownloadHelper and a PreparationCallback. Once the helper is
 * prepared, DRM content first gets its offline license on a LicenseFetchTask; other content goes
 * straight to track selection and to VdoDownloadService. Poster, caption, scrub, spec and license
 * details travel as JSON in the request's data bytes, which removeDownload later reads back to
 * delete side files.
 */
package com.ralronia.aegis.core.download

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Pair
import androidx.media3.common.DrmInitData
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.Assertions
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadIndex
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.google.common.base.Charsets
import com.ralronia.aegis.R
import com.ralronia.aegis.core.config.ErrorMessageProvider
import com.ralronia.aegis.core.config.FallbackDataSource
import com.ralronia.aegis.core.config.PlayerUtils
import com.ralronia.aegis.core.database.DbAdapter
import com.ralronia.aegis.core.database.DownloadOptionsInternal
import com.ralronia.aegis.core.database.DownloadSpec
import com.ralronia.aegis.core.database.LicenseInfo
import com.ralronia.aegis.core.database.OfflineRequest
import com.ralronia.aegis.core.database.OptionsException
import com.ralronia.aegis.core.database.SpecInfoBuilder
import com.ralronia.aegis.core.device.DownloadSessionManager
import com.ralronia.aegis.core.media.VdoUtils
import com.ralronia.aegis.core.meta.FetchException
import com.ralronia.aegis.core.meta.MetaResult
import com.ralronia.aegis.media.Caption
import com.ralronia.aegis.media.Track
import com.ralronia.aegis.offline.DownloadOptions
import com.ralronia.aegis.offline.DownloadRequest
import com.ralronia.aegis.offline.DownloadStatus
import com.ralronia.aegis.offline.exoplayer.VdoDownloadService
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Arrays
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Tracks media that has been downloaded and their download statuses.
 */
class DownloadTracker protected constructor(
    context: Context,
    private val dataSourceFactory: FallbackDataSource.FallbackDataSourceFactory,
    manager: DownloadManager
) {

    /**
     * The application context is stored, so no Activity passed to the constructor stays referenced
     * by the tracker.
     */
    private val context: Context = context.applicationContext
    /**
     * A copy-on-write set lets a listener callback add or remove listeners while the set is being
     * iterated, without a ConcurrentModificationException.
     */
    private val listeners: CopyOnWriteArraySet<DownloadListener> = CopyOnWriteArraySet<DownloadListener>()
    /**
     * Written by the background index load and by manager callbacks, so it must take concurrent
     * writes. A second download with the same request URI replaces the first entry.
     */
    private val downloads: ConcurrentHashMap<Uri, Download> = ConcurrentHashMap<Uri, Download>()
    private val downloadIndex: DownloadIndex = manager.getDownloadIndex()
    private val trackSelectorParameters: DefaultTrackSelector.Parameters
    /**
     * True while the one-second poll loop is scheduled. startPolling sets it and stopPolling
     * clears it.
     */
    private var started: Boolean = false
    private val handler: Handler = Handler(Looper.getMainLooper())
    private val analytics: DownloadSessionManager = DownloadSessionManager.getInstance()
    /**
     * Overwritten by each startDownload call and read later by the preparation callbacks, so the
     * value from the most recent call applies to any preparation still in flight.
     */
    private var drmEnabled: Boolean = true
    private var serviceClass: Class<*>? = null
    /**
     * Holds the most recent preparation. Its request is attached to download-changed analytics
     * events, and every startDownload call replaces it.
     */
    private var pendingPreparation: PreparationCallback? = null

    /**
     * Receives events from the manager passed to the constructor and from any manager created in
     * removeDownload.
     */
    private val listener: DownloadManager.Listener = object : DownloadManager.Listener {
        override fun onDownloadChanged(
            downloadManager: DownloadManager,
            download: Download,
            e: Exception?
        ) {
            // The map entry is refreshed before listeners run, so a listener that queries the
            // tracker inside the callback already sees the new state.
            downloads[download.request.uri] = download
            val downloadStatus: DownloadStatus = DownloadStatus.getDownloadStatus(download)
            for (downloadListener: DownloadListener in listeners) {
                downloadListener.onStatusChanged(downloadStatus, e)
            }
            val request: DownloadRequest? = pendingPreparation?.request
            analytics.saveDownloadEvent(this@DownloadTracker.context, download, "downloadChanged", request)
        }

        override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
            // Dropping the entry by URI keeps later status queries and polls from returning the
            // removed download.
            downloads.remove(download.request.uri)
            for (downloadListener: DownloadListener in listeners) {
                downloadListener.onDownloadRemoved(DownloadStatus.getDownloadStatus(download))
            }
            analytics.saveDownloadEvent(this@DownloadTracker.context, download, "downloadRemoved", null)
        }
    }

    init {
        trackSelectorParameters = DownloadHelper.getDefaultTrackSelectorParameters(context)
        manager.addListener(this.listener)
        // The listener is registered before the index is read on a background thread, so events
        // that arrive during the load are not lost; both paths write into the concurrent map.
        AsyncTask.execute { this.loadDownloads() }
    }

    /**
     * Decides whether service commands must start the service in the foreground. When
     * VdoDownloadService is not running, the answer follows the app's foreground state; when it is
     * running, it follows the service's own flag. Example: service stopped and app in foreground
     * gives true; service running in the background gives false, whatever the app state.
     */
    private fun isForegroundRequired(): Boolean {
        val pair = getServiceState(context)
        val isRunning: Boolean = pair.first!!
        val isForeground: Boolean = pair.second!!
        val appInForeground: Boolean = PlayerUtils.isAppInForeground()
        if (!isRunning) {
            return appInForeground
        }
        return isForeground
    }

    private fun loadDownloads() {
        try {
            // use closes the cursor even if reading a row throws. An IOException leaves the map
            // holding the rows read so far.
            downloadIndex.getDownloads().use { loadedDownloads ->
                while (loadedDownloads.moveToNext()) {
                    val download: Download = loadedDownloads.getDownload()
                    downloads.put(download.request.uri, download)
                }
            }
        } catch (e: IOException) {
            Log.w("DownloadTracker", "Failed to refresh downloads", e)
        }
    }

    private fun startPolling() {
        // The flag is set before the first poll, so that poll schedules the next one.
        started = true
        pollDownloads()
    }

    private fun stopPolling() {
        started = false
        // Clears every pending message on this handler, which is used here only for polling.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Each read makes a new Runnable, so rescheduling clears all handler callbacks instead of
     * removing one instance.
     */
    private val runnable: Runnable
        get() = Runnable { pollDownloads() }

    /**
     * Reports every download the manager currently holds to every listener, with a null error,
     * then requeues itself after 1000 ms while polling is on. The first call runs on the thread
     * that called addListener; later calls run on the main looper. checkNotNull throws if
     * DownloadUtil returns no manager.
     */
    private fun pollDownloads() {
        val currentDownloads: List<Download> =
            Assertions.checkNotNull(DownloadUtil.getDownloadManager(context)).currentDownloads
        for (download: Download in currentDownloads) {
            for (downloadListener: DownloadListener in listeners) {
                downloadListener.onStatusChanged(DownloadStatus.getDownloadStatus(download), null)
            }
        }
        if (started) {
            // Clearing first keeps at most one poll queued, even when pollDownloads runs again
            // while one is pending.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed(this.runnable, 1000)
        }
    }

    fun addListener(listener: DownloadListener) {
        // The set ignores a listener that is already registered. The first listener added starts
        // polling.
        listeners.add(listener)
        if (!started) {
            startPolling()
        }
    }

    /**
     * Removes listener.
     * @param listener the listener. May be null.
     */
    fun removeListener(listener: DownloadListener?) {
        if (listener != null) {
            listeners.remove(listener)
        }
        // Polling stops only when the set becomes empty. Passing null just re-checks that
        // condition.
        if (started && listeners.isEmpty()) {
            stopPolling()
        }
    }

    fun setServiceClass(cls: Class<*>) {
        serviceClass = cls
    }

    fun getServiceClass(): Class<*>? {
        return serviceClass
    }

    /**
     * With no status filter, returns the shared live map itself; otherwise returns a new map of
     * downloads whose status code matches any listed code. Example: statuses [a, b] gives the
     * union of both groups, and each download appears once because the map key is its URI.
     */
    private fun getDownloadsByStatus(statuses: IntArray?): ConcurrentHashMap<Uri, Download> {
        if (statuses == null || statuses.size == 0) {
            return downloads
        }
        val filtered: ConcurrentHashMap<Uri, Download> = ConcurrentHashMap<Uri, Download>()
        for (status: Int in statuses) {
            for (entry: MutableMap.MutableEntry<Uri, Download> in downloads.entries) {
                val download: Download = entry.value
                if (DownloadStatus.getDownloadStatus(download).status == status) {
                    filtered.put(download.request.uri, download)
                }
            }
        }
        return filtered
    }

    /**
     * Runs after a removal. It rebuilds the offline request from the saved spec and passes the
     * saved key set to the license helper's storeLicense. Every failure is only logged, so the
     * removal goes ahead either way.
     */
    private fun fetchDrmLicense(download: Download) {
        // A download saved without a license has no key set to release.
        val keySetId: ByteArray = download.request.keySetId ?: return
        val spec: DownloadSpec = DownloadSpec.fromDownload(download, context)
        val offlineRequest: OfflineRequest = try {
            SpecInfoBuilder(spec, download.request.id, null).buildInfo()
        } catch (e: FetchException) {
            VdoUtils.logError("DownloadTracker", Log.getStackTraceString(e))
            return
        } catch (e: JSONException) {
            VdoUtils.logError("DownloadTracker", Log.getStackTraceString(e))
            return
        } catch (e: NullPointerException) {
            VdoUtils.logError("DownloadTracker", Log.getStackTraceString(e))
            return
        }
        val licenseHelper: OfflineLicenseHelper2 = OfflineLicenseHelper2(context, offlineRequest)
        try {
            licenseHelper.storeLicense(keySetId)
        } catch (e: DrmSession.DrmSessionException) {
            VdoUtils.logError("DownloadTracker", Log.getStackTraceString(e))
        } catch (e: JSONException) {
            VdoUtils.logError("DownloadTracker", Log.getStackTraceString(e))
        }
    }

    @Throws(IOException::class)
    fun removeDownload(mediaId: String) {
        // Side files are deleted first, using the in-memory map, before the index lookup. If that
        // lookup finds nothing, only those files are gone.
        deleteDownloadFiles(mediaId)
        // Reads the persistent index; an IOException from it reaches the caller.
        val download: Download = getDownload(mediaId) ?: return
        val folder: String? = DownloadStatus.getDownloadStatus(download).localStorageFolder
        // A storage folder whose path contains the base directory path goes to the shared manager.
        // Any other folder needs a manager built for this request.
        if (folder != null && folder.contains(DownloadUtil.getBaseDir(context).absolutePath)) {
            DownloadUtil.getDownloadManager(context).removeDownload(mediaId)
            fetchDrmLicense(download)
            return
        }
        // The extra manager is created and used on the main thread. It gets the same listener, so
        // its removal events update the map and reach listeners.
        Handler(Looper.getMainLooper()).post(Runnable {
            val manager: DownloadManager = DownloadUtil.createDownloadManager(context, download.request)
            manager.addListener(listener)
            manager.removeDownload(mediaId)
            fetchDrmLicense(download)
        })
    }

    /**
     * Finds the first tracked download whose media item id matches, deletes its poster and caption
     * files, and stops. The Download record itself is left alone.
     */
    private fun deleteDownloadFiles(mediaId: String) {
        for (entry: MutableMap.MutableEntry<Uri, Download> in downloads.entries) {
            val target: androidx.media3.exoplayer.offline.DownloadRequest = entry.value.request
            if (target.toMediaItem().mediaId != mediaId) {
                continue
            }
            try {
                // posterPath comes from the metadata JSON that buildMetadata stored in the request
                // data. A missing key or bad JSON skips the poster, but caption files are still
                // deleted.
                val posterPath: String = JSONObject(String(target.data, Charsets.UTF_8)).getString("posterPath")
                if (File(posterPath).delete()) {
                    VdoUtils.logDebug("DownloadTracker", String.format("Poster for mediaId %s is deleted", mediaId))
                }
            } catch (e: JSONException) {
                VdoUtils.logError("DownloadTracker", Log.getStackTraceString(e))
            }
            val captionPaths: List<String> = DownloadUtil.getCaptionPaths(target)
            val it: Iterator<String> = captionPaths.iterator()
            while (it.hasNext()) {
                val captionPath: String = it.next()
                if (File(captionPath).delete()) {
                    val parse: String? = Uri.parse(captionPath).lastPathSegment
                    VdoUtils.logDebug("DownloadTracker", String.format("Caption %s for mediaId %s is deleted", parse, mediaId))
                }
            }
            // Only the first matching entry is processed.
            break
        }
    }

    /**
     * Returns download statuses corresponding to status codes in [statuses].
     *
     * @return the download status
     */
    fun getDownloadStatuses(
        mediaIds: Array<String>?,
        statuses: IntArray?
    ): List<DownloadStatus> {
        // Null or empty statuses select every tracked download.
        val filtered: ConcurrentHashMap<Uri, Download> = getDownloadsByStatus(statuses)
        val downloadStatuses: MutableList<DownloadStatus> = ArrayList<DownloadStatus>()
        val savedMediaIds: MutableSet<String?> = HashSet<String?>()
        for (entry: MutableMap.MutableEntry<Uri, Download> in filtered.entries) {
            val downloadStatus: DownloadStatus = DownloadStatus.getDownloadStatus(entry.value)
            // A null mediaIds keeps every id, while an empty array keeps none.
            if (mediaIds != null && !mediaIds.asList().contains(downloadStatus.mediaInfo.mediaId)) {
                continue
            }
            downloadStatuses.add(downloadStatus)
            savedMediaIds.add(downloadStatus.mediaInfo.mediaId)
        }
        // Each call pushes the set of ids it returned to every listener, even when the set is
        // empty.
        for (l: DownloadListener in listeners) {
            l.onSavedMediaIdsChanged(savedMediaIds)
        }
        return downloadStatuses
    }

    /**
     * Works like getDownloadStatuses but keeps only statuses whose saved-offline flag equals
     * isSaved. Example: isSaved true with mediaIds ["a"] returns a's statuses only when they are
     * saved offline.
     */
    fun getOfflineStatuses(
        mediaIds: Array<String>?,
        statuses: IntArray?, isSaved: Boolean
    ): List<DownloadStatus> {
        val filtered: ConcurrentHashMap<Uri, Download> = getDownloadsByStatus(statuses)
        val downloadStatuses: MutableList<DownloadStatus> = ArrayList<DownloadStatus>()
        val savedMediaIds: MutableSet<String?> = HashSet<String?>()
        for (entry: MutableMap.MutableEntry<Uri, Download> in filtered.entries) {
            val downloadStatus: DownloadStatus = DownloadStatus.getDownloadStatus(entry.value)
            if (downloadStatus.isSavedOffline != isSaved ||
                mediaIds != null && !Arrays.asList(*mediaIds).contains(downloadStatus.mediaInfo.mediaId)
            ) {
                continue
            }
            downloadStatuses.add(downloadStatus)
            savedMediaIds.add(downloadStatus.mediaInfo.mediaId)
        }
        for (l: DownloadListener in listeners) {
            l.onSavedMediaIdsChanged(savedMediaIds)
        }
        return downloadStatuses
    }

    /**
     * Returns download request corresponding to media id.
     *
     * @param id the download id
     * @return the download
     */
    @Throws(IOException::class)
    fun getDownload(id: String): Download? {
        // Queries the persistent index rather than the in-memory map, so it finds downloads even
        // before loadDownloads has finished.
        return downloadIndex.getDownload(id)
    }

    fun resumeDownload(mediaId: String) {
        // STOP_REASON_NONE lets the download manager resume the item, and isForegroundRequired
        // chooses how the service is started. Any exception, including one from starting the
        // service, is logged through logCrash and not rethrown.
        try {
            DownloadService.sendSetStopReason(
                context, VdoDownloadService::class.java, mediaId, Download.STOP_REASON_NONE, isForegroundRequired()
            )
        } catch (e: Exception) {
            DbAdapter.getInstance(context).logCrash(e, null, true)
        }
    }

    fun pauseDownload(mediaId: String) {
        try {
            // Any stop reason other than STOP_REASON_NONE keeps the download manager from
            // downloading the item; 1 is used here.
            DownloadService.sendSetStopReason(
                context, VdoDownloadService::class.java, mediaId, 1, isForegroundRequired()
            )
        } catch (e: Exception) {
            DbAdapter.getInstance(context).logCrash(e, null, true)
        }
    }

    /**
     * Starts download for streaming content.
     */
    fun startDownload(item: MediaItem?, factory: RenderersFactory?,
                         request: DownloadRequest, drmEnabled: Boolean) {
        this.drmEnabled = drmEnabled
        // Both item and its localConfiguration must be non-null, or this line throws.
        val download: Download? = downloads.get(item!!.localConfiguration!!.uri)
        // An existing download for the same URI is removed first unless its state is 4. A failed
        // removal is logged, and the new preparation continues.
        if (download != null && download.state != 4) {
            try {
                removeDownload(download.request.id)
            } catch (ex: IOException) {
                VdoUtils.logError("DownloadTracker", Log.getStackTraceString(ex))
            }
        }
        val helper = DownloadHelper.forMediaItem(context, item, factory, dataSourceFactory)
        // Constructing the callback starts helper preparation at once when permissions allow;
        // everything after that runs in the callbacks.
        pendingPreparation = PreparationCallback(helper, request)
    }

    /**
     * Listens for changes in the tracked downloads.
     */
    interface DownloadListener {
        fun onStatusChanged(status: DownloadStatus?, e: Exception?)

        fun onDownloadRemoved(status: DownloadStatus?)

        fun onFailed(mediaId: String?, status: DownloadStatus?)

        fun onSavedMediaIdsChanged(mediaIds: Set<String?>?)
    }

    /**
     * Drives one attempt to download one request. It checks permissions, prepares the helper,
     * fetches a license when needed, then builds metadata, selects tracks, sends the request and
     * fetches poster and caption files.
     */
    private inner class PreparationCallback(private val helper: DownloadHelper, val request: DownloadRequest
    ) : DownloadHelper.Callback, FileDownloader.Callback {
        /**
         * Keeps a reference to the running license task for as long as this callback lives.
         */
        private var preparationTask: LicenseFetchTask? = null
        /**
         * Built in onPrepared for DRM content, or lazily in buildMetadata otherwise. It is also
         * passed to failure analytics, where it may still be null.
         */
        private var spec: DownloadSpec? = null
        private val assetDownloader: FileDownloader = FileDownloader()
        /**
         * Set only by applyDrmInfo. When non-null, buildMetadata adds license fields and
         * buildDownloadRequest attaches its keyData.
         */
        private var drmInfo: LicenseInfo? = null

        /**
         * Apps targeting below 34 always pass. Otherwise the data-sync foreground service
         * permission must be granted (checked only on devices at SDK 34 or above) and also be
         * declared in the manifest; a miss in either check reports error 1007. Missing package
         * info is logged and treated as allowed.
         */
        private fun canStartDownload(): Boolean {
            val packageManager: PackageManager = context.getPackageManager()
            val targetSdkVersion: Int = context.applicationInfo.targetSdkVersion
            if (targetSdkVersion < 34) {
                return true
            }
            if (Build.VERSION.SDK_INT >= 34 && packageManager.checkPermission(
                    "android.permission.FOREGROUND_SERVICE_DATA_SYNC",
                    context.packageName
                ) != 0
            ) {
                reportResourceError(
                    1007,
                    context,
                    "VDO_DOWNLOAD_PERMISSION_REQUIRED",
                    R.string.vdo_download_permission_required
                )
                return false
            }
            try {
                if (!Arrays.asList(
                        *packageManager.getPackageInfo(
                            context.getPackageName(),
                            PackageManager.GET_PERMISSIONS
                        ).requestedPermissions
                    )
                        .contains("android.permission.FOREGROUND_SERVICE_DATA_SYNC")
                ) {
                    reportResourceError(
                        1007,
                        context,
                        "VDO_DOWNLOAD_PERMISSION_REQUIRED",
                        R.string.vdo_download_permission_required
                    )
                    return false
                }
                return true
            } catch (e: PackageManager.NameNotFoundException) {
                VdoUtils.logError("DownloadTracker", e.message)
                return true
            }
        }

        init {
            // When the check fails, the failure is already reported and helper.prepare is never
            // called, so no later callback runs.
            if (canStartDownload()) {
                helper.prepare(this)
                assetDownloader.setListener(this)
            }
        }

        private val posterPath: String?
            get() {
                val downloadOptions = request.downloadSelections.downloadOptions as DownloadOptionsInternal
                if (downloadOptions.posterUrl == null) {
                    return null
                }
                val baseDir: File? = DownloadUtil.getBaseDir(context)
                // The file takes a hash of the full URL plus its last path segment, for example a
                // URL ending in "/img/p.jpg" gives "<baseDir>/posters/<hash>_p.jpg".
                return java.lang.String.valueOf(baseDir) + File.separator + "posters" + File.separator +
                        Integer.toHexString(downloadOptions.posterUrl.hashCode()) + "_" + Uri.parse(downloadOptions.posterUrl).lastPathSegment
            }


        /**
         * Caption files go under <baseDir>/captions, named only by the URL's last path segment, so
         * captions whose URLs end in the same segment map to one path.
         */
        private fun getCaptionPath(caption: Caption): String {
            val baseDir: File? = DownloadUtil.getBaseDir(context)
            return java.lang.String.valueOf(baseDir) + File.separator + "captions" + File.separator +
                    Uri.parse(caption.url).lastPathSegment
        }

        private fun getScrubPath(path: String): String {
            // Scrub files follow the same rule under <baseDir>/scrubs; for example, a URL ending
            // in "/a/s.png" gives "<baseDir>/scrubs/s.png".
            val baseDir: File? = DownloadUtil.getBaseDir(context)
            return (java.lang.String.valueOf(baseDir) + File.separator + "scrubs" + File.separator +
                    Uri.parse(path).lastPathSegment)
        }

        private fun reportResourceError(
            errorCode: Int, context: Context,
            messageKey: String, fallbackMessageId: Int
        ) {
            // The log line uses the localized text for messageKey, but the failure sent to
            // listeners carries the fallback resource string.
            val errMsg: String? = PlayerUtils.getLocalizedString(context, messageKey, fallbackMessageId)
            VdoUtils.logError("VdoDownloadManager", "Error : " + errorCode + ", " + errMsg)
            reportFailure(errorCode, -1, context.resources.getString(fallbackMessageId))
        }

        /**
         * All local paths are computed up front, so the metadata stored in the request names files
         * before they exist.
         */
        private fun startDownloadTasks(helper: DownloadHelper) {
            val downloadOptions: DownloadOptions = request.downloadSelections.downloadOptions
            val internalOptions: DownloadOptionsInternal = downloadOptions as DownloadOptionsInternal

            val posterPath: String? = this.posterPath
            val localStorageFolder: String = downloadFolder()
            // A null or empty scrub URL gives no scrub path.
            val scrubPath: String? = internalOptions.scrubUrl?.takeIf { it.isNotEmpty() }?.let { getScrubPath(it) }

            val captionPaths = internalOptions.captions.map { caption ->
                getCaptionPath(caption) to caption
            }
            val metadata: JSONObject = buildMetadata(
                request,
                posterPath,
                localStorageFolder,
                captionPaths,
                drmEnabled,
                scrubPath
            )
            // With no periods, no track selection is made and the helper's default request is
            // sent; poster and caption files are not fetched on this path.
            if (helper.periodCount == 0) {
                VdoUtils.logDebug("DownloadTracker", "No periods found. Downloading entire stream.")
                sendAddDownload(helper, downloadOptions.mediaId, metadata)
                return
            }

            // Selections must be applied before sendAddDownload, because the request is built from
            // the helper's current selections.
            selectTracks(helper)

            sendAddDownload(helper, downloadOptions.mediaId, metadata)

            // Poster and captions are fetched after the request is sent, and each finished file
            // calls onDownloaded.
            val posterUrl: String? = internalOptions.posterUrl
            if (posterUrl != null && posterPath != null && !posterPath.isEmpty()) {
                assetDownloader.download(posterUrl, posterPath, downloadOptions.mediaId)
            }
            for ((first, second) in captionPaths) {
                assetDownloader.download(second.url, first, downloadOptions.mediaId)
            }
        }

        /**
         * Replaces the period-0 selection with one override per selected track index. VdoUtils
         * turns each track id into a group index and a track index; for example, group 1 and track
         * 2 override track 2 of groups[1]. All overrides are applied together at the end.
         */
        private fun selectTracks(helper: DownloadHelper) {
            // Track selections are applied to the first period only.
            val selectionIndex: Int = 0
            helper.clearTrackSelections(selectionIndex)

            val builder: DefaultTrackSelector.Parameters.Builder = trackSelectorParameters.buildUpon()
            val groups: List<Tracks.Group> = helper.getTracks(selectionIndex).groups

            for (index in request.downloadSelections.selectedTrackIndices) {
                val track: Track = request.downloadSelections.downloadOptions.availableTracks[index]
                val groupIdx: Int = VdoUtils.getGroupIndex(track.id)
                val trackIdx: Int = VdoUtils.getTrackIndex(track.id)

                // A negative index returns before addTrackSelection, so period 0 keeps no
                // selections from this call.
                if ((groupIdx < 0) || (trackIdx < 0)) {
                    VdoUtils.logError(
                        "DownloadTracker",
                        String.format(Locale.US, "bad index + [%d, %d]", groupIdx, trackIdx)
                    )
                    return
                }
                val group: Tracks.Group = groups[groupIdx]
                // Tracks of any other type are skipped without an override.
                if (track.type == Track.TYPE_VIDEO || track.type == Track.TYPE_AUDIO || track.type == Track.TYPE_CAPTIONS) {
                    builder.addOverride(
                        TrackSelectionOverride(
                            group.mediaTrackGroup, trackIdx
                        )
                    )
                }
            }
            helper.addTrackSelection(selectionIndex, builder.build())
        }

        /**
         * Yields "<baseDir>/exoplayer". The same path goes into the metadata and into failure
         * analytics.
         */
        private fun downloadFolder(): String {
            val dir: File? = DownloadUtil.getBaseDir(context)
            return dir.toString() + File.separator + "exoplayer"
        }

        /**
         * Builds the JSON that becomes the request data: titles, descriptions, file paths, spec,
         * storage folder, saved-offline flag, scrub path, captions and, when a license was
         * applied, license fields.
         */
        private fun buildMetadata(
            request: DownloadRequest, posterPath: String?,
            folderName: String, captionPaths: List<kotlin.Pair<String, Caption>>,
            drmEnabled: Boolean, scrubPath: String?
        ): JSONObject {
            val metadata: JSONObject = JSONObject()
            // onPrepared builds spec for DRM content; other content gets it here.
            val specInfo: String = (spec ?: buildDownloadSpec(request).also { spec = it }).toJson()

            //prepare the caption info array json.
            val captionArray: JSONArray = JSONArray()
            for ((first, second) in captionPaths) {
                val captionJson: JSONObject = JSONObject()

                captionJson.put("caption_path", first)
                captionJson.put("caption_info", Caption.toJSON(second))

                captionArray.put(captionJson)
            }

            try {
                metadata.put("title", request.downloadSelections.downloadOptions.mediaInfo.title)
                metadata.put("displayTitle", request.notificationTitle)
                metadata.put("description", request.downloadSelections.downloadOptions.mediaInfo.description)
                metadata.put("displayDescription", request.notificationDescription)
                metadata.put("posterPath", posterPath)
                metadata.put("dlspec", specInfo)
                metadata.put("localStorageFolder", folderName)
                // saved_offline is the inverse of drmEnabled, so content sent without a license is
                // marked as saved offline.
                metadata.put("saved_offline", !drmEnabled)
                metadata.put("scrub_path", scrubPath)
                metadata.put("captions", captionArray)

                // Without license info the metadata ends here. With it, the session id and license
                // URL are added under "securityLevel" and "annotationCode" when present, and
                // isOfflineAllowed is added under "external_display".
                val info = drmInfo ?: return metadata
                if (info.sessionId != null) {
                    metadata.put("securityLevel", info.sessionId)
                }
                if (info.licenseUrl != null) {
                    metadata.put("annotationCode", info.licenseUrl)
                }
                metadata.put("external_display", info.isOfflineAllowed)
                return metadata
            } catch (e: JSONException) {
                VdoUtils.logError("DownloadTracker", Log.getStackTraceString(e))
            }

            return metadata
        }

        private fun reportInvalidSpec(e: Throwable) {
            VdoUtils.logError("DownloadTracker", Log.getStackTraceString(e))
            // Uses code 1005 with the exception class name, for example "Invalid spec:
            // FetchException".
            reportFailure(1005, -1, "Invalid spec: " + e.javaClass.simpleName)
        }

        /**
         * Builds the error detail from the message and from a positive HTTP status only. For
         * example, message "x" with status -1 gives {"message":"x"}, while an empty message with
         * status -1 leaves the detail null. If the error map knows the code, the detail becomes
         * the dictionary text for that entry's message key. The failed status then goes to every
         * listener and to analytics.
         */
        private fun reportFailure(errorCode: Int, statusCode: Int, message: String?) {
            var errorDetail: String? = null
            try {
                val payload: JSONObject = JSONObject()
                if (!VdoUtils.isNullOrEmpty(message)) {
                    payload.put("message", message)
                }
                if (statusCode > 0) {
                    payload.put("httpStatus", statusCode)
                }
                if (payload.length() > 0) {
                    errorDetail = payload.toString()
                }
            } catch (e: JSONException) {
                VdoUtils.logError("DownloadTracker", Log.getStackTraceString(e))
            }
            val errMap = ErrorMessageProvider.getInstance(context).errorMap as Map<Int, MetaResult>

            val resource = ErrorMessageProvider.getInstance(context).dictionary as Map<String, String>

            //update errMsg if localized value exists
            if (errMap.containsKey(errorCode)) {
                errorDetail = resource.get(errMap.get(errorCode)!!.message)
            }
            val options: DownloadOptions = request.downloadSelections.downloadOptions
            val offlineIdentifier: String = options.mediaId
            // The failed status carries the current time and is flagged offline when this media id
            // already has a saved-offline download.
            val dpStatus: DownloadStatus = DownloadStatus.createForFailed(options.mediaInfo,
                null, errorCode, errorDetail,
                0L, System.currentTimeMillis(),
                -1L, 0L, 0, null,
                isMediaOffline(offlineIdentifier)
            )
            for (listener: DownloadListener in listeners) {
                listener.onFailed(
                    request.downloadSelections.downloadOptions.mediaId,
                    dpStatus
                )
            }
            analytics.saveStatusEvent(context, dpStatus, "downloadError", spec, request, downloadFolder())
        }

        private fun isMediaOffline(mediaId: String): Boolean {
            // True when any tracked download for this id has the saved-offline flag set.
            return !getOfflineStatuses(arrayOf(mediaId), null, true).isEmpty()
        }

        /**
         * True if any scheme data entry carries data; null init data gives false.
         */
        private fun hasDrmSchemeData(data: DrmInitData?): Boolean {
            if (data != null) {
                for (i in 0 until data.schemeDataCount) {
                    if (data.get(i).hasData()) {
                        return true
                    }
                }
            }
            return false
        }

        private fun sendAddDownload(
            helper: DownloadHelper, contentId: String,
            metaData: JSONObject
        ) {
            // The request is built from the helper's current track selections and the metadata.
            val downloadRequest: androidx.media3.exoplayer.offline.DownloadRequest =
                buildDownloadRequest(helper, contentId, metaData)
            try {
                DownloadService.sendAddDownload(
                    context, VdoDownloadService::class.java, downloadRequest, isForegroundRequired()
                )
                // The helper is released once the service accepted the request. On an
                // exception it is also released and the crash is logged.
                helper.release()
            } catch (e: Exception) {
                helper.release()
                DbAdapter.getInstance(context).logCrash(e, null, true)
            }
        }

        private fun buildDownloadRequest(
            helper: DownloadHelper,
            contentId: String, data: JSONObject
        ): androidx.media3.exoplayer.offline.DownloadRequest {
            // The metadata travels as UTF-8 bytes in the request data, and deleteDownloadFiles
            // later parses those same bytes.
            var downloadRequest = helper.getDownloadRequest(contentId, data.toString().toByteArray(Charsets.UTF_8))
            if (drmEnabled && drmInfo != null) {
                // With DRM on, the keyData of the applied license becomes the request's keySetId.
                // Content without DRM has no license.
                downloadRequest = downloadRequest.copyWithKeySetId(drmInfo!!.keyData)
            }
            return downloadRequest
        }

        /**
         * Runs after the helper is prepared. Content with no DRM format goes straight to
         * startDownloadTasks. DRM content must pass the SDK and manifest-scheme checks, then gets
         * a spec and an offline request, followed by either a background license fetch or, with
         * DRM off, a direct start.
         */
        override fun onPrepared(downloadHelper: DownloadHelper, tracksInfoAvailable: Boolean) {
            val format: Format? = findDrmFormat(downloadHelper)
            if (format == null) {
                try {
                    startDownloadTasks(downloadHelper)
                } catch (ex: JSONException) {
                    VdoUtils.logError("DownloadTracker", Log.getStackTraceString(ex))
                }
                return
            }
            if (Util.SDK_INT < 18) {
                Log.e("DownloadTracker", "Downloading DRM protected content is not supported on API versions below 18")
                reportFailure(1001, -1, "Downloading DRM protected content is not supported on API versions below 18")
                return
            }
            // A DRM format whose init data has no scheme entry carrying data is reported with code
            // 1001.
            if (!hasDrmSchemeData(format.drmInitData)) {
                Log.e("DownloadTracker", "Downloading content where DRM scheme data is not located in the manifest is not supported")
                reportFailure(1001, -1, "Downloading content where DRM scheme data is not located in the manifest is not supported")
                return
            }
            try {
                // If this throws, spec keeps its earlier value. If that value is null, spec!!
                // below throws NullPointerException, which is caught and reported as an invalid
                // spec.
                spec = buildDownloadSpec(request)
            } catch (ex: JSONException) {
                VdoUtils.logError("DownloadTracker", Log.getStackTraceString(ex))
            }

            val offlineRequest: OfflineRequest = try {
                SpecInfoBuilder(spec!!, request.downloadSelections.downloadOptions.mediaId, request.appGalleryAppId).buildInfo()
            } catch (e: FetchException) {
                reportInvalidSpec(e)
                return
            } catch (e: JSONException) {
                reportInvalidSpec(e)
                return
            } catch (e: NullPointerException) {
                reportInvalidSpec(e)
                return
            }

            if (drmEnabled) {
                // The task's onPostExecute calls back applyDrmInfo or onLicenseError.
                preparationTask = LicenseFetchTask(context, offlineRequest, this, downloadHelper)
                preparationTask!!.execute()
            } else {
                try {
                    startDownloadTasks(downloadHelper)
                } catch (ex: JSONException) {
                    VdoUtils.logError("DownloadTracker", Log.getStackTraceString(ex))
                }
            }
        }

        /**
         * Walks periods, renderers, track groups and formats in order and returns the first format
         * with DRM init data, or null if none has any.
         */
        private fun findDrmFormat(helper: DownloadHelper): Format? {
            for (i in 0 until helper.periodCount) {
                val mappedTrackInfo = helper.getMappedTrackInfo(i)
                for (j in 0 until mappedTrackInfo.rendererCount) {
                    val trackGroups = mappedTrackInfo.getTrackGroups(j)
                    for (k in 0 until trackGroups.length) {
                        val group = trackGroups[k]
                        for (l in 0 until group.length) {
                            val format = group.getFormat(l)
                            if (format.drmInitData != null) {
                                return format
                            }
                        }
                    }
                }
            }
            return null
        }

        override fun onPrepareError(downloadHelper: DownloadHelper, cause: IOException) {
            // Live content gets its own message, and every prepare error uses code 1001.
            val errMsg = if (cause is DownloadHelper.LiveContentUnsupportedException) "Downloading live content unsupported" else "Failed to start download"
            VdoUtils.logError("DownloadTracker", errMsg)
            reportFailure(1001, -1, errMsg)
        }

        fun applyDrmInfo(downloadHelper: DownloadHelper, drmInfo: LicenseInfo) {
            // drmInfo must be set before startDownloadTasks, because the metadata and the request
            // both read it.
            this.drmInfo = drmInfo
            try {
                startDownloadTasks(downloadHelper)
            } catch (ex: JSONException) {
                VdoUtils.logError("DownloadTracker", Log.getStackTraceString(ex))
            }
        }

        fun onLicenseError(ex: OptionsException) {
            VdoUtils.logError("DownloadTracker", "Failed to fetch offline DRM license")
            // The exception's code, subcode and detail become reportFailure's error code, HTTP
            // status and message, so a positive subcode appears as httpStatus.
            reportFailure(ex.errorCode, ex.subCode, ex.detail)
        }

        /**
         * Runs when a poster or caption file finishes. It matches the first tracked download by
         * media id and re-sends its status and an analytics event; if none is tracked yet, nothing
         * happens.
         */
        override fun onDownloaded(mediaId: String) {
            var download: Download? = null
            for (entry in downloads.entries) {
                if (entry.value.request.toMediaItem().mediaId == mediaId) {
                    download = entry.value
                    break
                }
            }
            if (download != null) {
                for (downloadListener: DownloadListener in listeners) {
                    downloadListener.onStatusChanged(DownloadStatus.getDownloadStatus(download), null)
                }
                analytics.saveDownloadEvent(context, download, "downloadChanged", null)
            }
        }
    }

    /**
     * Fetches the offline license in doInBackground, and onPostExecute hands the result to the
     * owning callback on the main thread.
     */
    private class LicenseFetchTask(
        context: Context?,
        private val spec: OfflineRequest?,
        private val owner: PreparationCallback?,
        private val helper: DownloadHelper?
    ) : AsyncTask<Void?, Void?, Void?>() {
        /**
         * Held weakly so a queued task does not keep the context alive; it is cleared after a
         * successful post.
         */
        private var contextRef: WeakReference<Context?>? = null
        private var drmInfo: LicenseInfo? = null
        private var error: OptionsException? = null

        init {
            contextRef = WeakReference<Context?>(context)
        }

        protected override fun doInBackground(vararg params: Void?): Void? {
            val callback: OfflineLicenseHelper2.LicenseCallback =
                object : OfflineLicenseHelper2.LicenseCallback {
                    override fun onLicenseReceived(info: LicenseInfo) {
                        drmInfo = info
                    }

                    override fun onLicenseError(ex: OptionsException) {
                        error = ex
                    }
                }
            val licenseHelper: OfflineLicenseHelper2 =
                OfflineLicenseHelper2(contextRef!!.get(), spec, callback)
            // onPostExecute only sees results that the callback stored before fetchLicense
            // returned.
            licenseHelper.fetchLicense()
            return null
        }

        protected override fun onPostExecute(result: Void?) {
            // An error takes precedence over license info. If neither an error nor keyData
            // arrived, the owner gets a license error.
            if (error != null) {
                owner!!.onLicenseError(error!!)
                return
            }

            // A license without keyData counts as missing and is reported with code 1060.
            if (drmInfo != null && drmInfo!!.keyData != null) {
                owner!!.applyDrmInfo(helper!!, drmInfo!!)
            } else {
                owner!!.onLicenseError(OptionsException(1060, -1, "No offline license", null))
            }

            contextRef = null
        }
    }

    companion object {
        /**
         * Scans running services for VdoDownloadService's class name. The first match yields
         * (true, its foreground flag), and no match yields (false, false).
         */
        private fun getServiceState(context: Context): Pair<Boolean, Boolean> {
            val enumeratedServices: List<ActivityManager.RunningServiceInfo> = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .getRunningServices(Int.MAX_VALUE)
            for (info: ActivityManager.RunningServiceInfo in enumeratedServices) {
                val targetName: String = VdoDownloadService::class.java.getName()
                val serviceName: String = info.service.className

                if (targetName == serviceName) {
                    val isRunning: Boolean = true
                    val isForeground: Boolean = info.foreground

                    return Pair<Boolean, Boolean>(isRunning, isForeground)
                }
            }
            val isRunning: Boolean = false
            val isForeground: Boolean = false
            return Pair<Boolean, Boolean>(isRunning, isForeground)
        }

        @Throws(JSONException::class)
        private fun buildDownloadSpec(request: DownloadRequest): DownloadSpec {
            val downloadOptions: DownloadOptionsInternal =
                request.downloadSelections.downloadOptions as DownloadOptionsInternal

            // create trackIds json
            val trackIds: JSONObject = JSONObject()
            val trackIdListJson: JSONArray = JSONArray()
            for (index: Int in request.downloadSelections.selectedTrackIndices) {
                val track: Track = downloadOptions.availableTracks[index]
                val type: Int = track.type
                if (type == Track.TYPE_AUDIO) {
                    trackIdListJson.put(track.id)
                } else if (type == Track.TYPE_VIDEO) {
                    trackIdListJson.put(track.id)
                }
            }
            trackIds.put("tids", trackIdListJson)

            // create DownloadSpec
            val folderName: String = request.localStorageFolder + File.separator + downloadOptions.mediaId
            val builder: DownloadSpec.Builder =
                DownloadSpec.Builder(
                    downloadOptions.mediaId,
                    folderName,
                    "dash",
                    downloadOptions.otp,
                    downloadOptions.playbackInfo,
                    downloadOptions.expiry,
                    downloadOptions.licenseRules,
                    downloadOptions.drmInfo,
                    trackIds.toString(),
                    downloadOptions.extraInfo
                )
            // The poster URL is stored at position 0 of the spec.
            builder.putPosition(0, downloadOptions.posterUrl)
            return builder.build()
        }
    }
}
