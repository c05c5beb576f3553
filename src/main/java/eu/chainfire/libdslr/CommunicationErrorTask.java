/*
 * Runnable that reports a communication error by calling showCommunicationError on the stored
 * callback, on whichever thread runs it; the controller reference is only stored.
 */
package eu.chainfire.libdslr;

final class CommunicationErrorTask implements Runnable {
    private final CommunicationErrorCallback callback;
    final DslrController controller;

    CommunicationErrorTask(DslrController controller, CommunicationErrorCallback cb) {
        this.controller = controller;
        callback = cb;
    }

    public final void run() {
        callback.showCommunicationError();
    }
}
