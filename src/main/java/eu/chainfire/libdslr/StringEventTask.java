/*
 * Runnable that EventDispatcher.onTransferStart posts for each composite listener; run shows the
 * listener's progress using the total and text captured when the event arrived.
 */
package eu.chainfire.libdslr;

final class StringEventTask implements Runnable {
    private final PtpEventListener listener;
    final EventDispatcher dispatcher;
    private final int deviceId, total;
    private final String text;

    StringEventTask(EventDispatcher dispatcher, PtpEventListener listener, int deviceId, int total, String text) {
        this.dispatcher = dispatcher;
        this.listener = listener;
        this.deviceId = deviceId;
        this.total = total;
        this.text = text;
    }

    public final void run() {
        // An exception from the listener is caught and ignored, so it does not take down the
        // handler's thread.
        try {
            listener.showProgress(total, text);
        } catch (Exception ignored) {
        }
    }
}
