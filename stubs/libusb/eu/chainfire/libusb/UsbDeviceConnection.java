/*
 * Stand-in for Chainfire's libusb (eu.chainfire.libusb, the maker's own rooted-USB library, which
 * can't be had). Wraps android.hardware.usb.UsbDeviceConnection.
 */
package eu.chainfire.libusb;

public final class UsbDeviceConnection {
	final android.hardware.usb.UsbDeviceConnection connection;
	
	UsbDeviceConnection(android.hardware.usb.UsbDeviceConnection connection) {
		this.connection = connection;
	}
	
	/**
	 * Blocking bulk transfer, without timeout
	 * 
	 * @return Bytes transferred, or negative on error
	 */
	public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length) {
		return connection.bulkTransfer(endpoint.endpoint, buffer, length, 0);
	}
	
	public boolean claimInterface(UsbInterface usbInterface) {
		return connection.claimInterface(usbInterface.usbInterface, true);
	}
	
	public boolean releaseInterface(UsbInterface usbInterface) {
		return connection.releaseInterface(usbInterface.usbInterface);
	}
	
	public void close() {
		connection.close();
	}
	
	/**
	 * Waits for a queued UsbRequest to complete
	 * 
	 * @return The completed request, or null on error
	 */
	public UsbRequest requestWait() {
		android.hardware.usb.UsbRequest request = connection.requestWait();
		return (request == null) ? null : (UsbRequest)request.getClientData();
	}
}
