/*
 * Preloads the start of a DASH or HLS stream into a Media3 cache from a WorkManager job, and
 * stores a poster image with its meta in a database. createWorkRequest must run first: it puts the
 * cache data source factory, config and meta into static companion fields, and everything else
 * into the request's input data. doWork reads both back, picks a downloader from the manifest
 * suffix, adds captions as subtitle tracks, and blocks until the download stops at the configured
 * size limit or ends. The poster download and database update run in a separate coroutine that the
 * worker does not wait for.
 */
package com.ralronia.aegis.player.internal.cache

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaItem.SubtitleConfiguration
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.dash.offline.DashDownloader
import androidx.media3.exoplayer.hls.offline.HlsDownloader
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.ralronia.aegis.core.database.DbAdapter
import com.ralronia.aegis.core.download.DownloadUtil
import com.ralronia.aegis.core.download.FileDownloader
import com.ralronia.aegis.media.PlayerOption
import com.ralronia.aegis.player.cache.Config
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

@OptIn(UnstableApi::class)
class VideoPreloadWorker(context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {

    private val tag = VideoPreloadWorker::class.java.simpleName
    /**
     * Set by startPreload and joined right after, so doWork returns only once this run's download
     * coroutine has ended.
     */
    private var preloadJob: Job? = null

    companion object {
        /**
         * Must be set by createWorkRequest in the same process before a worker builds its
         * downloader; being lateinit, reading it earlier throws.
         */
        @UnstableApi
        private lateinit var cacheDataSourceFactory: CacheDataSource.Factory
        /**
         * Stays a default Config until createWorkRequest replaces it; doWork takes the preload
         * limit in megabytes from its cacheSize.
         */
        private var config: Config = Config()
        private var cache: SimpleCache? = null
        /**
         * Concurrent map from media id to meta text, so a worker can read it while another request
         * is being built. A later request for the same id replaces the earlier meta.
         */
        private val metas = java.util.concurrent.ConcurrentHashMap<String, String>()

        @UnstableApi
        fun createWorkRequest(
            mCacheDataSource: CacheDataSource.Factory,
            cache: SimpleCache,
            mediaId: String,
            manifestUri: Uri,
            metaData: String,
            metaUrl: String,
            languageCode: String,
            playerOption: PlayerOption,
            config: Config
        ): OneTimeWorkRequest {
            // The worker reads the cache, data source factory and config from these static fields,
            // not from its input data. They only exist in the process that built the request, and
            // the latest call overwrites them for every pending worker. The meta is kept by media
            // id, as Data holds at most 10 KB.
            VideoPreloadWorker.cache = cache
            metas[mediaId] = metaData
            cacheDataSourceFactory = mCacheDataSource
            this.config = config
            // Three parallel lists with one entry per caption at the same index; addSubtitles
            // relies on that alignment. They stay empty when there are no captions, so no
            // subtitles are added.
            val urls = ArrayList<String?>()
            val labels = ArrayList<String?>()
            val langs = ArrayList<String?>()
            if (!playerOption.captions.isNullOrEmpty()) {
                playerOption.captions?.let {
                    for (i in it) {
                        urls.add(i.url)
                        labels.add(i.label)
                        langs.add(i.lang)
                    }
                }
            }
            // Only the first poster's URL is passed; with no posters it is an empty string, which
            // makes startPreload skip the poster step.
            val dataBuilder = Data.Builder()
                .putString("manifest_uri", manifestUri.toString())
                .putStringArray("caption_urls", urls.toTypedArray())
                .putStringArray("caption_labels", labels.toTypedArray())
                .putStringArray("caption_langs", langs.toTypedArray())
                .putString("meta_url", metaUrl)
                .putString("media_id", mediaId)
                .putString("language_code", languageCode)
                .putBoolean("audio_only", playerOption.audioOnly)
                .putString("poster_url",
                    if (!playerOption.posters.isNullOrEmpty()) playerOption.posters!![0].url else "")
            val workRequestBuilder = OneTimeWorkRequest.Builder(VideoPreloadWorker::class.java)
                .setInputData(dataBuilder.build())
            return workRequestBuilder.build()
        }
    }

    /**
     * Fails when the manifest URI is missing, or when the media id, meta URL or the meta for that
     * id is absent, since the !! calls throw into the catch. Once startPreload is reached the
     * result is success, because startPreload logs download errors instead of throwing them.
     */
    override fun doWork(): Result {
        try {
            val manifestUri = inputData.getString("manifest_uri")
            val eUrls = inputData.getStringArray("caption_urls")
            val eLabels = inputData.getStringArray("caption_labels")
            val eLangs = inputData.getStringArray("caption_langs")
            val posterUrl = inputData.getString("poster_url")
            // If createWorkRequest did not store meta for this id in this process, this is null
            // and the !! below sends doWork to failure.
            val metaData = metas[inputData.getString("media_id")]
            val metaUrl = inputData.getString("meta_url")
            val uid = inputData.getString("media_id")
            val langCode = inputData.getString("language_code")
            val isAudioOnly = inputData.getBoolean("audio_only", false)
            if(manifestUri == null) return Result.failure()
            val mimeType = resolveMimeType(manifestUri.toString())
            startPreload(config.cacheSize, uid!!, metaData!!, metaUrl!!, langCode, posterUrl,
                manifestUri, eUrls, eLabels, eLangs, isAudioOnly, mimeType)
            return Result.success()
        }
        catch (e: Exception) {
            return Result.failure()
        }
    }

    /**
     * Chooses by the URL's suffix only, ignoring case: a.MPD gives DASH, while a.m3u8?x=1 ends
     * with the query and gives VIDEO_UNKNOWN. startPreload sends everything that is not DASH,
     * unknown included, to the HLS downloader.
     */
    private fun resolveMimeType(manifestUrl: String): String {
        return when {
            manifestUrl.endsWith(".mpd", ignoreCase = true) -> MimeTypes.APPLICATION_MPD
            manifestUrl.endsWith(".m3u8", ignoreCase = true) -> MimeTypes.APPLICATION_M3U8
            else -> MimeTypes.VIDEO_UNKNOWN
        }
    }

    /**
     * Turns each caption URL into a WebVTT subtitle configuration, taking the label and language
     * at the same index. If any step throws, such as when labels or langs is shorter than urls,
     * the whole list is dropped and the item is returned without subtitles.
     */
    private fun addSubtitles(
        urls: Array<String>?, labels: Array<String>?, langs:Array<String>?,
        mediaItem: MediaItem
    ): MediaItem {
        try {
            // create subtitles for download
            val subtitleConfigurationList = ArrayList<SubtitleConfiguration>()
            if (urls != null) {
                for ((idx, url) in urls.withIndex()) {
                    val subtitleConfiguration = SubtitleConfiguration.Builder(
                        Uri.parse(url)
                    ).setMimeType(MimeTypes.TEXT_VTT)
                        .setLanguage(langs?.get(idx))
                        .setLabel(labels?.get(idx)).build()

                    subtitleConfigurationList.add(subtitleConfiguration)
                }
            }

            // add subtitles to media item
            return mediaItem.buildUpon().setSubtitleConfigurations(subtitleConfigurationList).build()
        } catch (e: java.lang.Exception) {
        }
        return mediaItem
    }

    /**
     * Runs the download in a coroutine on the IO dispatcher and blocks the worker thread on it
     * with runBlocking, so the work is not reported done while the download is still going.
     */
    private fun startPreload(
        contentSizeInMb: Long, mediaId:String, metaData: String, metaUrl:String,
        langCode: String?, posterUrl: String?, manifestUrl: String?,
        eUrls: Array<String>?, eLabels: Array<String>?, eLangs: Array<String>?, isAudioOnly: Boolean,
        mimeType: String
    ) {
        // Converts the limit to bytes: 50 MB gives 1024*1024*50 = 52,428,800. The product is a
        // Long because contentSizeInMb is Long.
        val contentSize : Long = 1024*1024*contentSizeInMb
        if (manifestUrl != null) {
            try {
                val uri = Uri.parse(manifestUrl)
                if (uri != null) {
                    preloadJob = GlobalScope.launch(Dispatchers.IO) {
                        var downloadMediaItem = MediaItem.Builder().setUri(uri).setMimeType(mimeType).build()
                        // add subtitles when caption urls are present
                        if (!eUrls.isNullOrEmpty()) {
                            downloadMediaItem =
                                addSubtitles(eUrls, eLabels, eLangs, downloadMediaItem)
                        }

                        if(mimeType == MimeTypes.APPLICATION_MPD) {
                            val dashDownloader = DashDownloader.Factory(cacheDataSourceFactory)
                                .create(downloadMediaItem)
                            // The poster step starts before the media download and is never
                            // joined, so it can finish after the worker has returned.
                            if (!posterUrl.isNullOrEmpty()) {
                                val context = applicationContext
                                launchCacheUpdate( context, posterUrl, mediaId, metaUrl, langCode, metaData)
                            }

                            try {
                                // The progress callback cancels the download once the downloaded
                                // bytes reach the limit, so only the start of the stream is
                                // cached, not all of it. Any exception from download, including
                                // after a cancel, is only logged.
                                dashDownloader.download { contentLength: Long, bytesDownloaded: Long, percentDownloaded: Float ->
                                    if (bytesDownloaded >= contentSize) {
                                        dashDownloader.cancel()
                                    }
                                }
                            } catch (e: Exception) {
                                Log.e(tag, Log.getStackTraceString(e))
                            }
                        } else {
                            // Used for HLS manifests and also for any URL that resolveMimeType
                            // could not classify.
                            val hlsDownloader = HlsDownloader.Factory(cacheDataSourceFactory)
                                .create(downloadMediaItem)

                            if (!posterUrl.isNullOrEmpty()) {
                                val context = applicationContext
                                launchCacheUpdate(context, posterUrl, mediaId, metaUrl, langCode, metaData)
                            }
                            try {
                                hlsDownloader.download { contentLength: Long, bytesDownloaded: Long, percentDownloaded: Float ->
                                    if (bytesDownloaded >= contentSize) {
                                        hlsDownloader.cancel()
                                    }
                                }
                            } catch (e: Exception) {
                                Log.e(tag, Log.getStackTraceString(e))
                            }
                        }
                    }
                    // join does not rethrow a failure of the joined job, so a failed download
                    // still lets doWork report success.
                    runBlocking { preloadJob!!.join() }
                }
            } catch (e: Exception) {
                Log.d(tag, e.toString())
            }
        }

    }

    /**
     * Runs in GlobalScope on the default dispatcher, so it can outlive the worker. A row is
     * written only when the poster file exists. Before saving, removeOldestPreCacheArt is called
     * when preCacheCount is above 10: with a count of 11 it runs, with 10 it does not.
     */
    private fun launchCacheUpdate(
        context: Context, posterUrl: String, mediaId: String, metaUrl: String,
        langCode: String?, metaData: String
    ) {
        GlobalScope.launch {
            val appContext = context.applicationContext
            val dbAdapter = DbAdapter.getInstance(appContext)
            val posterPath = downloadPoster(appContext, posterUrl, mediaId)
            if (posterPath != null) {
                if (dbAdapter.preCacheCount > 10) {
                    dbAdapter.removeOldestPreCacheArt(appContext)
                }
                dbAdapter.savePreCacheAlbumArt(
                    mediaId,
                    posterUrl,
                    posterPath,
                    metaUrl,
                    langCode,
                    metaData
                )
            }
        }
    }

    /**
     * Returns the local path only when the listener has fired and the file is on disk, otherwise
     * null, in which case launchCacheUpdate saves nothing. For a URL ending in /p/a.jpg, the name
     * is the hex hash followed by _a.jpg in the posters folder of the download base directory.
     */
    private suspend fun downloadPoster(context: Context, posterUrl: String, mediaId: String) : String? {
        // The file is named after a hash of the full URL plus its last path segment, so two poster
        // URLs ending in the same name get separate files.
        val outputFilePath = File(DownloadUtil.getBaseDir(context), ("posters/" + Integer.toHexString(posterUrl.hashCode()) + "_" + Uri.parse(posterUrl).lastPathSegment)).absolutePath
        // The wait runs on an IO thread through withContext, so the default-dispatcher coroutine
        // that called this is not blocked by the sleeps.
        return withContext(Dispatchers.IO) {
            var downloaded = false
            val fileDownloader = FileDownloader()
            fileDownloader.setListener {
                downloaded = true
            }
            fileDownloader.download(posterUrl, outputFilePath, mediaId)

            // Polls every 100 ms until the listener fires, for at most 60 s. This blocks an IO
            // thread for the whole poster download. The listener also fires after a failed
            // download, so only a file that is there counts.
            var polls = 0
            // polls++ compares before incrementing, so at most 600 sleeps of 100 ms run.
            while (!downloaded && polls++ < 600)
                Thread.sleep(100)

            if (downloaded && File(outputFilePath).exists())
                return@withContext outputFilePath
            else
                return@withContext null
        }
    }
}
