/*
 * Posted after a USB access grant; its run only writes a log line, and only when
 * PtpDeviceFinder.DEBUG is set.
 */
package eu.chainfire.libdslr;

final class AccessGrantedTask implements Runnable {
    final UsbEventReceiver receiver;

    AccessGrantedTask(UsbEventReceiver receiver) {
        this.receiver = receiver;
    }

    public final void run() {
        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("PTP Access Granted");
    }
}
