package eu.chainfire.libdslr;

final class BoolResultTask implements Runnable {
    private final boolean flag;
    private final CameraCallbackSix callback;
    final DslrController controller;

    BoolResultTask(DslrController ctrl, CameraCallbackSix cb, boolean value) {
        controller = ctrl;
        callback = cb;
        flag = value;
    }

    public final void run() {
        callback.onResetRequested(flag);
    }
}
