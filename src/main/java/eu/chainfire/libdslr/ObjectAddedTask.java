/*
 * Runnable that delivers one ObjectInfo to an ObjectAddedCallback by calling onObjectAdded on
 * whichever thread runs it; the controller reference is only stored.
 */
package eu.chainfire.libdslr;

final class ObjectAddedTask implements Runnable {
    private final ObjectAddedCallback callback;
    private final ObjectInfo info;
    final DslrController controller;

    ObjectAddedTask(DslrController controller, ObjectAddedCallback cb, ObjectInfo item) {
        this.controller = controller;
        callback = cb;
        info = item;
    }

    public final void run() {
        callback.onObjectAdded(info);
    }
}
