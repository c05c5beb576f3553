package eu.chainfire.libdslr;

final class BoolArgTask implements Runnable {
    private final boolean state;
    private final HalfPressCallback callback;
    final DslrController controller;

    BoolArgTask(DslrController ctrl, HalfPressCallback cb, boolean value) {
        controller = ctrl;
        callback = cb;
        state = value;
    }

    public final void run() {
        // The callback interface declares no methods.
    }
}
