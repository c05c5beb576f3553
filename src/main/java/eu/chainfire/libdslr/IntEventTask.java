/*
 * Runnable that EventDispatcher.onTransferProgress posts for each composite listener; run hands
 * the done count captured from the event to the listener's updateProgress.
 */
package eu.chainfire.libdslr;

final class IntEventTask implements Runnable {
    private final PtpEventListener listener;
    final EventDispatcher dispatcher;
    private final int deviceId, total, value;

    IntEventTask(EventDispatcher dispatcher, PtpEventListener listener, int deviceId, int total, int value) {
        this.dispatcher = dispatcher;
        this.listener = listener;
        this.deviceId = deviceId;
        this.total = total;
        this.value = value;
    }

    public final void run() {
        // An exception from the listener is swallowed, so it does not propagate out of the
        // handler's message loop.
        try {
            listener.updateProgress(value);
        } catch (Exception ignored) {
        }
    }
}
