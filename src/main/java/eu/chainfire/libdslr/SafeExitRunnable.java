/*
 * Shuts down through a given host activity: it finishes that activity, stops the PTP service and
 * exits the process. Any exception thrown along the way is logged through PtpDeviceFinder instead
 * of propagating.
 */
package eu.chainfire.libdslr;

import android.app.Activity;

final class SafeExitRunnable implements Runnable {
    final PTPActivity ptpActivity;

    private final Activity hostActivity;

    SafeExitRunnable(PTPActivity ptpActivity, Activity hostActivity) {
        this.ptpActivity = ptpActivity;
        this.hostActivity = hostActivity;
    }

    @Override
    public final void run() {
        try {
            hostActivity.finish();
            PTPService.stopPtpService(ptpActivity);
            System.exit(0);
        } catch(Exception e) {
            PtpDeviceFinder.logException(e);
        }
    }
}
