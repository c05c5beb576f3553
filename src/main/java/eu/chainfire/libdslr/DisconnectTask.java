/*
 * Posted by UsbEventReceiver after a matching USB detach; it marks the controller as not connected
 * and then calls disconnect.
 */
package eu.chainfire.libdslr;

final class DisconnectTask implements Runnable {
    final UsbEventReceiver receiver;

    DisconnectTask(UsbEventReceiver receiver) {
        this.receiver = receiver;
    }

    public final void run() {
        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("PTP Disconnect");
        // Clearing this flag lets UsbEventReceiver post a ConnectTask for the next Connected
        // broadcast.
        receiver.controller.connected = false;
        receiver.controller.disconnect();
    }
}
