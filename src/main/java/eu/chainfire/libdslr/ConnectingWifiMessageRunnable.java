/*
 * Posted from the background connect loop to show the connecting step in the task's progress
 * dialog, with the unquoted SSID of wifiConfig on its own line; skipped when there is no dialog.
 */
package eu.chainfire.libdslr;

final class ConnectingWifiMessageRunnable implements Runnable {
    final WifiConnectTask task;

    ConnectingWifiMessageRunnable(WifiConnectTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        if (task.progressDialog != null)
            task.progressDialog.setMessage("Connecting to Wi-Fi network ...\n\n" + PTPActivity.unquote(task.wifiConfig.SSID));
    }
}
