/*
 * Posted by UsbEventReceiver when the PTP service's Connected broadcast arrives; it logs when
 * debugging is on and then asks the owning controller to connect.
 */
package eu.chainfire.libdslr;

final class ConnectTask implements Runnable {
    final UsbEventReceiver receiver;

    ConnectTask(UsbEventReceiver receiver) {
        this.receiver = receiver;
    }

    public final void run() {
        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("PTP Connect");
        receiver.controller.connect(false, 3, false);
    }
}
