/*
 * Runnable that passes two booleans to a CaptureStateCallback's onCaptureStateChanged, in the
 * order they were given to the constructor, on whichever thread runs it.
 */
package eu.chainfire.libdslr;

final class DualBoolTask implements Runnable {
    private final boolean first, second;
    private final CaptureStateCallback callback;
    final DslrController controller;

    DualBoolTask(DslrController ctrl, CaptureStateCallback cb, boolean first, boolean second) {
        controller = ctrl;
        callback = cb;
        this.first = first;
        this.second = second;
    }

    public final void run() {
        callback.onCaptureStateChanged(first, second);
    }
}
