package eu.chainfire.libdslr;

final class EventDispatcher implements CameraEventSink {

    /** Listener type of registrations that receive PtpEventListener callbacks */
    private static final int LISTENER_TYPE_COMPOSITE = 12;

    private final DslrController owner;

    EventDispatcher(DslrController controller) {
        owner = controller;
    }

    public final void onStatus(final int status) {
        for (PendingMessage msg : owner.listeners) {
            if (msg.type == LISTENER_TYPE_COMPOSITE) {
                PtpEventListener listener = (PtpEventListener) msg.payload;
                msg.handler.post(new ShutdownEventTask(this, listener, status));
            }
        }
    }

    public final void onPropertyChanged(final int resourceType, final int property, final int value) {
        for (PendingMessage msg : owner.listeners) {
            if (msg.type == LISTENER_TYPE_COMPOSITE) {
                PtpEventListener listener = (PtpEventListener) msg.payload;
                msg.handler.post(new IntEventTask(this, listener, resourceType, property, value));
            }
        }
    }

    public final void onMessage(final int level, final int subLevel, final String msg) {
        for (PendingMessage message : owner.listeners) {
            if (message.type == LISTENER_TYPE_COMPOSITE) {
                PtpEventListener l = (PtpEventListener) message.payload;
                message.handler.post(new StringEventTask(this, l, level, subLevel, msg));
            }
        }
    }
}
