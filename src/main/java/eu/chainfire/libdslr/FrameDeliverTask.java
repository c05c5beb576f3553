/*
 * Runs on the controller's handler to give one frame to the frame callback, then sets the
 * controller's ready flag under syncLock so that FrameReceiver can accept the next frame.
 */
package eu.chainfire.libdslr;

final class FrameDeliverTask implements Runnable {
    private final FrameCallback callback;
    final FrameReceiver receiver;
    private final Frame frame;

    FrameDeliverTask(FrameReceiver receiver, FrameCallback cb, Frame data) {
        this.receiver = receiver;
        callback = cb;
        frame = data;
    }

    public final void run() {
        callback.onFrame(frame);
        synchronized (receiver.controller.syncLock) {
            receiver.controller.ready = true;
        }
    }
}
