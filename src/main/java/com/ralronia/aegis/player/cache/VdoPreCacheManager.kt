/*
 * Preloads media into a local cache ahead of playback. A cacheVideo call fetches metadata on the
 * main looper. The listener turns that metadata into a DASH manifest URI and player options, then
 * enqueues a unique WorkManager job. The cache data source factory and SimpleCache are built
 * lazily on the first enqueue and reused by every later job from the singleton. clearCache wipes
 * the stored cache and the precached album art.
 */
package com.ralronia.aegis.player.cache

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.SimpleCache
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import com.ralronia.aegis.BuildConfig
import com.ralronia.aegis.core.database.DbAdapter
import com.ralronia.aegis.core.download.DownloadUtil
import com.ralronia.aegis.core.media.MpdXmlConverter
import com.ralronia.aegis.core.meta.MetaFetcher
import com.ralronia.aegis.core.meta.MetaParser
import com.ralronia.aegis.player.VdoInitParams
import com.ralronia.aegis.player.internal.cache.VideoPreloadWorker

/**
 * Keeps only the application context, so an Activity passed to getInstance is not retained by the
 * singleton.
 */
class VdoPreCacheManager private constructor(context: Context)  {

    private val appContext = context.applicationContext

    /**
     * Neither object is built until enqueuePreload first asks for it, so creating the manager or
     * calling clearCache opens no cache.
     */
    private val cacheFactoryLazy = lazy { createCacheFactory() }
    private val simpleCacheLazy = lazy { createSimpleCache() }

    private fun getCacheFactory(): CacheDataSource.Factory = cacheFactoryLazy.value

    private fun getSimpleCache(): SimpleCache = simpleCacheLazy.value

    private fun createCacheFactory() = DownloadUtil.getCacheDataSourceFactory(appContext)

    private fun createSimpleCache() = DownloadUtil.getStreamingCache(appContext)


    companion object {
        @Volatile
        private var INSTANCE: VdoPreCacheManager? = null
        // Shared companion state that is written only when the instance is first created. Later
        // getInstance calls with another Config leave it unchanged. If the one-argument overload
        // runs first, the defaults stick.
        private var config = Config()

        @JvmStatic
        fun getInstance(context: Context, config: Config): VdoPreCacheManager {
            // The volatile read skips locking once an instance exists. The recheck inside
            // synchronized stops two racing threads from both constructing one.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: VdoPreCacheManager(context.applicationContext).also {
                    INSTANCE = it
                    Companion.config = config
                }
            }
        }

        @JvmStatic
        fun getInstance(context: Context): VdoPreCacheManager {
            return getInstance(context.applicationContext, Config())
        }
    }

    private fun requestMeta(mediaId: String, customPlayerId: String?, languageCode: String?) {
        // With mediaId "abc" and player "p1", this gives <base>/api/meta/o/abc/player/p1. A null
        // or empty player id adds no suffix.
        var metaUrl = BuildConfig.baseUrl("https://meta.example") + "/api/meta/o/" + mediaId
        if (customPlayerId != null && customPlayerId.isNotEmpty()) {
            metaUrl += "/player/$customPlayerId"
        }

        // languageCode may still be null here and is passed through unchanged.
        val params = VdoInitParams.Builder().setVideoId(mediaId).setPlayerLanguage(languageCode).build()
        val fetcher = MetaFetcher(appContext)
        // Both failure callbacks do nothing, so a failed meta request ends the preload silently.
        // start2 needs a Looper thread, so it runs on the main one.
        Handler(Looper.getMainLooper()).post { fetcher.start2(metaUrl, params.languageCode, params, object : MetaFetcher.MetaListener {
            override fun onMetaReceived(
                token: Any,
                statusCode: Int,
                meta: String,
                mediaLoadDuration: Long,
                metaUrl: String,
                languageCode: String
            ) {
                val uri = Uri.parse(metaUrl)
                val finalMetaUrl = uri.path!!
                enqueuePreload(mediaId, meta, finalMetaUrl, languageCode)
            }

            override fun onMetaNotReceived(
                token: Any,
                statusCode: Int,
                response: String?,
                error: Throwable?,
                metaUrl: String,
                languageCode: String
            ) {
             
            }

            override fun onMetaUrlFailed(
                token: Any?,
                statusCode: Int,
                metaUrl: String?,
                isCronet: Boolean,
                stackTrace: String?
            ) {
              
            }
        }) }

    }


    /**
     * Returns without enqueuing when the metadata lists no tech names or has no DASH manifest.
     */
    private fun enqueuePreload(mediaId: String, metaData: String, metaUrl: String, languageCode: String){
        val metaParser = MetaParser(metaData)
        val techNames = metaParser.techNames
        if (techNames == null || techNames.isEmpty()) return

        val mpd = metaParser.getDashManifest() ?: return
        // An empty manifest string yields no URI here, but a locally saved manifest can still
        // supply one below.
        var manifestUri: Uri? = if (mpd.isNotEmpty()) {
            Uri.parse(mpd)
        } else {
            null
        }
        val options = metaParser.createPlayerOption(mediaId, null)

        // A locally saved manifest takes precedence over the remote one
        try {
            // A null result keeps the remote URI, and a thrown exception is swallowed, so saving
            // failures never stop the preload.
            MpdXmlConverter.saveMpd(appContext, mediaId, metaData)?.let { uri ->
                manifestUri = uri
            }
        } catch (_: Exception) {
        }

        // With neither a remote nor a local manifest there is nothing to preload.
        val additionalUri = manifestUri ?: return

        val workRequest = VideoPreloadWorker.createWorkRequest(
            mCacheDataSource = getCacheFactory(),
            cache = getSimpleCache(),
            mediaId = mediaId,
            manifestUri = additionalUri,
            metaData = metaData,
            metaUrl = metaUrl,
            languageCode = languageCode,
            playerOption = options!!,
            config = config
        )

        // With the manifest URI as the work name and KEEP, a request is dropped while a job of
        // that name is still pending or running.
        val workName = additionalUri.toString()
        WorkManager.getInstance(appContext)
            .enqueueUniqueWork(workName, ExistingWorkPolicy.KEEP, workRequest)

    }

    fun cacheVideo(mediaId: String){
        cacheVideo(mediaId, null, null)
    }

    fun cacheVideo(mediaId: String, customPlayerId:String?){
        cacheVideo(mediaId, customPlayerId, null)
    }

    /**
     * Only starts the asynchronous metadata request and returns at once. The shorter overloads
     * pass null for the arguments they omit.
     */
    fun cacheVideo(mediaId: String, customPlayerId:String?, languageCode: String?){
        requestMeta(mediaId, customPlayerId, languageCode)
    }


    /**
     * Clears both the media cache held by DownloadUtil and the precached album art kept in the
     * database.
     */
    fun clearCache() {
        DownloadUtil.clearCache(appContext)
        DbAdapter.getInstance(appContext).clearPreCacheAlbumArt()
    }

}
