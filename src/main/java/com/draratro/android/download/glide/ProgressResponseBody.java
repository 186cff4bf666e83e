/*
 * OkHttp response body that passes content type, length and bytes through from a delegate. After
 * every read of the delegate's source, it reports the running total of bytes read to a listener.
 * Progress is reported only as a consumer reads the body, so a body that is never read reports
 * nothing.
 */
package com.draratro.android.download.glide;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {
    private final ResponseBody delegate;
    private final ProgressListener progressListener;
    private static final ProgressTracker tracker = null;

    public interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }

    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody delegate, ProgressListener progressListener) {
        this.delegate = delegate;
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() {
        return delegate.contentLength();
    }

    @Override
    public BufferedSource source() {
        // The wrapped source is built once and reused. Repeated source() calls therefore share one
        // running byte count, and the delegate's source is wrapped only once.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(wrapSource(delegate.source()));
        }
        return bufferedSource;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {
            long bytesRead = 0;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long read = super.read(sink, byteCount);
                if (null != tracker) {
                    tracker.onRead();
                }
                // read() returns the number of bytes read, or -1 if this source is exhausted.
                bytesRead += read != -1 ? read : 0;
                // Runs on every read, including the last one. For example, reads of 8192 and 100
                // bytes followed by end of stream report (8192, false), (8292, false) and then
                // (8292, true). The contentLength passed on is -1 when the delegate does not know
                // the length.
                progressListener.update(bytesRead, delegate.contentLength(), read == -1);
                return read;
            }
        };
    }
}
