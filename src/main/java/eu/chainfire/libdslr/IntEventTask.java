package eu.chainfire.libdslr;

final class IntEventTask implements Runnable {
    private final PtpEventListener listener;
    final EventDispatcher dispatcher;
    private final int slot, code, value;

    IntEventTask(EventDispatcher dispatcher, PtpEventListener listener, int slot, int code, int value) {
        this.dispatcher = dispatcher;
        this.listener = listener;
        this.slot = slot;
        this.code = code;
        this.value = value;
    }

    public final void run() {
        try {
            listener.updateProgress(value);
        } catch (Exception ignored) {
        }
    }
}
