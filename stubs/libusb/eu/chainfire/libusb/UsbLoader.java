/*
 * Stand-in for Chainfire's libusb (eu.chainfire.libusb, the maker's own rooted-USB library, which
 * can't be had). It does no native loading: it hands on to Android's USB host API, android.hardware.usb.
 */
package eu.chainfire.libusb;

public final class UsbLoader {
	/**
	 * @return true when the Android USB host API to hand on to is present
	 */
	public static boolean load() {
		try {
			Class.forName("android.hardware.usb.UsbManager");
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
}
