/*
 * Runs each request up to three times on one host and then fails over through the fallback host
 * list. intercept starts at index -1, which means the request's own host. proceedWithHost rewrites
 * the URL for the fallback at the given index and runs it through proceedWithRetries. On a 5xx
 * code or an UnknownHostException it recurses with the next index until the list runs out. Other
 * IOExceptions go to the listener and are rethrown.
 */
package com.ralronia.aegis.core.interceptors

import com.ralronia.aegis.core.http.ErrorListener
import java.io.IOException
import java.net.UnknownHostException
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Interceptor that performs retries on 5xx errors and switches to fallback hosts.
 * Introduces spaced retries.
 */
class RetryInterceptor(
    private val fallbackHostNames: List<String>,
    private val errorListener: ErrorListener?
) : Interceptor {
    private val retryCodes = listOf(500, 502, 503, 504)

    override fun intercept(chain: Interceptor.Chain): Response {
        return proceedWithHost(chain, currentIndex = -1)
    }

    private fun proceedWithHost(
        chain: Interceptor.Chain,
        currentIndex: Int
    ): Response {
        // chain.request() returns the original request in every recursion, so each fallback
        // replaces the original host and keeps the path and query.
        val originalRequest = chain.request()
        var requestToProcess = originalRequest

        val currentUrl = originalRequest.url

        // A fallback host is in use only within the call that switched to it (index 0 and up).
        if (currentIndex >= 0) {
            val newHostString = fallbackHostNames[currentIndex]

            val newHost: String
            val newPort: Int
            
            // A fallback host may carry its own port as "host:port"
            if (newHostString.contains(":")) {
                // For example, "mirror:8443" gives host mirror and port 8443, and a non-numeric
                // port part makes toInt throw.
                val parts = newHostString.split(":")
                newHost = parts[0]
                newPort = parts[1].toInt()
            } else {
                newHost = newHostString
                newPort = 0
            }

            val newUrl = currentUrl.newBuilder()
                .host(newHost)
                .build()
            
            // Port 0 means no port was given, so the URL keeps its existing port.
            val finalUrl = if (newPort != 0) {
                newUrl.newBuilder()
                    .port(newPort)
                    .build()
            } else {
                newUrl
            }
            
            requestToProcess = originalRequest.newBuilder()
                .url(finalUrl)
                .build()
        }

        val response = try {
            proceedWithRetries(chain, requestToProcess)
        } catch (e: IOException) {
            // Only an unknown host moves on to the next fallback, and only while one remains; the
            // listener hears of the failure in both branches.
            if (e is UnknownHostException && (currentIndex < fallbackHostNames.size - 1)) {
                errorListener?.onError(requestToProcess.url.toString(), e)
                switchToFallback(chain, currentIndex + 1)
            } else {
                errorListener?.onError(requestToProcess.url.toString(), e)
                throw e
            }
        }
        
        // A 5xx that outlasted the same-host retries is closed before failover so its connection
        // is released; on the last host it is returned unchanged.
        if (retryCodes.contains(response.code) && (currentIndex < fallbackHostNames.size - 1)) {
            closeResponse(response)
            return switchToFallback(chain, currentIndex + 1)
        }

        return response
    }

    private fun proceedWithRetries(chain: Interceptor.Chain, request: Request): Response {
        val maxRetries = 2
        var currentRetry = 0
        var response: Response? = null
        var lastException: IOException? = IOException("Failed after $maxRetries retries")

        while (currentRetry <= maxRetries) {
            closeResponse(response)
            try {
                response = chain.proceed(request)

                // With maxRetries at 2, a 5xx at currentRetry 0 and then 1 is followed by a
                // one-second wait each time. The third attempt breaks out because 2 < 2 is false,
                // and that response is returned.
                if (retryCodes.contains(response.code) && currentRetry++ < maxRetries) {
                    runBlocking {
                        delay(1000)
                    }
                } else {
                    // Not a retryable error code or max retries reached
                    break
                }
            } catch (e: IOException) {
                // An IOException also counts as a retry, so three failed attempts end the loop
                // with response null.
                lastException = e
                closeResponse(response)
                response = null
                currentRetry++
                runBlocking {
                    delay(1000)
                }
            }
        }

        return response ?: throw lastException!!
    }

    private fun switchToFallback(chain: Interceptor.Chain, nextIndex: Int): Response {
        return proceedWithHost(chain, nextIndex)
    }

    private fun closeResponse(response: Response?) {
        try {
            response?.close()
        } catch (e: Exception) {
            // Ignore close errors
        }
    }
}
