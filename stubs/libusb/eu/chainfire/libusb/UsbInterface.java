/*
 * Stand-in for Chainfire's libusb (eu.chainfire.libusb, the maker's own rooted-USB library, which
 * can't be had). Wraps android.hardware.usb.UsbInterface.
 */
package eu.chainfire.libusb;

public final class UsbInterface {
	final android.hardware.usb.UsbInterface usbInterface;
	
	UsbInterface(android.hardware.usb.UsbInterface usbInterface) {
		this.usbInterface = usbInterface;
	}
	
	public int getId() {
		return usbInterface.getId();
	}
	
	public int getInterfaceClass() {
		return usbInterface.getInterfaceClass();
	}
	
	public int getInterfaceSubclass() {
		return usbInterface.getInterfaceSubclass();
	}
	
	public int getInterfaceProtocol() {
		return usbInterface.getInterfaceProtocol();
	}
	
	public int getEndpointCount() {
		return usbInterface.getEndpointCount();
	}
	
	public UsbEndpoint getEndpoint(int index) {
		return new UsbEndpoint(usbInterface.getEndpoint(index));
	}
}
