/*
 * Caps what can be read from a wrapped stream by counting down a byte budget across read and skip,
 * and by clipping available.
 */
package app.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gives at most limit bytes of the wrapped stream.
 */
public final class LimitedInputStream extends FilterInputStream {
    /**
     * Bytes still allowed. At zero or below, every read returns -1 without touching the wrapped
     * stream.
     */
    public int remaining;

    public LimitedInputStream(InputStream in, int limit) {
        super(in);
        this.remaining = limit;
    }

    @Override
    public final int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int c = in.read();
        if (c >= 0) {
            remaining--;
        }
        return c;
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        // The request is clipped to the budget. For example, with remaining 3 and len 10, at most
        // 3 bytes are read and the next call returns -1.
        int n = in.read(b, off, Math.min(len, remaining));
        if (n > 0) {
            remaining -= n;
        }
        return n;
    }

    @Override
    public final long skip(long n) throws IOException {
        long skipped = in.skip(Math.min(n, remaining));
        remaining -= (int) skipped;
        return skipped;
    }

    @Override
    public final int available() throws IOException {
        return Math.min(in.available(), remaining);
    }

    @Override
    public final boolean markSupported() {
        // Mark is refused because a reset would not restore remaining.
        return false;
    }
}
