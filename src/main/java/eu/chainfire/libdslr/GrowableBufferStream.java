/*
 * Output stream that appends into an AsyncOperation's byte buffer at the current offset. It
 * doubles the buffer when the operation owns it and fails when it does not. Offset updates and the
 * notify go through the operation's counter lock.
 */
package eu.chainfire.libdslr;

import java.io.IOException;

final class GrowableBufferStream extends BufferStreamBase {
    final AsyncOperation buffer;
    
    GrowableBufferStream(AsyncOperation o, AsyncOperation buffer) {
        super(o);
        this.buffer = buffer;
    }

    @Override
    public final void onBytesCounted(long progress) {
        buffer.onProgress(progress);
    }
    
    @Override
    public final void write(int oneByte) throws IOException {
        byte[] b = new byte[1];
        b[0] = (byte)oneByte;
        write(b);
    }
    
    @Override
    public final void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }
    
    @Override
    public final void write(byte[] buffer, int offset, int count) throws IOException {
        // Inside this method, buffer is the caller's source array and this.buffer is the
        // operation.
        int offs = 0;
        synchronized (this.buffer.counter) {
            offs = this.buffer.offset;
        }
        
        if (offs + count > this.buffer.length) {
            if (!this.buffer.ownsBuffer) throw new IOException("Write exceeds buffer size");
            try {
                int newSize = this.buffer.length;
                while (offs + count > newSize) newSize *= 2;
                byte[] newBuffer = new byte[newSize];
                System.arraycopy(this.buffer.buffer, 0, newBuffer, 0, offs);
                this.buffer.buffer = newBuffer;
                this.buffer.length = newSize;
            } catch (OutOfMemoryError e) {
                throw new IOException("Could not allocate larger buffer");
            }
        }
        
        System.arraycopy(buffer, offset, this.buffer.buffer, this.buffer.offset, count);
        
        synchronized (this.buffer.counter) {
            this.buffer.offset = offs + count;
            // Wakes one thread waiting on the counter so it can read the new data.
            this.buffer.counter.notify();
        }
    }
}
