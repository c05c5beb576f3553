/*
 * Handles both the Cancel button and the cancelling of a WifiConnectTask progress dialog. It sets
 * the task's volatile cancelRequested flag, which the background polling loops read, and asks the
 * session, when there is one, to cancel.
 */
package eu.chainfire.libdslr;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    final WifiConnectTask task;

    CancelClickListener(WifiConnectTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(DialogInterface arg0, int arg1) {
        task.cancelRequested = true;
        if (task.session != null) {
            task.session.requestCancel();
        }
    }

    @Override
    public final void onCancel(DialogInterface arg0) {
        onClick(arg0, DialogInterface.BUTTON_NEGATIVE);
    }
}
