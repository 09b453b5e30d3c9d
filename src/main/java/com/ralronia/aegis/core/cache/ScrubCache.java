/*
 * Builds, once per process, a Media3 CacheDataSource factory backed by an on-disk cache in a
 * "vdo_scrub_preview" subdirectory of the given folder. Data already cached is read back through
 * file access. Misses go upstream through the default data source with HTTP support, and fetched
 * data is written into the cache through the sink. Only the first call builds anything; later
 * calls return the stored factory and ignore their arguments.
 */
package com.ralronia.aegis.core.cache;

import android.content.Context;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;

public abstract class ScrubCache {
    private static CacheDataSource.Factory cacheFactory;

    public static CacheDataSource.Factory createCacheFactory(Context context, File cacheDir) {
        // The context and cacheDir from the first call set the cache location for the rest of the
        // process.
        if (cacheFactory == null) {

            File videoScrubCacheDir = new File(cacheDir, "vdo_scrub_preview");
            SimpleCache simpleCache = new SimpleCache(
                    videoScrubCacheDir,
                    new NoOpCacheEvictor(),
                    new StandaloneDatabaseProvider(context)
            );

            CacheDataSink.Factory cacheSinkFactory = new CacheDataSink.Factory()
                    .setCache(simpleCache);

            DataSource.Factory httpDataFactory = new DefaultHttpDataSource.Factory();
            DefaultDataSource.Factory upstreamFactory =
                    new DefaultDataSource.Factory(context,
                            httpDataFactory);
            FileDataSource.Factory localDataSource =
                    new FileDataSource.Factory();


            cacheFactory =
                    new CacheDataSource.Factory()
                            .setCache(simpleCache)
                            .setCacheWriteDataSinkFactory(cacheSinkFactory)
                            .setCacheReadDataSourceFactory(localDataSource)
                            .setUpstreamDataSourceFactory(upstreamFactory
                            )
                            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        }
        return cacheFactory;
    }
}
