/*
 * Runnable that bundles a FocusArea array with an AfPointsCallback and its DslrController, all
 * fixed at construction; run reads none of these fields.
 */
package eu.chainfire.libdslr;

final class ArrayArgTask implements Runnable {
    private final FocusArea[] areas;
    private final AfPointsCallback callback;
    final DslrController controller;

    ArrayArgTask(DslrController controller, AfPointsCallback cb, FocusArea[] data) {
        this.controller = controller;
        callback = cb;
        areas = data;
    }

    public final void run() {
        // The callback interface declares no methods.
    }
}
