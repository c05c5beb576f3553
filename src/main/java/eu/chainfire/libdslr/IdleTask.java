package eu.chainfire.libdslr;

final class IdleTask implements Runnable {
    private final CameraCallbackFour callback;
    final DslrController controller;

    IdleTask(DslrController controller, CameraCallbackFour cb) {
        this.controller = controller;
        callback = cb;
    }

    public final void run() {
        callback.showCommunicationError();
    }
}
