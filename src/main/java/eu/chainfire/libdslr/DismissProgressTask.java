/*
 * Runnable that EventDispatcher.onTransferDone posts to each composite registration's handler; it
 * tells that PtpEventListener to dismiss its progress display.
 */
package eu.chainfire.libdslr;

final class DismissProgressTask implements Runnable {
    private final PtpEventListener listener;
    final EventDispatcher dispatcher;
    private final int deviceId;

    DismissProgressTask(EventDispatcher dispatcher, PtpEventListener listener, int deviceId) {
        this.dispatcher = dispatcher;
        this.listener = listener;
        this.deviceId = deviceId;
    }

    public final void run() {
        // An exception from the listener is swallowed here, so it does not escape into the
        // handler's thread.
        try {
            listener.dismissProgress();
        } catch (Exception ignored) {
        }
    }
}
