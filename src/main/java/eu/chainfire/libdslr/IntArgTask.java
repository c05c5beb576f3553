/*
 * Runnable that passes the int captured at construction to a CaptureCountdownCallback's
 * onCaptureCountdown when run; the controller reference is only stored.
 */
package eu.chainfire.libdslr;

final class IntArgTask implements Runnable {
    private final int value;
    private final CaptureCountdownCallback callback;
    final DslrController controller;

    IntArgTask(DslrController ctrl, CaptureCountdownCallback cb, int raw) {
        controller = ctrl;
        callback = cb;
        value = raw;
    }

    public final void run() {
        callback.onCaptureCountdown(value);
    }
}
