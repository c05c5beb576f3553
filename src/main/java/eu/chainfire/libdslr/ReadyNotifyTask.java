/*
 * Runnable that passes the controller's deviceId to a DeviceCheckCallback; the id is read when the
 * task runs, not when it is built, and the callback's boolean result is discarded.
 */
package eu.chainfire.libdslr;

final class ReadyNotifyTask implements Runnable {
    private final DeviceCheckCallback callback;
    final DslrController controller;

    ReadyNotifyTask(DslrController controller, DeviceCheckCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    public final void run() {
        callback.onDeviceCheck(controller.deviceId);
    }
}
