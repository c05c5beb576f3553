/*
 * Runnable that carries a boolean and an int for a CameraStateCallback, together with its
 * DslrController; every value is captured at construction, and run reads none of them.
 */
package eu.chainfire.libdslr;

final class BoolIntArgTask implements Runnable {
    private final boolean toggle;
    private final CameraStateCallback callback;
    private final int value;
    final DslrController controller;

    BoolIntArgTask(DslrController ctrl, CameraStateCallback cb, boolean flag, int number) {
        controller = ctrl;
        callback = cb;
        toggle = flag;
        value = number;
    }

    public final void run() {
        // The callback interface declares no methods.
    }
}
