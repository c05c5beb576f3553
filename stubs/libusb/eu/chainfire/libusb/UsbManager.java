/*
 * Stand-in for Chainfire's libusb (eu.chainfire.libusb, the maker's own rooted-USB library, which
 * can't be had). Wraps android.hardware.usb.UsbManager; without it there are no devices.
 */
package eu.chainfire.libusb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public final class UsbManager {
	private static Context context = null;
	private static android.hardware.usb.UsbManager lastManager = null;
	
	private final android.hardware.usb.UsbManager manager;
	
	private UsbManager(android.hardware.usb.UsbManager manager) {
		this.manager = manager;
	}
	
	/**
	 * @return the manager, or null if there is no USB host service
	 */
	public static UsbManager getInstance(Context context) {
		android.hardware.usb.UsbManager manager = (android.hardware.usb.UsbManager)context.getSystemService(Context.USB_SERVICE);
		if (manager == null) return null;
		UsbManager.context = context;
		lastManager = manager;
		return new UsbManager(manager);
	}
	
	public HashMap<String, UsbDevice> getDeviceList() {
		HashMap<String, UsbDevice> list = new HashMap<String, UsbDevice>();
		for (android.hardware.usb.UsbDevice device : manager.getDeviceList().values()) {
			list.put(device.getDeviceName(), new UsbDevice(device));
		}
		return list;
	}
	
	/**
	 * Asks Android's permission for each listed device that does not have it yet
	 */
	public static void requestPermission() {
		if (lastManager == null) return;
		for (android.hardware.usb.UsbDevice device : lastManager.getDeviceList().values()) {
			if (!lastManager.hasPermission(device)) {
				lastManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, new Intent("eu.chainfire.libusb.USB_PERMISSION"), 0));
			}
		}
	}
	
	/**
	 * @return the open connection, or null
	 */
	public UsbDeviceConnection openDevice(UsbDevice device) {
		android.hardware.usb.UsbDeviceConnection connection = manager.openDevice(device.device);
		return (connection == null) ? null : new UsbDeviceConnection(connection);
	}
}
