// Stand-in for coreprogress (io.github.lizhangqu.coreprogress), a download progress helper for OkHttp; not served here.
package io.github.lizhangqu.coreprogress;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * Wraps a response body so that reading its single buffered source counts bytes and reports start,
 * progress as a fraction with a bytes-per-second speed, and finish to the listener; a null
 * listener gives back the body unwrapped.
 */
public class ProgressHelper {
    private ProgressHelper() {
    }

    /** Returns a body that reports to {@code listener} as it is read. */
    public static ResponseBody withProgress(final ResponseBody body, final ProgressListener listener) {
        if (listener == null) {
            return body;
        }
        return new ResponseBody() {
            private BufferedSource bufferedSource;

            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                return body.contentLength();
            }

            @Override
            public synchronized BufferedSource source() {
                if (bufferedSource == null) {
                    bufferedSource = Okio.buffer(new CountingSource(body.source(), body.contentLength(), listener));
                }
                return bufferedSource;
            }
        };
    }

    private static class CountingSource extends ForwardingSource {
        private final long contentLength;
        private final ProgressListener listener;
        private long bytesRead;
        private long startNanos;
        private boolean started;
        private boolean finished;

        CountingSource(Source delegate, long contentLength, ProgressListener listener) {
            super(delegate);
            this.contentLength = contentLength;
            this.listener = listener;
        }

        @Override
        public long read(Buffer sink, long byteCount) throws IOException {
            if (!started) {
                started = true;
                startNanos = System.nanoTime();
                listener.onProgressStart(contentLength);
            }
            long n = super.read(sink, byteCount);
            if (n == -1) {
                if (!finished) {
                    finished = true;
                    listener.onProgressFinish();
                }
                return n;
            }
            if (n > 0) {
                bytesRead += n;
                float percent = contentLength > 0 ? (float) bytesRead / contentLength : -1f;
                long elapsedNanos = Math.max(System.nanoTime() - startNanos, 1L);
                float speed = (float) (bytesRead * 1e9 / elapsedNanos);
                listener.onProgressChanged(bytesRead, contentLength, percent, speed);
            }
            return n;
        }
    }
}
