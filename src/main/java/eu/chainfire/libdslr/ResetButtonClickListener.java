package eu.chainfire.libdslr;

import android.content.DialogInterface;

final class ResetButtonClickListener implements DialogInterface.OnClickListener {
    final WifiConnectTask task;

    ResetButtonClickListener(WifiConnectTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(DialogInterface arg0, int arg1) {
        // forget the networks stored from NFC tags and the pairing, then wait for a new tap
        PTPActivity.removeNfcNetworks(task.ptpActivity);
        SettingsCache.getCache(task.ptpActivity, null).resetConnection();
        task.showDialog();
    }
}
