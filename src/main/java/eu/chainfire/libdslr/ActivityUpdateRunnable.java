/*
 * Runs on the UI thread to ask the given PTPActivity to start its session task through
 * startSessionTask.
 */
package eu.chainfire.libdslr;

final class ActivityUpdateRunnable implements Runnable {
    final PTPActivity ptpActivity;

    ActivityUpdateRunnable(PTPActivity ptpActivity) {
        this.ptpActivity = ptpActivity;
    }

    @Override
    public final void run() {
        ptpActivity.startSessionTask();
    }
}
