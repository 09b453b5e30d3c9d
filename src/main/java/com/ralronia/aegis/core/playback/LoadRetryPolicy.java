package com.ralronia.aegis.core.playback;

import androidx.media3.common.C;
import androidx.media3.common.ParserException;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.Loader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load error policy with short linear backoff and no retry on errors that would repeat the same
 * way.
 */
public class LoadRetryPolicy implements LoadErrorHandlingPolicy {
    // Minutes a failed location stays excluded from selection.
    private final static int RETRY_RESET_IN_MINUTES = 5;

    // Minutes a failed track stays excluded from selection.
    private final static int RETRY_RESET_IN_MINUTES_CDN = 1;

    @Override public FallbackSelection getFallbackSelectionFor(FallbackOptions fallbackOptions, LoadErrorInfo loadErrorInfo) {
        //  fall back to another location first, then to another track
        if (fallbackOptions.isFallbackAvailable(FALLBACK_TYPE_LOCATION)) {
            // 5 * 60 * 1000 = 300000 ms during which a failed location stays excluded.
            return new FallbackSelection(FALLBACK_TYPE_LOCATION, RETRY_RESET_IN_MINUTES * 60 * 1000);
        }
        if (fallbackOptions.isFallbackAvailable(FALLBACK_TYPE_TRACK)) {
            // 1 * 60 * 1000 = 60000 ms during which a failed track stays excluded.
            return new FallbackSelection(FALLBACK_TYPE_TRACK, RETRY_RESET_IN_MINUTES_CDN * 60 * 1000);
        }
        // Null means no fallback is applied.
        return null;
    }

    @Override public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
        //  retry the requests for all types of exceptions:
        //  we check the exception object and do not retry request on : parsererrors, invalid urls etc.
        IOException error = loadErrorInfo.exception;
        boolean doNotRetry = (error instanceof ParserException) || (error instanceof FileNotFoundException) ||
                (error instanceof HttpDataSource.CleartextNotPermittedException)
                || (error instanceof Loader.UnexpectedLoaderException)
                || (DataSourceException.isCausedByPositionOutOfRange(error));
        if (doNotRetry) return C.TIME_UNSET; else
            // Interval between each retry of MediaChunk,ManifestLoadable
            return Math.min((loadErrorInfo.errorCount - 1) * 1000, 5000);
    }
    @Override public int getMinimumLoadableRetryCount(int dataType) {
        // Number of retry count each type of load.
        if (dataType == C.DATA_TYPE_MEDIA_PROGRESSIVE_LIVE) {
            // Progressive live loads get 6 retries; every other data type gets 3.
            return 6;
        }
        return 3;
    }
}
