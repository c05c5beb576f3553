/*
 * Stand-in for Chainfire's libusb (eu.chainfire.libusb, the maker's own rooted-USB library, which
 * can't be had). Wraps android.hardware.usb.UsbRequest, whose client data points back at this wrapper.
 */
package eu.chainfire.libusb;

import java.nio.ByteBuffer;

public final class UsbRequest {
	private final android.hardware.usb.UsbRequest request = new android.hardware.usb.UsbRequest();
	private Object clientData = null;
	
	public boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
		request.setClientData(this);
		return request.initialize(connection.connection, endpoint.endpoint);
	}
	
	public void setClientData(Object data) {
		clientData = data;
	}
	
	public Object getClientData() {
		return clientData;
	}
	
	public boolean queue(ByteBuffer buffer, int length) {
		return request.queue(buffer, length);
	}
	
	public void close() {
		request.close();
	}
}
