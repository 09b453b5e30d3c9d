/*
 * Routes media reads through one of three media3 delegates. http and https URIs go through Cronet
 * when an engine is available and through OkHttp otherwise, and every other scheme goes through
 * FileDataSource. open picks a delegate for each request and records it in currentSource; read,
 * getUri, getResponseHeaders and close all forward to that recorded delegate, so open must succeed
 * before any read. When Cronet fails to open with a transport-level error, the same DataSpec is
 * reopened through OkHttp. OkHttp shares cookies with the JVM default CookieHandler, while each
 * Cronet request gets a cookie header built for its URI.
 */
package com.ralronia.aegis.core.config;

import android.net.Uri;

import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.cronet.CronetDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import com.ralronia.aegis.core.http.CookieJarAdapter;
import com.ralronia.aegis.core.media.CookieUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import org.chromium.net.CronetEngine;

public class FallbackDataSource extends BaseDataSource {

    /**
     * Null when no CronetEngine was passed or building the Cronet source threw; open then uses
     * OkHttp for every http(s) request.
     */
    private HttpDataSource httpSource;
    private final OkHttpDataSource okHttpSource;
    private final FileDataSource fileSource;

    /**
     * Assigned only after a delegate's open returns, so a failed open leaves the previous delegate
     * in place.
     */
    private DataSource currentSource;

    private static final ExecutorService CRONET_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Each createDataSource call builds a new FallbackDataSource with the user agent set at that
     * moment; the agent reaches only the OkHttp delegate, not Cronet.
     */
    public static final class FallbackDataSourceFactory implements DataSource.Factory {

        private String userAgent;

        private final CronetEngine cronetEngine;

        public FallbackDataSourceFactory(CronetEngine cronetEngine) {
            this.cronetEngine = cronetEngine;
        }

        public FallbackDataSourceFactory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public FallbackDataSource build() {
            return new FallbackDataSource(this.userAgent, this.cronetEngine);
        }

        public DataSource createDataSource() {
            return this.build();
        }
    }

    private CookieManager createCookieManager(){
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        return cookieManager;
    }

    public FallbackDataSource(String userAgent, CronetEngine cronetEngine) {
        super(false);
        // Reuses the process-wide default handler so OkHttp sees the same cookie store; a default
        // handler that is not a CookieManager would make this cast throw.
        CookieManager cronetCookieHandler = (CookieManager) CookieHandler.getDefault();
        if (cronetCookieHandler == null) cronetCookieHandler = createCookieManager();
        OkHttpClient okClient = new OkHttpClient.Builder()
                .cookieJar(new CookieJarAdapter(cronetCookieHandler))
                .retryOnConnectionFailure(true)
                .protocols(List.of(Protocol.HTTP_2, Protocol.HTTP_1_1))
                .build();

        // Cronet delivers its callbacks on this single thread, shared by all instances.
        ExecutorService executor = CRONET_EXECUTOR;

        HttpDataSource tempHttpSource = null;

        // Catching Throwable rather than Exception means even an Error while creating the Cronet
        // source leaves httpSource null instead of failing construction.
        try {
            if(cronetEngine == null) tempHttpSource = null;
            else tempHttpSource = new CronetDataSource.Factory(cronetEngine, executor)
                    .createDataSource();

        } catch (Throwable e) {
            // Cronet unavailable: only OkHttp is used
        }

        this.httpSource = tempHttpSource;
        this.okHttpSource = new OkHttpDataSource.Factory(okClient)
                .setUserAgent(userAgent)
                .createDataSource();
        this.fileSource = new FileDataSource.Factory().createDataSource();
    }

    /**
     * Looks through one level of CronetDataSource.OpenException to its cause, then falls back for
     * protocol, TLS handshake, timeout, refused-connection and unknown-host failures, or for any
     * cause whose message mentions Cronet. For example, an OpenException wrapping a
     * SocketTimeoutException returns true, while an exception of another type without that word in
     * its message returns false and is rethrown by open.
     */
    private boolean shouldFallback(Exception e) {
        Throwable cause = e;
        if (cause instanceof CronetDataSource.OpenException) {
            cause = cause.getCause();
        }

        if (cause instanceof ProtocolException) return true;
        if (cause instanceof SSLHandshakeException) return true;
        if (cause != null && cause.getMessage() != null && (cause.getMessage().contains("Cronet") || cause.getMessage().contains("cronet")))
            return true;
        if (cause instanceof SocketTimeoutException) return true;
        if (cause instanceof ConnectException || cause instanceof UnknownHostException)
            return true;

        return false;
    }

    @Override
    public Map getResponseHeaders() {
        return currentSource == null ? new HashMap<>() : currentSource.getResponseHeaders();
    }

    String uriScheme;

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uriScheme = dataSpec.uri.getScheme();
        // The comparison is case-sensitive, and a null scheme also takes the file branch.
        if ("http".equals(uriScheme) || "https".equals(uriScheme)) {

            if (httpSource ==  null) {
                long result = okHttpSource.open(dataSpec);
                currentSource = okHttpSource;
                return result;
            }

            try {
                // The Cronet source is reused across opens, so the cookie property is set or
                // cleared every time to keep one URI's cookies off the next request.
                String vCookieHeader = CookieUtils.getCookieHeader(dataSpec.uri.toString());
                if (!vCookieHeader.isEmpty()) {
                    httpSource.setRequestProperty("cookie", vCookieHeader);
                } else {
                    httpSource.clearRequestProperty("cookie");
                }

                long result = httpSource.open(dataSpec);
                currentSource = httpSource;
                return result;
            } catch (Exception e) {
                if (shouldFallback(e)) {
                    // OkHttp opens the same DataSpec anew, so the read starts at the position the
                    // DataSpec asks for.
                    long result = okHttpSource.open(dataSpec);
                    currentSource = okHttpSource;
                    return result;
                }

                throw e;
            }
        } else {
            long result = fileSource.open(dataSpec);
            currentSource = fileSource;
            return result;
        }
    }

    @Override
    public Uri getUri() {
        return currentSource != null ? currentSource.getUri() : null;
    }

    @Override
    public void close() throws IOException {
        if (currentSource != null) {
            currentSource.close();
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // Throws NullPointerException if no open has succeeded yet, since currentSource is still
        // null.
        return currentSource.read(buffer, offset, length);
    }
}
