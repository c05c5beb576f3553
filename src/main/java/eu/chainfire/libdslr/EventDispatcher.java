/*
 * Receives transfer events as a CameraEventSink and fans each one out to every registration in the
 * owning controller's listeners list whose type is LISTENER_TYPE_COMPOSITE. For each match it
 * posts a task to that registration's own handler, so the listener runs on the handler's thread
 * rather than the caller's. Start, progress and done events map to StringEventTask, IntEventTask
 * and DismissProgressTask.
 */
package eu.chainfire.libdslr;

final class EventDispatcher implements CameraEventSink {

    /** Listener type of registrations that receive PtpEventListener callbacks */
    private static final int LISTENER_TYPE_COMPOSITE = 12;

    private final DslrController owner;

    EventDispatcher(DslrController controller) {
        owner = controller;
    }

    public final void onTransferDone(final int deviceId) {
        for (PendingMessage msg : owner.listeners) {
            // Registrations of other types are skipped; the cast below relies on composite
            // registrations carrying a PtpEventListener payload.
            if (msg.type == LISTENER_TYPE_COMPOSITE) {
                PtpEventListener listener = (PtpEventListener) msg.payload;
                msg.handler.post(new DismissProgressTask(this, listener, deviceId));
            }
        }
    }

    public final void onTransferProgress(final int deviceId, final int total, final int done) {
        for (PendingMessage msg : owner.listeners) {
            if (msg.type == LISTENER_TYPE_COMPOSITE) {
                PtpEventListener listener = (PtpEventListener) msg.payload;
                msg.handler.post(new IntEventTask(this, listener, deviceId, total, done));
            }
        }
    }

    public final void onTransferStart(final int deviceId, final int total, final String text) {
        for (PendingMessage message : owner.listeners) {
            if (message.type == LISTENER_TYPE_COMPOSITE) {
                PtpEventListener l = (PtpEventListener) message.payload;
                message.handler.post(new StringEventTask(this, l, deviceId, total, text));
            }
        }
    }
}
