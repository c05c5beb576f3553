package eu.chainfire.libdslr;

import java.io.OutputStream;

/**
 * Queues PTP/IP packets in a 4 MB ring sent by a BufferDrainTask thread, so callers block only
 * while the ring is full.
 */
public final class PtpIpOutputStream extends OutputStream {
    final PtpIpServer owner;
    final byte[] buffer = new byte[1024 * 1024 * 4];
    
    private volatile Thread writer = null;
    
    /**
     * readPos, used and the wait/notify handshake are guarded by lock. Writers append at readPos +
     * used, and the drain thread consumes from readPos.
     */
    volatile boolean closed = false;
    volatile Integer lock = new Integer(0);
    volatile int readPos = 0;
    volatile int used = 0;
    volatile long speedLimit = 0;
    volatile long lastSpeedTime = 0;
    volatile long bytesSinceCheck = 0;
    
    final OutputStream target;
    final private PtpOutputStream packetBuffer;
    
    /**
     * sl is the limit in bytes per second, and 0 or less disables throttling. The drain thread
     * starts at once.
     */
    public PtpIpOutputStream(PtpIpServer o, OutputStream os, long sl) {
        owner = o;
        speedLimit = sl;
        target = os;
        packetBuffer = new PtpOutputStream(32768);
        
        writer = new Thread(new BufferDrainTask(this));
        writer.start();
    }
    
    /**
     * Writes a data in header
     * 
     * @param code The transfer operation
     * @param transaction The transaction id
     * @param size Data size
     * @return Operation success
     */
    public final boolean writeDataHeader(int code, long transaction, int size) {
        boolean result = false;
        
        if (!closed) {
            if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("[PTPIPSERV] Data header [%04x][%d]", code, size));
            
            packetBuffer.reset();
            // Writes a 20-byte type 9 packet, then the 12-byte header of a type 12 packet whose
            // length already counts the payload. The caller must follow with writeDataPacket.
            // Example: size 100 gives a length of 112.
            packetBuffer.writeUInt32(20); // packet size
            packetBuffer.writeUInt32(9); // packet type
            packetBuffer.writeUInt32(transaction); // transaction id
            packetBuffer.writeUInt32(size); // data size
            packetBuffer.writeUInt32(0);
            packetBuffer.writeUInt32(size + 12); // final data packet will be (size + 12) bytes
            packetBuffer.writeUInt32(12);
            packetBuffer.writeUInt32(transaction);
            try {
                packetBuffer.writeTo(this);
                result = true;
            } catch (Exception e) {
            }
        }

        return result;
    }
    
    /**
     * Writes a data out header
     * 
     * @param code The transfer operation
     * @param transaction The transaction id
     * @param data The data to write, may be null
     * @return Operation success
     */
    public final boolean writeDataResponse(int code, long transaction, byte[] data) {
        boolean result = false;
        
        if (!closed) {
            if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("[PTPIPSERV] Data response [%04x][%d]", code, data == null ? 0 : data.length));

            packetBuffer.reset();
            // 14 = 4 length + 4 type + 2 code + 4 transaction, with data directly after. Example:
            // 8 data bytes give a 22-byte packet.
            packetBuffer.writeUInt32(14 + (data == null ? 0 : data.length)); // packet size
            packetBuffer.writeUInt32(7); // packet type
            packetBuffer.writeUInt16(code); // confirmation operation
            packetBuffer.writeUInt32(transaction); // transaction id
            try {
                if (data != null) packetBuffer.write(data);
                packetBuffer.writeTo(this);
                result = true;
            } catch (Exception e) {
            }
        }

        return result;
    }
    
    /**
     * Writes raw data directly
     * 
     * Typically used to extend the data stage packet
     *
     * @param data Data to write
     * @param offset Offset
     * @param size Data size
     * @return Operation success
     */
    public final boolean writeDataPacket(byte[] data, int offset, int size) {
        boolean result = false;
        
        if (!closed) {
            if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("[PTPIPSERV] Data packet [%d]", size));
        
            try {
                write(data, offset, size);
                result = true;
            } catch (Exception e) {
            }
        }

        return result;
    }
    
    /**
     * Stops only the drain thread. The target stays open, and queued bytes may remain unsent.
     */
    @Override
    public final void close() {
        closed = true;
        if (writer != null) writer.interrupt();
        writer = null;
    }

    /**
     * Bytes leave only through the drain thread, so there is nothing to push here.
     */
    @Override
    public final void flush() {
    }
    
    @Override
    public final void write(int oneByte) {
        byte[] b = new byte[1];
        b[0] = (byte)oneByte;
        write(b);
    }

    @Override
    public final void write(byte[] buffer) {
        write(buffer, 0, buffer.length);
    }

    @Override
    public final void write(byte[] buffer, int offset, int count) {
        if (closed) return;
        // Example: 10 MB is queued as 4 MB, 4 MB, then 2 MB, each waiting for that much free
        // space.
        if (count > this.buffer.length) {
            // more than the buffer holds: write it in parts that fit
            write(buffer, offset, this.buffer.length);
            write(buffer, offset + this.buffer.length, count - this.buffer.length);
            return;
        }
        
        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[WRITE-M] Waiting for buffer space");
        int pos;
        int used;
        while (true) {
            synchronized (lock) {
                pos = readPos;
                used = this.used;
            }
            
            // Waits until count bytes are free; the 1 ms timeout rechecks even without a notify.
            if (this.buffer.length - used >= count) {
                // space is OK
                break;
            } else if (closed) {
                // closed, or the drain failed: no space will come
                return;
            } else {
                // wait for a bit
                synchronized (lock) {
                    try { lock.wait(1); } catch (InterruptedException e2) { }
                }
            }
        }
        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("[WRITE-M] pos[%d] used[%d]", pos, used));
        
        // Appends after the used region, wrapping to index 0 when the copy passes the array end.
        int index = (pos + used) % this.buffer.length;
        int writeCount = Math.min(count, this.buffer.length - index);
        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("[WRITE-M] index[%d] writeSize[%d]", index, writeCount));
        System.arraycopy(buffer, offset, this.buffer, index, writeCount);
        
        if (writeCount < count) {
            if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("[WRITE-M] index[%d] writeSize[%d]", 0, count-writeCount));
            System.arraycopy(buffer, offset + writeCount, this.buffer, 0, count-writeCount);
        }
        
        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[WRITE-M] notify");
        // used grows only after both copies finish, so the drain thread never sends half-copied
        // bytes.
        synchronized (lock) {
            this.used += count;
            lock.notifyAll();
        }        
    }
}
