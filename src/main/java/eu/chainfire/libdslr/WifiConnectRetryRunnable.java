package eu.chainfire.libdslr;

import android.content.Context;
import android.os.Handler;

final class WifiConnectRetryRunnable implements Runnable {
    final WifiConnectTask task;

    private final Context context;
    private final DslrBinder session;
    private final Handler handler;
    private final DslrListener settings;
    private final boolean useWifi;

    WifiConnectRetryRunnable(WifiConnectTask task, Context context, DslrBinder session, Handler handler, DslrListener settings, boolean useWifi) {
        this.task = task;
        this.context = context;
        this.session = session;
        this.handler = handler;
        this.settings = settings;
        this.useWifi = useWifi;
    }

    @Override
    public final void run() {
        WifiConnectTask wifiConnectTask = new WifiConnectTask(task.ptpActivity);
        wifiConnectTask.startConnectWithConfig(context, session, handler, settings, useWifi, task.wifiConfig);
    }
}
