/*
 * Posted once a device has connected, to show the wait-for-local-storage step in the task's
 * progress dialog when one exists.
 */
package eu.chainfire.libdslr;

final class StorageMessageRunnable implements Runnable {
    final WifiConnectTask task;

    StorageMessageRunnable(WifiConnectTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        if (task.progressDialog != null)
            task.progressDialog.setMessage("Waiting for local storage ...");
    }
}
