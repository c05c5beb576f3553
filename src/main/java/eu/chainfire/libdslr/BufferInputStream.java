/*
 * Streams bytes from an AsyncOperation's shared buffer while the operation may still be filling
 * it. The operation's offset marks how far data has arrived, count marks how far this stream has
 * consumed, and length is the total expected. Reads and skips poll on the operation's counter
 * monitor in 1 ms waits until enough bytes have arrived or the operation finishes, and throw
 * IOException if it finished unsuccessfully. Mark and reset move count back to a saved position.
 */
package eu.chainfire.libdslr;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that reads from an AsyncOperation's buffer
 */
final class BufferInputStream extends java.io.InputStream {
    final AsyncOperation buffer;

    /**
     * A value of -1 means no mark has been set, so reset does nothing until mark is called.
     */
    public int resetCount = -1;

    /**
     * Constructor
     * 
     * @param buffer
     *            The operation
     */
    BufferInputStream(final AsyncOperation buffer) {
        this.buffer = buffer;
    }

    @Override
    public final int available() {
        int ret = 0;
        synchronized (buffer.counter) {
            // Bytes that have arrived but are not yet consumed, clamped so the result is never
            // negative.
            ret = Math.max(0, buffer.offset - buffer.count);
        }
        return ret;
    }

    @Override
    public final void mark(int readlimit) {
        resetCount = buffer.count;
    }

    @Override
    public final boolean markSupported() {
        return true;
    }

    @Override
    public final int read() throws IOException {
        byte[] ret = new byte[1];
        int r = read(ret);
        if (r == 1) {
            // Masking makes a byte of 0xFF return 255 rather than -1, which callers would take as
            // end of stream.
            return ret[0] & 0xFF;
        } else {
            return r;
        }
    }

    @Override
    public final int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public final int read(byte[] buffer, int byteOffset, int byteCount)
            throws IOException {
        // The request is clamped to what remains of the expected total: with length 100, count 90
        // and a request of 20, only 10 are read. If nothing remains, -1 signals end of stream.
        if (this.buffer.count + byteCount > this.buffer.length) {
            byteCount = this.buffer.length - this.buffer.count;
            if (byteCount == 0) {
                byteCount = -1;
            }
        }
        if (byteCount > 0) {
            // Wait until the requested bytes have arrived. If the operation finishes first, the
            // request shrinks to whatever did arrive, and -1 is returned only when none is left.
            while (this.buffer.count + byteCount > this.buffer.offset) {
                if (this.buffer.finished) {
                    if (!this.buffer.isSuccess(this.buffer.result)) {
                        throw new IOException("Result error");
                    }
                    byteCount = this.buffer.offset - this.buffer.count;
                    if (byteCount <= 0) {
                        return -1;
                    }
                } else {
                    synchronized (this.buffer.counter) {
                        try {
                            // The 1 ms timeout makes the loop recheck offset and finished even
                            // without a notify. Interruptions are ignored.
                            this.buffer.counter.wait(1);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
            System.arraycopy(this.buffer.buffer, this.buffer.count, buffer,
                    byteOffset, byteCount);
            // count is advanced only after the copy, so it never covers bytes that have not been
            // handed out.
            this.buffer.count += byteCount;
        }
        return byteCount;
    }

    @Override
    public final synchronized void reset() {
        if (resetCount >= 0) {
            buffer.count = resetCount;
        }
    }

    @Override
    public final long skip(long byteCount) throws IOException {
        // Skipping is clamped to the expected total, then waits until the bytes have arrived
        // before moving count past them.
        if (buffer.count + byteCount > buffer.length) {
            byteCount = buffer.length - buffer.count;
        }
        while (buffer.count + byteCount > buffer.offset) {
            if (buffer.finished) {
                if (!buffer.isSuccess(buffer.result)) {
                    throw new IOException("Result error");
                }
            }

            synchronized (buffer.counter) {
                try {
                    buffer.counter.wait(1);
                } catch (InterruptedException e) {
                }
            }
        }
        buffer.count += byteCount;
        return byteCount;
    }
}
