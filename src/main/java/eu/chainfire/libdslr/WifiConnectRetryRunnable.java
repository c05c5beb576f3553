/*
 * Retries a configured connection by starting a new WifiConnectTask for the same activity. It
 * reuses the stored context, session, handler, listener and Wi-Fi mode flag, plus the earlier
 * task's wifiConfig. startConnectWithConfig installs it as launchPermissionRunnable, so a rerun
 * repeats the same mode.
 */
package eu.chainfire.libdslr;

import android.content.Context;
import android.os.Handler;

final class WifiConnectRetryRunnable implements Runnable {
    final WifiConnectTask task;

    private final Context context;
    private final DslrBinder session;
    private final Handler handler;
    private final DslrListener listener;
    private final boolean useWifi;

    WifiConnectRetryRunnable(WifiConnectTask task, Context context, DslrBinder session, Handler handler, DslrListener listener, boolean useWifi) {
        this.task = task;
        this.context = context;
        this.session = session;
        this.handler = handler;
        this.listener = listener;
        this.useWifi = useWifi;
    }

    @Override
    public final void run() {
        WifiConnectTask wifiConnectTask = new WifiConnectTask(task.ptpActivity);
        wifiConnectTask.startConnectWithConfig(context, session, handler, listener, useWifi, task.wifiConfig);
    }
}
