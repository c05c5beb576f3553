/*
 * Runnable that bundles a boolean state with a BusyCallback and its DslrController, all fixed at
 * construction; run reads none of the stored fields.
 */
package eu.chainfire.libdslr;

final class BoolArgTask implements Runnable {
    private final boolean state;
    private final BusyCallback callback;
    final DslrController controller;

    BoolArgTask(DslrController ctrl, BusyCallback cb, boolean value) {
        controller = ctrl;
        callback = cb;
        state = value;
    }

    public final void run() {
        // The callback interface declares no methods.
    }
}
