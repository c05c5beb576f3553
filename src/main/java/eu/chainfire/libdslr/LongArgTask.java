package eu.chainfire.libdslr;

final class LongArgTask implements Runnable {
    private final long value;
    private final CameraCallbackTen callback;
    final DslrController controller;

    LongArgTask(DslrController controller, CameraCallbackTen cb, long raw) {
        this.controller = controller;
        callback = cb;
        value = raw;
    }

    public final void run() {
        // Nothing is delivered for this value.
    }
}
