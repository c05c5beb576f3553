package eu.chainfire.libdslr;

import android.content.DialogInterface;

final class ConnectCancelListener implements DialogInterface.OnCancelListener {
    final WifiConnectTask task;

    ConnectCancelListener(WifiConnectTask task) {
        this.task = task;
    }

    @Override
    public final void onCancel(DialogInterface arg0) {
        task.cancelRequested = true;
        if (task.session != null) {
            task.session.requestCancel();
        }
    }
}
