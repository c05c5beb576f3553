package eu.chainfire.libdslr;

final class IdleTask implements Runnable {
    private final CommunicationErrorCallback callback;
    final DslrController controller;

    IdleTask(DslrController controller, CommunicationErrorCallback cb) {
        this.controller = controller;
        callback = cb;
    }

    public final void run() {
        callback.showCommunicationError();
    }
}
