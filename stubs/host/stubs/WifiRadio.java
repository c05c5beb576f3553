// Host stand-in: the phone's Wi-Fi radio under Robolectric. Robolectric's WifiManager keeps the configured
// networks; this shadow adds the radio: once the app enables a network, the phone has joined it and has an
// address on it (loopback), as getConnectionInfo() reports (listed in robolectric.properties).
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class WifiRadio extends ShadowWifiManager {
	@Implementation
	protected boolean enableNetwork(int netId, boolean attemptConnect) {
		WifiConfiguration config = getWifiConfiguration(netId);
		boolean enabled = super.enableNetwork(netId, attemptConnect);
		if (!enabled || !attemptConnect || (config == null)) return enabled;
		WifiInfo info = ShadowWifiInfo.newInstance();
		ShadowWifiInfo s = shadowOf(info);
		s.setSSID(config.SSID.replaceAll("^\"|\"$", ""));
		s.setBSSID(config.BSSID);
		s.setNetworkId(netId);
		s.setSupplicantState(SupplicantState.COMPLETED);
		s.setInetAddress(InetAddress.getLoopbackAddress());
		setConnectionInfo(info);
		return true;
	}
}
