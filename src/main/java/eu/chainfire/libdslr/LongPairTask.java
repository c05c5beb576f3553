/*
 * Runnable that, on whichever thread runs it, passes the two captured longs in constructor order
 * as the first and second arguments of a PropertyValueCallback's onPropertyChanged.
 */
package eu.chainfire.libdslr;

final class LongPairTask implements Runnable {
    private final long primary, secondary;
    private final int extra;
    private final PropertyValueCallback callback;
    final DslrController controller;

    LongPairTask(DslrController ctrl, PropertyValueCallback cb, long first, long second, int value) {
        controller = ctrl;
        callback = cb;
        primary = first;
        secondary = second;
        extra = value;
    }

    public final void run() {
        callback.onPropertyChanged(primary, secondary);
    }
}
