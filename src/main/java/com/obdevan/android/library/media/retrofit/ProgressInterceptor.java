/*
 * Wraps each response whose request URL has a listener in the pool, so that every read of the body
 * reports the running byte total. The listener must be registered under exactly that URL string
 * before the call runs; other responses pass through unchanged.
 */
package com.obdevan.android.library.media.retrofit;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Tells the pool's listener for a download's address how much of the reply has been read.
 */
public class ProgressInterceptor implements Interceptor {

    private final ProgressListenerPool pool;

    public ProgressInterceptor(ProgressListenerPool pool) {
        this.pool = pool;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        final ProgressListenerPool.ProgressListener listener = pool.get(chain.request().url().toString());
        final ResponseBody body = response.body();
        if (listener == null || body == null) {
            return response;
        }
        ForwardingSource source = new ForwardingSource(body.source()) {
            private long bytesDone;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long read = super.read(sink, byteCount);
                // read returns -1 at end of stream, and clamping keeps the total from going down.
                bytesDone += Math.max(read, 0);
                listener.onProgress(bytesDone, body.contentLength());
                return read;
            }
        };
        // The rebuilt body keeps the original type and length but reads through the counting
        // source, so progress fires as the caller consumes it.
        return response.newBuilder()
                .body(ResponseBody.create(body.contentType(), body.contentLength(), Okio.buffer(source)))
                .build();
    }
}
