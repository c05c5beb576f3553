/*
 * Sets the owning WifiConnectTask's progress dialog message to the Wi-Fi enabling text, and does
 * nothing when there is no dialog.
 */
package eu.chainfire.libdslr;

final class EnableWifiRunnable implements Runnable {
	final WifiConnectTask owner;
	
	EnableWifiRunnable(WifiConnectTask owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		if (owner.progressDialog != null) owner.progressDialog.setMessage("Enabling Wi-Fi ...");
	}
}
