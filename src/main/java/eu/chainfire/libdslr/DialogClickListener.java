/*
 * Button listener for the activity's alert dialog, for any button. It clears
 * PTPActivity.alertDialog so the activity no longer refers to the closed dialog, then runs the
 * optional callback when it is not null.
 */
package eu.chainfire.libdslr;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    final PTPActivity ptpActivity;
    private final Runnable callback;

    DialogClickListener(PTPActivity ptpActivity, Runnable callback) {
        this.ptpActivity = ptpActivity;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface arg0, int arg1) {
        ptpActivity.alertDialog = null;

        if(callback != null) {
            callback.run();
        }
    }
}
