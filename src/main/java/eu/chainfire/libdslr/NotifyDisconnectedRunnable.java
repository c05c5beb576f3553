package eu.chainfire.libdslr;

final class NotifyDisconnectedRunnable implements Runnable {
    private final DslrListener listener;
    private final int eventCode;
    final DslrBinder owner;

    NotifyDisconnectedRunnable(DslrBinder owner, DslrListener listener, int eventCode) {
        this.owner = owner;
        this.listener = listener;
        this.eventCode = eventCode;
    }

    public final void run() {
        this.listener.onDisconnected();
    }
}
