/*
 * Runnable that, when run, calls the ConnectionStateCallback's onResetRequested with the boolean
 * captured at construction and discards the callback's boolean result.
 */
package eu.chainfire.libdslr;

final class BoolResultTask implements Runnable {
    private final boolean flag;
    private final ConnectionStateCallback callback;
    final DslrController controller;

    BoolResultTask(DslrController ctrl, ConnectionStateCallback cb, boolean value) {
        controller = ctrl;
        callback = cb;
        flag = value;
    }

    public final void run() {
        callback.onResetRequested(flag);
    }
}
