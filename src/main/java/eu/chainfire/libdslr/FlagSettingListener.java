/*
 * BusyListener that stores each change in the controller's busyFlag first, then passes the same
 * value to DslrController.notifyBusyChanged.
 */
package eu.chainfire.libdslr;

final class FlagSettingListener implements BusyListener {
    private final DslrController owner;
    FlagSettingListener(DslrController owner) { this.owner = owner; }

    public final void onBusyChanged(boolean available) {
        owner.busyFlag = available;
        DslrController.notifyBusyChanged(owner, available);
    }
}
