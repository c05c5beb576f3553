/*
 * Runnable that pairs a long value with an ObjectAddedCallback and its DslrController, all fixed
 * at construction.
 */
package eu.chainfire.libdslr;

final class LongArgTask implements Runnable {
    private final long value;
    private final ObjectAddedCallback callback;
    final DslrController controller;

    LongArgTask(DslrController controller, ObjectAddedCallback cb, long raw) {
        this.controller = controller;
        callback = cb;
        value = raw;
    }

    public final void run() {
        // Nothing is delivered for this value.
    }
}
