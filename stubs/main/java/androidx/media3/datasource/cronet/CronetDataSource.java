/*
 * Stand-in for media3's androidx.media3.datasource.cronet.CronetDataSource (the
 * media3-datasource-cronet artifact is not served). Only the members the SDK calls: Factory(engine,
 * executor), Factory.createDataSource() and OpenException. It runs a request on the given
 * CronetEngine and reads the body through UrlRequest, blocking the calling thread.
 */
package androidx.media3.datasource.cronet;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;

import org.chromium.net.CronetEngine;
import org.chromium.net.CronetException;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Opens an HTTP request on the given CronetEngine, and Cronet's callbacks, run on the given
 * executor, push each result into a queue that open and read block on, one read of up to 32 KiB at
 * a time.
 */
public class CronetDataSource extends BaseDataSource implements HttpDataSource {

    /**
     * Unlike media3's factory, this one does not implement HttpDataSource.Factory and has no
     * setters for timeouts or default request properties.
     */
    public static final class Factory {
        private final CronetEngine cronetEngine;
        private final Executor executor;

        public Factory(CronetEngine cronetEngine, Executor executor) {
            this.cronetEngine = cronetEngine;
            this.executor = executor;
        }

        public HttpDataSource createDataSource() {
            return new CronetDataSource(cronetEngine, executor);
        }
    }

    /** Thrown when a request cannot be opened; the cause is the underlying failure. */
    public static final class OpenException extends HttpDataSourceException {
        public OpenException(IOException cause, DataSpec dataSpec, int errorCode) {
            super(cause, dataSpec, errorCode, TYPE_OPEN);
        }
    }

    private static final Object END = new Object();

    private final CronetEngine cronetEngine;
    private final Executor executor;
    private final Map<String, String> requestProperties = new HashMap<>();
    // Callback results: UrlResponseInfo on response start, ByteBuffer per read, END, or an
    // IOException on failure.
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();

    private DataSpec dataSpec;
    private UrlRequest request;
    private UrlResponseInfo responseInfo;
    private ByteBuffer buffer;
    private boolean finished;
    private long bytesRemaining;

    private CronetDataSource(CronetEngine cronetEngine, Executor executor) {
        super(true);
        this.cronetEngine = cronetEngine;
        this.executor = executor;
    }

    @Override
    public void setRequestProperty(String name, String value) {
        requestProperties.put(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        requestProperties.remove(name);
    }

    @Override
    public void clearAllRequestProperties() {
        requestProperties.clear();
    }

    @Override
    public int getResponseCode() {
        return responseInfo == null ? -1 : responseInfo.getHttpStatusCode();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return responseInfo == null ? Collections.emptyMap() : responseInfo.getAllHeaders();
    }

    @Override
    public Uri getUri() {
        if (responseInfo != null) return Uri.parse(responseInfo.getUrl());
        return dataSpec == null ? null : dataSpec.uri;
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        this.dataSpec = dataSpec;
        events.clear();
        finished = false;
        transferInitializing(dataSpec);
        UrlRequest.Builder builder = cronetEngine.newUrlRequestBuilder(
                dataSpec.uri.toString(), new Callback(), executor);
        // Only the method is taken from the DataSpec, and its httpBody is never uploaded, whereas
        // media3 sends the body with the request.
        builder.setHttpMethod(dataSpec.getHttpMethodString());
        for (Map.Entry<String, String> e : requestProperties.entrySet()) {
            builder.addHeader(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, String> e : dataSpec.httpRequestHeaders.entrySet()) {
            builder.addHeader(e.getKey(), e.getValue());
        }
        if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
            String range = "bytes=" + dataSpec.position + "-"
                    + (dataSpec.length == C.LENGTH_UNSET ? "" : dataSpec.position + dataSpec.length - 1);
            builder.addHeader("Range", range);
        }
        request = builder.build();
        request.start();
        Object event;
        try {
            event = take();
        } catch (IOException e) {
            throw new OpenException(e, dataSpec, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        }
        responseInfo = (UrlResponseInfo) event;
        int code = responseInfo.getHttpStatusCode();
        if (code < 200 || code > 299) {
            request.cancel();
            throw new InvalidResponseCodeException(code, responseInfo.getHttpStatusText(), null,
                    responseInfo.getAllHeaders(), dataSpec, new byte[0]);
        }
        // When a server answers a ranged request with 200 and the whole body, reading starts at
        // byte 0 here, whereas media3 skips the first dataSpec.position bytes.
        long length = C.LENGTH_UNSET;
        List<String> contentLength = responseInfo.getAllHeaders().get("Content-Length");
        if (dataSpec.length != C.LENGTH_UNSET) {
            length = dataSpec.length;
        } else if (contentLength != null && !contentLength.isEmpty()) {
            length = Long.parseLong(contentLength.get(0).trim());
        }
        bytesRemaining = length;
        transferStarted(dataSpec);
        return length;
    }

    @Override
    public int read(byte[] target, int offset, int length) throws HttpDataSourceException {
        if (length == 0) return 0;
        if (bytesRemaining == 0) return C.RESULT_END_OF_INPUT;
        if (buffer == null || !buffer.hasRemaining()) {
            if (finished) return C.RESULT_END_OF_INPUT;
            ByteBuffer next = ByteBuffer.allocateDirect(32 * 1024);
            request.read(next);
            Object event;
            try {
                event = take();
            } catch (IOException e) {
                throw new HttpDataSourceException(e, dataSpec,
                        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, HttpDataSourceException.TYPE_READ);
            }
            if (event == END) {
                finished = true;
                return C.RESULT_END_OF_INPUT;
            }
            buffer = (ByteBuffer) event;
            buffer.flip();
        }
        int count = Math.min(buffer.remaining(), length);
        buffer.get(target, offset, count);
        if (bytesRemaining != C.LENGTH_UNSET) bytesRemaining -= count;
        bytesTransferred(count);
        return count;
    }

    @Override
    public void close() {
        if (request != null) {
            request.cancel();
            request = null;
        }
        buffer = null;
        responseInfo = null;
        if (dataSpec != null) {
            transferEnded();
            dataSpec = null;
        }
    }

    /**
     * Waits with no timeout, whereas media3's source gives up after its connect and read timeouts,
     * eight seconds each by default.
     */
    private Object take() throws IOException {
        Object event;
        try {
            event = events.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
        if (event instanceof IOException) throw (IOException) event;
        return event;
    }

    private final class Callback extends UrlRequest.Callback {
        @Override public void onRedirectReceived(UrlRequest r, UrlResponseInfo info, String url) { r.followRedirect(); }
        @Override public void onResponseStarted(UrlRequest r, UrlResponseInfo info) { events.add(info); }
        @Override public void onReadCompleted(UrlRequest r, UrlResponseInfo info, ByteBuffer read) { events.add(read); }
        @Override public void onSucceeded(UrlRequest r, UrlResponseInfo info) { events.add(END); }
        @Override public void onFailed(UrlRequest r, UrlResponseInfo info, CronetException error) { events.add(error); }
    }
}
