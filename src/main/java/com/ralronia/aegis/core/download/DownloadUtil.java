/*
 * Builds, once per process, the shared Media3 pieces used for offline downloads and playback: one
 * Cronet-backed HTTP factory, one database provider, a base directory and one SimpleCache per
 * folder. Downloads are written into a folder cache, by default the "exoplayer" folder under the
 * base directory or else the "localStorageFolder" named in a request's JSON data. Playback of
 * downloaded media reads through a chain of read-only caches before reaching the network, while
 * streaming uses a separate 200 MiB LRU cache. Almost every accessor is static synchronized on the
 * class, so each lazy field is built at most once even with concurrent callers. Request data is
 * JSON that may also carry a "captions" array, read by the caption helpers at the end.
 */
package com.ralronia.aegis.core.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;

import com.google.common.base.Charsets;
import com.ralronia.aegis.core.config.CronetProvider;
import com.ralronia.aegis.core.config.FallbackDataSource;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.core.playback.BaseVdoSettings;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadNotificationHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.chromium.net.CronetEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DownloadUtil {
    /**
     * Built on first use and shared by the main DownloadManager, its DownloadTracker and every
     * manager from createDownloadManager.
     */
    private static FallbackDataSource.FallbackDataSourceFactory httpFactory;
    private static DatabaseProvider databaseProvider;
    /**
     * Resolved once; a download location saved in preferences after the first call has no effect
     * until the process restarts.
     */
    private static File baseDir;
    private static SimpleCache downloadCache;
    /**
     * Set at most once, from the first secondary path found; a later, different path does not
     * replace it.
     */
    private static SimpleCache secondaryCache;
    private static SimpleCache streamingCache;
    private static DownloadManager downloadManager;
    private static DownloadTracker downloadHelper;
    /**
     * One cache per absolute folder path, because Media3 allows only one SimpleCache instance on a
     * folder at a time.
     */
    private static final Map<String, SimpleCache> folderCaches = new HashMap<>();
    /**
     * Shared by all managers from createDownloadManager, so making many managers does not add more
     * threads.
     */
    private static ExecutorService createdManagerExecutor;

    private static VdoDownloadNotificationHelper notificationHelper;

    /**
     * Returns a {@link RenderersFactory} that forces asynchronous codec queueing and turns
     * extension renderers off.
     */
    public static RenderersFactory createRenderersFactory(Context context) {
        return new DefaultRenderersFactory(context.getApplicationContext())
                .forceEnableMediaCodecAsynchronousQueueing()
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
    }

    /**
     * @return shared DataSource factory which uses cronet as the underlying http stack.
     */
    public static synchronized FallbackDataSource.FallbackDataSourceFactory
    getHttpDataSourceFactory(Context context) {
        // The first call also replaces the process-wide default cookie handler with one that keeps
        // cookies only from the server that set them.
        if (httpFactory == null) {
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            CookieHandler.setDefault(cookieManager);

            CronetEngine cronetEngine = new CronetProvider(context).getCronetEngine();

            String userAgent = VdoUtils.getUserAgent();
            httpFactory = new FallbackDataSource.FallbackDataSourceFactory(cronetEngine)
                    .setUserAgent(userAgent);
        }
        return httpFactory;
    }

    /** @return secondary download path, or "none" if there is none */
    private static String getSecondaryDownloadPath(Context context) {
        // Mode 0 is MODE_PRIVATE. Any non-blank stored value, including "none", is returned at
        // once, so the scan below runs only until a result has been saved.
        SharedPreferences sharedPreferences = context.getSharedPreferences("vdo_download", 0);
        String secondaryDownloadPath = sharedPreferences.getString("secondaryDownloadPath", "");
        if (!secondaryDownloadPath.trim().isEmpty())
            return secondaryDownloadPath;

        // get path from downloads
        secondaryDownloadPath = null;
        // This also builds the main download manager and opens the primary cache if they do not
        // exist yet.
        DownloadManager downloadManager = getDownloadManager(context);
        String primaryLocalStoragePath = getBaseDir(context).getAbsolutePath()
                + File.separator + "exoplayer";
        // Only downloads whose folder is the primary one are counted, and the loop stops once the
        // count passes max. For example, if the first six parseable downloads are all primary, the
        // count reaches 6, the loop ends and the result is "none". Entries whose data cannot be
        // parsed are skipped without being counted.
        int max = 5;
        int currentMax = 0;
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext() && currentMax <= max) {
                Download download = cursor.getDownload();
                String localStoragePath;
                try {
                    JSONObject downloadRequestJSON = new JSONObject(new String(download.request.data,
                            Charsets.UTF_8));
                    localStoragePath = downloadRequestJSON.getString("localStorageFolder");
                } catch (JSONException ignored) {
                    continue;
                }
                // The paths are compared as exact strings, so any other spelling of the primary
                // folder counts as secondary.
                if (localStoragePath.equals(primaryLocalStoragePath)) {
                    // not secondary
                    currentMax++;
                    continue;
                }
                secondaryDownloadPath = localStoragePath;
                break;
            }
        } catch (IOException ignored) {
        }

        // A failed index read also ends here. Saving "none" means later calls skip the scan.
        if (secondaryDownloadPath == null || secondaryDownloadPath.isEmpty())
            secondaryDownloadPath = "none";
        sharedPreferences.edit().putString("secondaryDownloadPath", secondaryDownloadPath)
                .apply();
        return secondaryDownloadPath;
    }

    /** Returns a {@link DataSource.Factory}. */
    public static synchronized DataSource.Factory getDownloadDataSourceFactory(Context context) {
        // init secondary cache
        Context applicationContext = context.getApplicationContext();
        // Reads go through secondary cache (if any), then the primary download cache, then the
        // streaming cache, then the network. No write sinks are set, so nothing read through this
        // chain is stored. FLAG_IGNORE_CACHE_ON_ERROR sends a read to the next upstream source
        // when a cache read fails.
        String secondaryDownloadPath = getSecondaryDownloadPath(applicationContext);
        if (!secondaryDownloadPath.isEmpty() && !secondaryDownloadPath.equals("none"))
            getSecondaryCache(applicationContext, secondaryDownloadPath);

        SimpleCache downloadCache = getDownloadCache(applicationContext);
        SimpleCache cache = getStreamingCache(applicationContext);

        CronetEngine cronetEngine = new CronetProvider(applicationContext).getCronetEngine();
        String userAgent = VdoUtils.getUserAgent();
        CacheDataSource.Factory cacheDataSourceFactory =
                new CacheDataSource.Factory()
                        .setCache(cache)
                        .setCacheWriteDataSinkFactory(null)  // disable writing to this cache
                        .setUpstreamDataSourceFactory(new FallbackDataSource.FallbackDataSourceFactory(cronetEngine)
                                .setUserAgent(userAgent))
                        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);

        CacheDataSource.Factory factory = new CacheDataSource.Factory()
                .setCache(downloadCache)
                .setCacheWriteDataSinkFactory(null)  // disable writing to this cache
                .setUpstreamDataSourceFactory(cacheDataSourceFactory)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);

        // The secondary cache is the outermost layer, so it is read first.
        if (secondaryCache != null) {
            CacheDataSource.Factory cacheDataSourceFactory2 =
                    new CacheDataSource.Factory()
                            .setCache(secondaryCache)
                            .setCacheWriteDataSinkFactory(null) // disable writing to this cache
                            .setUpstreamDataSourceFactory(factory)
                            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);

            factory = cacheDataSourceFactory2;
        }
        return factory;
    }

    /**
     * Unlike the download chain, this one writes what it fetches into the streaming cache in
     * 20480-byte buffers, so later reads of the same data come from disk until the LRU evictor
     * removes it.
     */
    public static synchronized CacheDataSource.Factory getCacheDataSourceFactory(Context context) {
        Context applicationContext = context.getApplicationContext();
        SimpleCache cache = getStreamingCache(applicationContext);
        String userAgent = VdoUtils.getUserAgent();
        CronetEngine cronetEngine = new CronetProvider(applicationContext).getCronetEngine();
        return new CacheDataSource.Factory()
                .setCache(cache)
                .setCacheWriteDataSinkFactory(
                        new CacheDataSink.Factory()
                                .setCache(cache)
                                .setBufferSize(20480))  // 20KiB
                .setUpstreamDataSourceFactory(new FallbackDataSource.FallbackDataSourceFactory(cronetEngine)
                        .setUserAgent(userAgent))
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    /**
     * downloadHelper is read directly rather than through initDownloadManager, so
     * getDownloadManager or getDownloadHelper must have run first. A service class with a public
     * (Context, String) constructor that returns a VdoDownloadNotificationHelper is used; a null
     * class or a reflection failure leaves the plain helper on channel "download_channel".
     */
    public static synchronized VdoDownloadNotificationHelper getNotificationHelper(
            Context context) {
        if (notificationHelper == null) {
            Class<?> downloadServiceClass = downloadHelper.getServiceClass();
            if (downloadServiceClass != null) {
                try {
                    Constructor<?> constructor = downloadServiceClass.getConstructor(Context.class,
                            String.class);
                    notificationHelper = (VdoDownloadNotificationHelper) constructor.newInstance(
                            context, "download_channel");
                } catch (InvocationTargetException | NoSuchMethodException |
                        IllegalAccessException | InstantiationException e) {
                    VdoUtils.logError(DownloadUtil.class.getSimpleName(),
                            Log.getStackTraceString(e));
                }
            }
            if (notificationHelper == null) {
                notificationHelper = new VdoDownloadNotificationHelper(context, "download_channel");
            }
        }
        return notificationHelper;
    }

    public static synchronized DownloadManager getDownloadManager(Context context) {
        // The lazy setup is shared with getDownloadHelper, so either call builds both objects.
        initDownloadManager(context);
        return downloadManager;
    }

    public static synchronized DownloadTracker getDownloadHelper(Context context) {
        initDownloadManager(context);
        return downloadHelper;
    }

    /**
     * The folder goes through getFolderCache, so createDownloadManager given the same folder
     * reuses this exact instance.
     */
    private static synchronized SimpleCache getDownloadCache(Context context) {
        if (downloadCache == null) {
            File downloadContentDirectory = new File(getBaseDir(context), "exoplayer");
            downloadCache = getFolderCache(context, downloadContentDirectory);
        }
        return downloadCache;
    }

    /**
     * The path is only used on the first call; after that the cached instance is returned whatever
     * path is passed.
     */
    private static synchronized SimpleCache getSecondaryCache(Context context, String secondaryDownloadPath) {
        if (secondaryCache == null) {
            File downloadContentDirectory = new File(secondaryDownloadPath);
            secondaryCache = getFolderCache(context, downloadContentDirectory);
        }
        return secondaryCache;
    }

    /**
     * Kept outside folderCaches; its "cache" folder is separate from every download folder.
     */
    public static synchronized SimpleCache getStreamingCache(Context context) {
        if (streamingCache == null) {
            streamingCache = createLruCache(context,
                    new File(getBaseDir(context), "cache"));
        }
        return streamingCache;
    }

    /**
     * Does nothing unless the streaming cache was opened in this process. The open cache stays in
     * use, so its resources are removed through it rather than its folder deleted under it.
     */
    public static synchronized void clearCache(Context context) {
        if (streamingCache == null) {
            return;
        }
        // Keys are copied first, so removing resources does not change the set being walked.
        for (String key : new ArrayList<>(streamingCache.getKeys())) streamingCache.removeResource(key);
    }

    private static SimpleCache createNoOpCache(Context context, File downloadContentDirectory) {
        // NoOpCacheEvictor never evicts, so downloaded content stays until it is removed
        // explicitly.
        return new SimpleCache(downloadContentDirectory, new NoOpCacheEvictor(), getDatabaseProvider(context));
    }

    private static synchronized SimpleCache getFolderCache(Context context, File folder) {
        // Keying by absolute path makes a relative and an absolute name for one folder map to the
        // same cache.
        String path = folder.getAbsolutePath();
        SimpleCache cache = folderCaches.get(path);
        if (cache == null) {
            cache = createNoOpCache(context, folder);
            folderCaches.put(path, cache);
        }
        return cache;
    }

    private static SimpleCache createLruCache(Context context, File downloadContentDirectory) {
        return new SimpleCache(downloadContentDirectory,
                new LeastRecentlyUsedCacheEvictor(209715200L),  // 200 MiB
                getDatabaseProvider(context));
    }

    private static synchronized void initDownloadManager(Context context) {
        if (downloadManager == null) {
            // Stored in the same step as downloadHelper, so the null check on downloadManager
            // alone covers both fields.
            downloadManager =
                    new DownloadManager(
                            context,
                            getDatabaseProvider(context),
                            getDownloadCache(context),
                            getHttpDataSourceFactory(context),
                            Executors.newFixedThreadPool(6));
            downloadHelper = new DownloadTracker(
                    context, getHttpDataSourceFactory(context), downloadManager);
        }
    }

    /**
     * Each call builds a new manager, which is not kept; the cache for a folder is opened once and
     * shared, as is one six-thread pool. The folder comes
     * from "localStorageFolder" in the request data. If that data cannot be parsed, the primary
     * folder is used.
     */
    public static synchronized DownloadManager createDownloadManager(Context context, DownloadRequest downloadRequest) {
        String localStorageFolder;
        try {
            JSONObject downloadRequestJSON = new JSONObject(new String(downloadRequest.data,
                    Charsets.UTF_8));
            // A missing key also throws JSONException, so request data without
            // "localStorageFolder" falls back to the primary folder too.
            localStorageFolder = downloadRequestJSON.getString("localStorageFolder");
        } catch (JSONException e) {
            VdoUtils.logError(DownloadUtil.class.getSimpleName(), Log.getStackTraceString(e));
            localStorageFolder = new File(getBaseDir(context), "exoplayer").getAbsolutePath();
        }
        File localStorageFile = new File(localStorageFolder);
        // For the primary folder this returns the same SimpleCache as the main download manager
        // uses.
        SimpleCache cache = getFolderCache(context, localStorageFile);
        if (createdManagerExecutor == null) {
            createdManagerExecutor = Executors.newFixedThreadPool(6);
        }

        return new DownloadManager(
                context,
                getDatabaseProvider(context),
                cache,
                getHttpDataSourceFactory(context),
                createdManagerExecutor);
    }

    private static synchronized DatabaseProvider getDatabaseProvider(Context context) {
        // One database is shared by every cache and download manager in the process.
        if (databaseProvider == null) {
            databaseProvider = new StandaloneDatabaseProvider(context);
        }
        return databaseProvider;
    }

    /**
     * Chooses the saved location first, then the app's external files directory, then internal
     * storage, and then appends "offlineVdos". For example, a saved location "/data/x" gives
     * "/data/x/offlineVdos".
     */
    public static synchronized File getBaseDir(Context context) {
        if (baseDir == null) {
            File newDir;
            // A location set through VdoPlayerSetting.Builder.setDownloadLocation comes first.
            String location = context.getSharedPreferences(BaseVdoSettings.VDO_PREFERENCES_FILE_NAME,
                    Context.MODE_PRIVATE).getString("VDO_DOWNLOAD_LOCATION", null);
            if (location != null && !location.isEmpty()) {
                baseDir = new File(location);
            } else if ((newDir = context.getExternalFilesDir(null)) == null) {
                baseDir = context.getFilesDir();
            } else {
                baseDir = newDir;
            }
            // The subfolder is added in every branch, so all offline data sits under a folder of
            // its own.
            baseDir = new File(baseDir.getPath() + File.separator + "offlineVdos");
        }
        return baseDir;
    }

    /**
     * Returns (caption_path, Caption) pairs from the request's "captions" array. The try wraps the
     * whole loop, so an error on one entry keeps the entries before it: with three captions and
     * the second lacking "caption_info", only the first is returned. Data that cannot be parsed
     * gives an empty list.
     */
    public static List<Pair<String, Caption>> getCaptionPairs(DownloadRequest request) {
        List<Pair<String, Caption>> captionPairList = new ArrayList<>();

        try {
            JSONObject downloadRequestJSON = new JSONObject(new String(request.data,
                    Charsets.UTF_8));
            JSONArray captions = downloadRequestJSON.getJSONArray("captions");
            for (int i = 0; i < captions.length(); i++) {
                JSONObject captionRequest = captions.getJSONObject(i);
                String captionPath = captionRequest.getString("caption_path");
                Caption captionAsset = Caption.Companion.fromJSON(captionRequest.getJSONObject("caption_info"));
                captionPairList.add(new Pair<>(captionPath, captionAsset));
            }
        } catch (JSONException e) {
            VdoUtils.logError(DownloadUtil.class.getSimpleName(), Log.getStackTraceString(e));
        }
        return captionPairList;
    }

    /**
     * Same parsing as getCaptionPairs but keeps only "caption_path"; an error partway through
     * keeps the paths read so far.
     */
    public static List<String> getCaptionPaths(DownloadRequest request) {
        List<String> captionPaths = new ArrayList<>();
        try {
            JSONObject downloadRequestJSON = new JSONObject(new String(request.data,
                    Charsets.UTF_8));
            JSONArray captions = downloadRequestJSON.getJSONArray("captions");
            for (int i = 0; i < captions.length(); i++) {
                captionPaths.add(captions.getJSONObject(i).getString("caption_path"));
            }
        } catch (JSONException e) {
            VdoUtils.logError(DownloadUtil.class.getSimpleName(), Log.getStackTraceString(e));
        }
        return captionPaths;
    }

}
