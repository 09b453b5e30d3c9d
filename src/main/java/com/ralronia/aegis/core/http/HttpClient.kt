/*
 * Sends HTTP requests through OkHttp, either blocking and returning an ApiResponse, or queued and
 * reporting to a ResponseListener. Each call turns its string payload into a body, builds the
 * request in buildRequest, then picks a client. That client is either the shared one built at
 * construction or, when pinSsl is true, a fresh client that trusts only the bundled keystore's
 * certificates and needs a non-null context. Both kinds of client run HeaderInterceptor with the
 * token and the same RetryInterceptor instance. The blocking path returns client-creation and call
 * exceptions as an ApiResponse with code -1. The async path hands IO failures and non-2xx
 * responses to separate listener methods.
 */
package com.ralronia.aegis.core.http

import android.content.Context
import com.ralronia.aegis.R
import com.ralronia.aegis.core.interceptors.HeaderInterceptor
import com.ralronia.aegis.core.interceptors.RetryInterceptor
import com.ralronia.aegis.core.responses.ApiResponse
import java.io.IOException
import java.net.URL
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class HttpClient(
    private val context: Context? = null,
    fallbackHostNames: List<String> = emptyList(),
    errorListener: ErrorListener? = null,
    private val token: String? = null
) {
    constructor(context: Context) : this(context, emptyList(), null, null)
    constructor(
        context: Context,
        fallbackHostNames: List<String> = emptyList(),
        errorListener: ErrorListener? = null
    ) : this(context, fallbackHostNames, errorListener, null)

    /**
     * One instance is shared by the default client and by every pinned client, so any state it
     * keeps spans all requests of this HttpClient.
     */
    private val hostResolver = RetryInterceptor(fallbackHostNames, errorListener)

    /**
     * Built once per HttpClient with 30-second connect, read and write timeouts; pinned clients
     * leave these at OkHttp's defaults.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
        .addInterceptor(HeaderInterceptor(token))
        .addInterceptor(hostResolver)
        .build()

    /**
     * Builds a new OkHttpClient on every pinned call. It throws IllegalArgumentException when no
     * context was given, and keystore or TLS setup errors propagate to the caller.
     */
    private fun createPinnedClient(): OkHttpClient {
        if (context == null) {
            throw IllegalArgumentException("Context can not be null with ssl pinning")
        }
        val certificate = context.resources.openRawResource(R.raw.vdo_certificate)
        // use closes the raw resource stream even when loading the keystore throws.
        certificate.use {
            // loading the bundled keystore
            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
            keyStore.load(certificate, "KEYSTORE_PASSWORD".toCharArray())

            // initialising trust manager factory
            val trustManagerFactoryAlgorithm =
                TrustManagerFactory.getDefaultAlgorithm()
            val trustManagerFactory =
                TrustManagerFactory.getInstance(trustManagerFactoryAlgorithm)

            // loading keystore with trusted certificates in trust manager factory
            trustManagerFactory.init(keyStore)


            // initialising ssl context
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(
                null,
                trustManagerFactory.trustManagers, SecureRandom()
            )

            return OkHttpClient.Builder()
                .sslSocketFactory(
                    sslContext.socketFactory,
                    trustManagerFactory.trustManagers[0] as X509TrustManager
                )
                .retryOnConnectionFailure(true)
                .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
                .addInterceptor(HeaderInterceptor(token))
                .addInterceptor(hostResolver)
                .build()
        }
    }

    private fun buildRequest(
        url: URL,
        headers: Headers,
        method: HttpMethod,
        body: RequestBody
    ): Request.Builder {

        val requestBuilder = Request.Builder().url(url).headers(headers)
        when (method) {
            // GET never attaches the body, so a payload passed with GET is dropped.
            HttpMethod.GET -> requestBuilder.get()
            HttpMethod.POST -> requestBuilder.post(body)
            HttpMethod.PUT -> requestBuilder.put(body)
            HttpMethod.PATCH -> requestBuilder.patch(body)
            HttpMethod.DELETE -> {
                // Callers always pass a body, built from an empty string when the payload is null.
                // A DELETE without a payload therefore has length 0 and is sent bodiless, while a
                // payload "x" has length 1 and is sent with the body.
                if (body.contentLength() != 0L) {
                    requestBuilder.delete(body)
                } else {
                    requestBuilder.delete()
                }
            }
        }

        return requestBuilder
    }

    private fun enqueue(
        request: Request,
        listener: ResponseListener,
        pinSsl: Boolean
    ) {
        // Unlike execute, an error from createPinnedClient is thrown to the caller of sendAsync
        // and never reaches the listener.
        val okHttpClient = if (pinSsl) createPinnedClient() else client

        okHttpClient.newCall(request).enqueue(
            ResponseCallback(listener)
        )
    }

    companion object {
        /**
         * Runs on an OkHttp background thread. IO failures go to onIoError. Non-2xx responses go
         * to onFailure with the body text, or "Unknown error" if there is no body. Successes go to
         * onResponse with the body text, or "" if there is none.
         */
        class ResponseCallback(
            private val listener: ResponseListener
        ) : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listener.onIoError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response once the body has been read.
                response.use { r ->
                    if (!r.isSuccessful) {
                        val errorBody = r.body?.string() ?: "Unknown error"
                        listener.onFailure(r.code, errorBody)
                    } else {
                        val responseString = r.body?.string() ?: ""
                        listener.onResponse(r.code, responseString)
                    }
                }
            }
        }
    }

    /**
     * Blocking GET with no extra headers; network errors come back inside the ApiResponse instead
     * of being thrown.
     */
    fun get(url: URL): ApiResponse = send(url)

    fun getAsync(url: URL, vdoNetworkCallback: ResponseListener) {
        sendAsync(url, vdoNetworkCallback = vdoNetworkCallback)
    }

    fun post(url: URL, payload: String): ApiResponse {
        return send(url, HttpMethod.POST, payload = payload)
    }

    fun postAsync(url: URL, payload: String, vdoNetworkCallback: ResponseListener) {
        sendAsync(url, HttpMethod.POST, payload = payload, vdoNetworkCallback = vdoNetworkCallback)
    }

    fun sendAsync(
        url: URL,
        method: HttpMethod = HttpMethod.GET,
        headers: Headers = Headers.Builder().build(),
        payload: String? = null,
        pinSsl: Boolean = false,
        vdoNetworkCallback: ResponseListener
    ) {
        // A null payload becomes an empty string, so a body object always exists, even for GET.
        val body = payload.orEmpty()
        val request = buildRequest(url, headers, method, body.toRequestBody()).build()
        enqueue(request, vdoNetworkCallback, pinSsl)
    }

    /**
     * Never pins, so this path works without a context and cannot fail at client creation.
     */
    fun send(
        url: URL,
        method: HttpMethod = HttpMethod.GET,
        headers: Headers = Headers.Builder().build(),
        payload: String? = null
    ): ApiResponse = execute(url, method, headers, payload, false)


    fun execute(
        url: URL,
        method: HttpMethod,
        headers: Headers,
        payload: String?,
        pinSsl: Boolean
    ): ApiResponse {
        val requestBody = (payload ?: "").toRequestBody()
        val requestBuilder = buildRequest(url, headers, method, requestBody)


        val okHttpClient: OkHttpClient
        try {
            // A pinned client with no context or a broken keystore is reported as code -1 here
            // instead of being thrown.
            okHttpClient = if (pinSsl) createPinnedClient() else client

        } catch (e: Exception) {
            return ApiResponse(
                code = -1,
                isSuccessful = false,
                errorMessage = "Failed to create HTTP client: ${e.message}",
                exception = e
            )
        }

        try {
            // Blocks the calling thread until a response arrives or a timeout fires, so on Android
            // this must run off the main thread.
            val response = okHttpClient.newCall(requestBuilder.build()).execute()
            response.use {
                // The body is read into a string once, before use closes the response; on a
                // non-success code the same text also serves as errorMessage.
                val body = response.body?.string()
                return ApiResponse(
                    code = response.code,
                    body = body,
                    isSuccessful = response.isSuccessful,
                    errorMessage = if (!response.isSuccessful) body else null,
                    headers = response.headers
                )
            }
        } catch (exception: Exception) {
            // Any failure during the call, including timeouts, gives code -1 and the exception's
            // message, which may be null.
            return ApiResponse(
                code = -1,
                isSuccessful = false,
                errorMessage = exception.message,
                exception = exception
            )
        }
    }
}
