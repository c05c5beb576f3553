/*
 * Posted to the UI handler by WifiConnectTask to show the Wi-Fi configuring step in its progress
 * dialog; does nothing when no dialog is shown.
 */
package eu.chainfire.libdslr;

final class ConfiguringWifiMessageRunnable implements Runnable {
    final WifiConnectTask task;

    ConfiguringWifiMessageRunnable(WifiConnectTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        if (task.progressDialog != null)
            task.progressDialog.setMessage("Configuring Wi-Fi network ...");
    }
}
