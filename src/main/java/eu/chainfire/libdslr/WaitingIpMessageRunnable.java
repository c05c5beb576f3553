/*
 * Posted after Wi-Fi association completes, to show that the task now waits for an IP address; it
 * does nothing without a dialog.
 */
package eu.chainfire.libdslr;

final class WaitingIpMessageRunnable implements Runnable {
    final WifiConnectTask task;

    WaitingIpMessageRunnable(WifiConnectTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        if (task.progressDialog != null)
            task.progressDialog.setMessage("Waiting for IP address ...");
    }
}
