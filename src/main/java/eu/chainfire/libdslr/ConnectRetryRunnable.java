/*
 * Retries a connection by building a fresh WifiConnectTask for the same activity. It starts that
 * task with the stored context, session, handler and listener, the earlier task's wifiConfig, and
 * Wi-Fi mode off. WifiConnectTask.startConnect installs it as the activity's
 * launchPermissionRunnable.
 */
package eu.chainfire.libdslr;

import android.content.Context;
import android.os.Handler;

final class ConnectRetryRunnable implements Runnable {
    final WifiConnectTask task;

    private final Context context;
    private final DslrBinder session;
    private final Handler handler;
    private final DslrListener listener;

    ConnectRetryRunnable(WifiConnectTask task, Context context, DslrBinder session, Handler handler, DslrListener listener) {
        this.task = task;
        this.context = context;
        this.session = session;
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public final void run() {
        WifiConnectTask wifiConnectTask = new WifiConnectTask(task.ptpActivity);
        wifiConnectTask.startConnectWithConfig(context, session, handler, listener, false, task.wifiConfig);
    }
}
