/*
 * Ends the app: finishes the activity, stops the PTP service, then terminates the process with
 * System.exit(0).
 */
package eu.chainfire.libdslr;

final class ExitAppRunnable implements Runnable {
    final PTPActivity ptpActivity;

    ExitAppRunnable(PTPActivity ptpActivity) {
        this.ptpActivity = ptpActivity;
    }

    @Override
    public final void run() {
        ptpActivity.finish();
        PTPService.stopPtpService(ptpActivity);
        System.exit(0);
    }
}
