package eu.chainfire.libdslr;

final class StringEventTask implements Runnable {
    private final PtpEventListener listener;
    final EventDispatcher dispatcher;
    private final int slot, code;
    private final String msg;

    StringEventTask(EventDispatcher dispatcher, PtpEventListener listener, int slot, int code, String msg) {
        this.dispatcher = dispatcher;
        this.listener = listener;
        this.slot = slot;
        this.code = code;
        this.msg = msg;
    }

    public final void run() {
        try {
            listener.showProgress(code, msg);
        } catch (Exception ignored) {
        }
    }
}
