package eu.chainfire.libdslr;

final class ShutdownEventTask implements Runnable {
    private final PtpEventListener listener;
    final EventDispatcher dispatcher;
    private final int slot;

    ShutdownEventTask(EventDispatcher dispatcher, PtpEventListener listener, int slot) {
        this.dispatcher = dispatcher;
        this.listener = listener;
        this.slot = slot;
    }

    public final void run() {
        try {
            listener.dismissProgress();
        } catch (Exception ignored) {
        }
    }
}
