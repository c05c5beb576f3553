/*
 * Lets only one frame be in flight at a time: a frame is posted only after it claims the
 * controller's ready flag, which FrameDeliverTask sets again once the callback returns.
 */
package eu.chainfire.libdslr;

import android.os.SystemClock;

final class FrameReceiver implements FrameCallback {
    final DslrController controller;

    FrameReceiver(DslrController controller) {
        this.controller = controller;
    }

    public final void onFrame(Frame frame) {
        boolean accepted = false;
        if (frame.data != null) {
            boolean room = false;
            long start = SystemClock.uptimeMillis();
            // Polls about once per millisecond; if ready stays false for more than 33 ms, the loop
            // ends and the frame is dropped.
            while (!room) {
                synchronized (controller.syncLock) {
                    // The test and the clear happen under syncLock, so only one caller can claim
                    // the slot.
                    if ((room = controller.ready)) controller.ready = false;
                }
                try {
                    Thread.sleep(1);
                } catch (Exception e) {
                    PtpDeviceFinder.logException(e);
                }
                if (!room) {
                    if (SystemClock.uptimeMillis() - start > 33) {
                        break;
                    }
                }
            }
            if (room && controller.handler != null && controller.frameListener != null) {
                FrameCallback target = controller.frameListener;
                controller.handler.post(new FrameDeliverTask(this, target, frame));
                accepted = true;
            }
        }
        // A frame is released here when it has no data, could not claim the slot, or found no
        // handler or listener; a frame that was posted is not released here.
        if (!accepted) frame.release();
    }
}
