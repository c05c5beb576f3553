/*
 * Posted just before capture starts, to set the task's progress dialog text to the device search
 * step when a dialog exists.
 */
package eu.chainfire.libdslr;

final class SearchingMessageRunnable implements Runnable {
    final WifiConnectTask task;

    SearchingMessageRunnable(WifiConnectTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        if (task.progressDialog != null)
            task.progressDialog.setMessage("Searching for devices ...");
    }
}
