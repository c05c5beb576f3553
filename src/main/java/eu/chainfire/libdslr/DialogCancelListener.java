/*
 * Cancel listener for the activity's alert dialog. It clears PTPActivity.alertDialog so the
 * activity no longer holds the closed dialog, then runs the optional callback if one was given.
 */
package eu.chainfire.libdslr;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final PTPActivity ptpActivity;
    private final Runnable callback;

    DialogCancelListener(PTPActivity ptpActivity, Runnable callback) {
        this.ptpActivity = ptpActivity;
        this.callback = callback;
    }

    @Override
    public final void onCancel(DialogInterface arg0) {
        ptpActivity.alertDialog = null;

        if(callback != null) {
            callback.run();
        }
    }
}
