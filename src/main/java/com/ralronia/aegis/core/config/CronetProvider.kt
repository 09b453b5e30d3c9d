/*
 * Builds one Cronet engine per instance from the application context and a shared user agent, with
 * Brotli, HTTP/2, QUIC and a small in-memory cache; callers read cronetEngine and must handle
 * null.
 */
package com.ralronia.aegis.core.config

import android.content.Context
import org.chromium.net.CronetEngine

/**
 * class that builds http engine
 * leaves the engine null in case of setup failure
 */
internal class CronetProvider(context: Context) {

    var cronetEngine: CronetEngine? = null
        private set

    init {
        val userAgent = UserAgent.buildUserAgent(false)
        cronetEngine = try {
            CronetEngine.Builder(context.applicationContext)
                    .enableBrotli(true)
                    .enableHttp2(true)
                    .enableQuic(true)
                    .setUserAgent(userAgent)
                    .enableHttpCache(CronetEngine.Builder.HTTP_CACHE_IN_MEMORY, 1024)
                    .build()
        } catch (e: Throwable) {
            // Errors of any Throwable type while building are swallowed here, which leaves the
            // engine null.
            null
        }
    }

    companion object

}
