package eu.chainfire.libdslr;

import java.io.IOException;

final class BufferDrainTask implements Runnable {
    final PtpIpOutputStream owner0;
    
    BufferDrainTask(PtpIpOutputStream o) {
        owner0 = o;
    }
    
    @Override
    public final void run() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        while (!owner0.closed) {
            if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[WRITE-S] Waiting for buffer written");
            
            int pos = 0;
            int used = 0;
            while (used == 0) {
                synchronized (owner0.lock) {
                    pos = owner0.readPos;
                    used = owner0.used;
                }

                if (used == 0) {
                    synchronized (owner0.lock) {
                        try { owner0.lock.wait(16); } catch (InterruptedException ignore) { break; }
                    }
                }
            }
            if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("[WRITE-S] pos[%d] used[%d]", pos, used));

            // throttle to speedLimit bytes per second
            if (owner0.speedLimit > 0) {
                int sleep = 0;
                long since = System.currentTimeMillis() - owner0.lastSpeedTime;

                if (owner0.lastSpeedTime > 0 && since >= 16 && owner0.bytesSinceCheck > 32768) {
                    int ms = (int)(owner0.bytesSinceCheck * 1000.0f / owner0.speedLimit);
                    sleep = ms > since + 4 ? (int)(ms - since - 1) : 0;
                    if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("[SPEEDLIMIT] %d bytes, %d ms taken, %d ms scheduled, %d ms sleep", owner0.bytesSinceCheck, since, ms, sleep));

                    if (ms > since + 4) {
                        try {
                            Thread.sleep(ms - since);
                        } catch (Exception e) {
                        }
                    }
                }

                if (sleep > 0 || owner0.lastSpeedTime == 0 || since > 1000 || owner0.bytesSinceCheck >= owner0.speedLimit) {
                    owner0.bytesSinceCheck = 0;
                    owner0.lastSpeedTime = System.currentTimeMillis();
                }
            }
            
            if (used > 0) {
                int index = pos % owner0.buffer.length;
                int writeCount = Math.min(used, 65536);
                int writeSize = Math.min(writeCount, owner0.buffer.length - index);
                try {
                    if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("[WRITE-S] index[%d] writeSize[%d]", index, writeSize));
                    owner0.target.write(owner0.buffer, index, writeSize);

                    if (writeSize < writeCount) {
                        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("[WRITE-S] index[%d] writeSize[%d]", 0, writeCount - writeSize));
                        owner0.target.write(owner0.buffer, 0, writeCount - writeSize);
                    }
                } catch (IOException e) {
                    owner0.closed = true;
                }

                owner0.bytesSinceCheck += writeCount;
                
                if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[WRITE-S] notify");
                synchronized (owner0.lock) {
                    owner0.used -= writeCount;
                    owner0.readPos += writeCount;
                    owner0.readPos %= owner0.buffer.length;
                    owner0.lock.notifyAll();
                }

                if (owner0.used == 0) {
                    if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[SYNC] buffer empty");
                }

            }
        }
    }
}
