/*
 * NFC button handler for the connect dialog. It marks the task as reset, enables NFC dispatch and
 * cancels any running session. It then rebuilds the dialog, which now reads "Waiting for NFC tap
 * ..." and offers a Reset button.
 */
package eu.chainfire.libdslr;

import android.content.DialogInterface;

final class ResetClickListener implements DialogInterface.OnClickListener {
    final WifiConnectTask task;

    ResetClickListener(WifiConnectTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(DialogInterface arg0, int arg1) {
        task.resetRequested = true;
        task.ptpActivity.enableNfcDispatch();
        if (task.session != null) {
            task.session.requestCancel();
        }
        task.showDialog();
    }
}
