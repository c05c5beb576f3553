// Host-side stand-in: plays a Canon EOS camera on Robolectric's USB host. attach() plugs a PTP still-image
// device (class 6/1/1: bulk IN, bulk OUT, interrupt IN) into ShadowUsbManager; the shadows below carry the
// app's bulk transfers and queued UsbRequests to the device's UsbPtpEndpoint. Tests and the launcher list
// them (src/test/resources/robolectric.properties lists Manager, Device, Connection and Request).
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

public final class UsbCamera {
	private static final Map<String, UsbPtpEndpoint> endpoints = new ConcurrentHashMap<String, UsbPtpEndpoint>();	// by device name
	private static int plugged = 0;

	/** Plugs the camera in (with or without the app's permission to use it); returns the new device. */
	public static synchronized UsbDevice attach(Context context, EosCameraStandIn camera, boolean permission) {
		UsbInterface iface = new UsbInterface(0, 0, "PTP", UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1);
		iface.setEndpoints(new Parcelable[] {
			new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
			new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
			new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 24, 8) });
		UsbConfiguration config = new UsbConfiguration(1, "PTP", 0xC0, 1);
		config.setInterfaces(new Parcelable[] { iface });
		final String serial = camera.serialNumber, name = String.format("/dev/bus/usb/001/%03d", ++plugged);
		UsbDevice device = new UsbDevice.Builder(name, 0x04A9, 0x3215, 0, 0, 0, camera.manufacturer, camera.model, "1.0",
				new UsbConfiguration[] { config }, serial, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) { return serial; }
				});
		endpoints.put(name, new UsbPtpEndpoint(camera));
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		shadowOf((UsbManager)context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
		// while the app runs, the system starts the activity that its manifest names for the attach
		if (AppHost.running()) context.startActivity(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return device;
	}

	/** Pulls the cable: the device goes away, its transfers fail, and the system says so to the app. */
	public static void detach(Context context, UsbDevice device) {
		shadowOf((UsbManager)context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
		UsbPtpEndpoint endpoint = endpoints.remove(device.getDeviceName());
		if (endpoint != null) endpoint.camera.unplug();
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	/** Answers the app's pending permission requests as the user would in the system's dialog; returns how many there were. */
	public static int answerPermission(Context context, boolean granted) {
		int n = 0;
		for (Object[] request; (request = Manager.requests.poll()) != null; n++) {
			UsbDevice device = (UsbDevice)request[0];
			shadowOf((UsbManager)context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, granted);
			try {
				((PendingIntent)request[1]).send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
			} catch (PendingIntent.CanceledException e) { }
		}
		return n;
	}

	/** The system's USB permission dialog: a request waits for answerPermission(). */
	@Implements(UsbManager.class)
	public static class Manager extends ShadowUsbManager {
		static final ConcurrentLinkedQueue<Object[]> requests = new ConcurrentLinkedQueue<Object[]>();

		@Implementation
		protected void requestPermission(UsbDevice device, PendingIntent pi) {
			requests.add(new Object[] { device, pi });
		}
	}

	/** Device ids as Android makes them from the name: bus * 1000 + address. */
	@Implements(UsbDevice.class)
	public static class Device {
		@Implementation
		protected static int native_get_device_id(String name) {
			String[] p = name.split("/");
			return Integer.parseInt(p[p.length - 2]) * 1000 + Integer.parseInt(p[p.length - 1]);
		}
	}

	@Implements(UsbDeviceConnection.class)
	public static class Connection {
		@RealObject UsbDeviceConnection real;
		final ArrayDeque<UsbRequest> queued = new ArrayDeque<UsbRequest>();

		private UsbPtpEndpoint endpoint() {
			return endpoints.get(((UsbDevice)ReflectionHelpers.getField(real, "mDevice")).getDeviceName());
		}

		/** Waits for the camera to have something, up to the timeout (0: 10 s); -1 when it has nothing or is gone. */
		private int read(byte[] b, int off, int len, int timeout) {
			long end = System.currentTimeMillis() + (timeout > 0 ? timeout : 10000);
			for (UsbPtpEndpoint e; (e = endpoint()) != null; ) {
				int n = e.read(b, off, len);
				if (n >= 0 || System.currentTimeMillis() >= end) return n;
				try {
					Thread.sleep(2);
				} catch (InterruptedException ie) {
					break;
				}
			}
			return -1;
		}

		@Implementation
		protected boolean claimInterface(UsbInterface intf, boolean force) {
			UsbPtpEndpoint e = endpoint();
			if (e != null) e.reset();
			return e != null;
		}

		@Implementation
		protected boolean releaseInterface(UsbInterface intf) { return true; }

		@Implementation
		protected void close() { }

		@Implementation
		protected int bulkTransfer(UsbEndpoint ep, byte[] buffer, int length, int timeout) {
			return bulkTransfer(ep, buffer, 0, length, timeout);
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint ep, byte[] buffer, int offset, int length, int timeout) {
			UsbPtpEndpoint e = endpoint();
			if (ep.getDirection() == UsbConstants.USB_DIR_IN) return read(buffer, offset, length, timeout);
			return e == null ? -1 : e.write(buffer, offset, length);
		}

		/** Completes the oldest queued request, reading into its buffer as Android does (from index 0 of its array). */
		@Implementation
		protected UsbRequest requestWait() {
			UsbRequest r;
			synchronized (queued) {
				r = queued.poll();
			}
			if (r == null) return null;
			Request q = Shadow.extract(r);
			int n = read(q.buffer.array(), 0, q.length, 0);
			if (n < 0) return null;
			q.buffer.position(n);
			return r;
		}
	}

	/** Bulk IN requests, completed by Connection.requestWait. */
	@Implements(UsbRequest.class)
	public static class Request {
		@RealObject UsbRequest real;
		Connection connection;
		ByteBuffer buffer;
		int length;

		@Implementation
		protected boolean initialize(UsbDeviceConnection c, UsbEndpoint ep) {
			connection = Shadow.extract(c);
			return true;
		}

		@Implementation
		protected boolean queue(ByteBuffer b, int len) {
			buffer = b;
			length = len;
			synchronized (connection.queued) {
				connection.queued.add(real);
			}
			return true;
		}

		@Implementation
		protected void close() { }
	}
}
