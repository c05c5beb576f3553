/*
 * Stand-in for Chainfire's libusb (eu.chainfire.libusb, the maker's own rooted-USB library, which
 * can't be had). Wraps android.hardware.usb.UsbEndpoint.
 */
package eu.chainfire.libusb;

public final class UsbEndpoint {
	final android.hardware.usb.UsbEndpoint endpoint;
	
	UsbEndpoint(android.hardware.usb.UsbEndpoint endpoint) {
		this.endpoint = endpoint;
	}
	
	public int getDirection() {
		return endpoint.getDirection();
	}
	
	public int getType() {
		return endpoint.getType();
	}
	
	public int getMaxPacketSize() {
		return endpoint.getMaxPacketSize();
	}
}
