/*
 * Passes true to owner.setWifiLocks only for WIFI_STATE_ENABLED, and false for any other reported
 * Wi-Fi state.
 */
package eu.chainfire.libdslr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

final class WifiStateReceiver extends BroadcastReceiver {
    final PtpIpServer owner;
    
    WifiStateReceiver(PtpIpServer o) {
        super();
        owner = o;
    }
    
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Other actions, and broadcasts without the state extra, are ignored, so the state extra
        // is present when it is read below.
        if (!intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) return;
        if (intent.getExtras() == null) return;
        if (!intent.getExtras().containsKey(WifiManager.EXTRA_WIFI_STATE)) return;
        int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);

        owner.setWifiLocks(state == WifiManager.WIFI_STATE_ENABLED);
    }
}
