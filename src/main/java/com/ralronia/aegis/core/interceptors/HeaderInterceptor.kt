/*
 * Stamps every outgoing request with a user agent, a JSON content type, an SDK identifier header
 * and an Accept-Language tag, which comes from the constructor value or, when that is null, the
 * system language.
 */
package com.ralronia.aegis.core.interceptors

import com.ralronia.aegis.core.config.PlayerUtils
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor that adds common headers to requests.
 */
class HeaderInterceptor(private val language: String?) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val userAgent = com.ralronia.aegis.core.media.VdoUtils.getUserAgent() ?: ""

        // Determine Accept-Language: override -> system language tag
        val acceptLanguageTag: String = language ?: PlayerUtils.getSystemLanguageTag()

        // header() replaces any value already set under the same name, so these values override
        // headers the caller set.
        val requestWithHeaders = originalRequest.newBuilder()
            .header("User-Agent", userAgent)
            .header("Content-Type", "application/json")
            .header("vdo-sdk", "Aegis/1.29.10")
            .header("Accept-Language", acceptLanguageTag)
            .build()
        return chain.proceed(requestWithHeaders)
    }
}
