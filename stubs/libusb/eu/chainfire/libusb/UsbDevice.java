/*
 * Stand-in for Chainfire's libusb (eu.chainfire.libusb, the maker's own rooted-USB library, which
 * can't be had). Wraps android.hardware.usb.UsbDevice.
 */
package eu.chainfire.libusb;

public final class UsbDevice {
	final android.hardware.usb.UsbDevice device;
	
	UsbDevice(android.hardware.usb.UsbDevice device) {
		this.device = device;
	}
	
	public String getDeviceName() {
		return device.getDeviceName();
	}
	
	public int getDeviceId() {
		return device.getDeviceId();
	}
	
	public int getVendorId() {
		return device.getVendorId();
	}
	
	public int getProductId() {
		return device.getProductId();
	}
	
	public int getDeviceClass() {
		return device.getDeviceClass();
	}
	
	public int getDeviceSubclass() {
		return device.getDeviceSubclass();
	}
	
	public int getDeviceProtocol() {
		return device.getDeviceProtocol();
	}
	
	public int getInterfaceCount() {
		return device.getInterfaceCount();
	}
	
	public UsbInterface getInterface(int index) {
		return new UsbInterface(device.getInterface(index));
	}
}
