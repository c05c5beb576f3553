/*
 * Runnable posted to a Handler that reports a busy camera by calling onDeviceAdded with the id
 * given at construction.
 */
package eu.chainfire.libdslr;

final class ListenerEventRunnable implements Runnable {
    private final DslrListener listener;
    private final int eventCode;
    final DslrBinder owner;

    ListenerEventRunnable(DslrBinder owner, DslrListener listener, int eventCode) {
        this.owner = owner;
        this.listener = listener;
        this.eventCode = eventCode;
    }

    public final void run() {
        this.listener.onDeviceAdded(this.eventCode);
    }
}
