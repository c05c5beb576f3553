/*
 * Drains a PtpIpOutputStream's ring buffer into its target stream on a separate thread, with
 * optional throttling to speedLimit bytes per second. Producers add data under stream.lock and
 * raise used. This loop takes a snapshot of readPos and used, then writes up to 64 KiB, in two
 * parts when the data wraps. Under the same lock it then lowers used, advances readPos and wakes
 * waiting writers. The loop runs until closed is set, either by close() or by a failed write.
 */
package eu.chainfire.libdslr;

import java.io.IOException;

final class BufferDrainTask implements Runnable {
    final PtpIpOutputStream stream;
    
    BufferDrainTask(PtpIpOutputStream stream) {
        this.stream = stream;
    }
    
    @Override
    public final void run() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        while (!stream.closed) {
            if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[WRITE-S] Waiting for buffer written");
            
            int pos = 0;
            int used = 0;
            // Polls every 16 ms, or sooner on a notify, until data arrives. An interrupt from
            // close() breaks out with used still 0, so the outer loop rechecks closed.
            while (used == 0) {
                synchronized (stream.lock) {
                    pos = stream.readPos;
                    used = stream.used;
                }

                if (used == 0) {
                    synchronized (stream.lock) {
                        try { stream.lock.wait(16); } catch (InterruptedException ignore) { break; }
                    }
                }
            }
            if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("[WRITE-S] pos[%d] used[%d]", pos, used));

            // throttle to speedLimit bytes per second
            if (stream.speedLimit > 0) {
                int sleep = 0;
                long since = System.currentTimeMillis() - stream.lastSpeedTime;

                if (stream.lastSpeedTime > 0 && since >= 16 && stream.bytesSinceCheck > 32768) {
                    // Example: 65536 bytes at a limit of 1000000 B/s give ms = 65. With since at
                    // 20, 65 > 24, so the thread sleeps 45 ms and logs a sleep of 44.
                    int ms = (int)(stream.bytesSinceCheck * 1000.0f / stream.speedLimit);
                    sleep = ms > since + 4 ? (int)(ms - since - 1) : 0;
                    if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("[SPEEDLIMIT] %d bytes, %d ms taken, %d ms scheduled, %d ms sleep", stream.bytesSinceCheck, since, ms, sleep));

                    if (ms > since + 4) {
                        try {
                            Thread.sleep(ms - since);
                        } catch (Exception e) {
                        }
                    }
                }

                // Restarts the measuring window after a throttle sleep, on the first pass, after
                // more than a second without a reset, or once a second's worth of bytes has gone.
                if (sleep > 0 || stream.lastSpeedTime == 0 || since > 1000 || stream.bytesSinceCheck >= stream.speedLimit) {
                    stream.bytesSinceCheck = 0;
                    stream.lastSpeedTime = System.currentTimeMillis();
                }
            }
            
            if (used > 0) {
                int index = pos % stream.buffer.length;
                int writeCount = Math.min(used, 65536);
                // Example with the 4 MiB buffer: pos 4194000 and used 1000 give index 4194000 and
                // writeSize 304, and the other 696 bytes are then written from index 0.
                int writeSize = Math.min(writeCount, stream.buffer.length - index);
                try {
                    if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("[WRITE-S] index[%d] writeSize[%d]", index, writeSize));
                    stream.target.write(stream.buffer, index, writeSize);

                    if (writeSize < writeCount) {
                        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("[WRITE-S] index[%d] writeSize[%d]", 0, writeCount - writeSize));
                        stream.target.write(stream.buffer, 0, writeCount - writeSize);
                    }
                } catch (IOException e) {
                    // A failed write marks the stream closed. The bookkeeping below still releases
                    // the space, and a producer that finds no room returns once it sees closed.
                    stream.closed = true;
                }

                stream.bytesSinceCheck += writeCount;
                
                if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[WRITE-S] notify");
                synchronized (stream.lock) {
                    stream.used -= writeCount;
                    stream.readPos += writeCount;
                    stream.readPos %= stream.buffer.length;
                    stream.lock.notifyAll();
                }

                if (stream.used == 0) {
                    if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[SYNC] buffer empty");
                }

            }
        }
    }
}
