package eu.chainfire.libdslr;

final class NfcTagRunnable implements Runnable {
    final WifiConnectTask task;

    NfcTagRunnable(WifiConnectTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        // a tag was read: stop the current search, the task restarts in Wi-Fi mode with the tag's network
        task.wifiConfig = task.ptpActivity.nfcWifiConfig;
        task.restartRequested = true;
        task.cancelRequested = true;
        if (task.session != null) {
            task.session.requestCancel();
        }
    }
}
