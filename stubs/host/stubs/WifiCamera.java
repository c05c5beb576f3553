// Stand-in for the Wi-Fi side of a Canon EOS camera, a device that can't be had here: it answers the SSDP
// search, serves the UPnP device description over HTTP, and speaks PTP/IP in front of an EosCameraStandIn.
// Loopback only: every socket is bound to 127.0.0.1, and answers go only to loopback senders.
// In NFC mode (ssid set) the camera is its own access point: it answers only once the phone has joined it (WifiRadio).
// PTP/IP packets: uint32 length, uint32 type, payload; little-endian. Init Command Request (1) -> Ack (2),
// Init Event Request (3) -> Ack (4), Operation Request (6), Start Data (9), Data (10), End Data (12),
// Operation Response (7), Probe Request (13) -> Response (14). No events are sent: the host polls GetEvent.
package stubs;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

public final class WifiCamera implements Closeable {
	public static final String WFT = "urn:schemas-canon-com:service:ICPO-WFTEOSSystemService:1";
	public static final String SMARTPHONE = "urn:schemas-canon-com:service:ICPO-SmartPhoneEOSSystemService:1";
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	public final EosCameraStandIn camera;
	public volatile String service = WFT;		// the search target this camera answers
	public volatile String targetId = null;		// the phone's UUID it is paired with; null: unpaired, every phone matches
	public volatile String ssid = null;			// NFC mode: the camera's own network, where alone it answers; null: any network
	public volatile int connections = 0;		// PTP/IP connections made so far
	public volatile boolean keepAlive = false;	// the description's connection stays open until the phone closes it
	public volatile int dropInData = 0;			// an operation whose data the connection drops halfway through; 0: none

	private final Map<Integer, Socket> eventSockets = new HashMap<Integer, Socket>();
	private final List<Closeable> open = new ArrayList<Closeable>();
	private final List<Thread> threads = new ArrayList<Thread>();
	private DatagramSocket ssdp;
	private ServerSocket http, ptpip;
	private boolean closed;

	public WifiCamera(EosCameraStandIn camera) {
		this.camera = camera;
	}

	/** Binds the SSDP, HTTP and PTP/IP sockets and starts answering; throws if a port is taken. */
	public synchronized void start() throws IOException {
		try {
			ssdp = track(new DatagramSocket(new InetSocketAddress(LOOPBACK, Integer.getInteger("libdslr.ssdp.port", 1900))));
			http = track(new ServerSocket(0, 8, LOOPBACK));
			ptpip = track(new ServerSocket(Integer.getInteger("libdslr.ptpip.port", 15740), 8, LOOPBACK));
		} catch (IOException e) {
			close();
			throw e;
		}
		spawn(this::ssdpLoop);
		spawn(() -> { for (;;) serveDescription(http.accept()); });
		spawn(() -> { for (;;) { Socket s = track(ptpip.accept()); spawn(() -> ptpIp(s)); } });
	}

	public int httpPort() { return http.getLocalPort(); }

	/** Closes every socket and waits for the threads to end. */
	@Override
	public void close() {
		List<Thread> t;
		synchronized (this) {
			closed = true;
			for (Closeable c : open) {
				try { c.close(); } catch (IOException e) { }
			}
			open.clear();
			t = new ArrayList<Thread>(threads);
		}
		for (Thread thread : t) {
			try { if (thread != Thread.currentThread()) thread.join(2000); } catch (InterruptedException e) { }
		}
	}

	private synchronized <T extends Closeable> T track(T c) throws IOException {
		if (closed) {
			c.close();
			throw new IOException("closed");
		}
		open.add(c);
		return c;
	}

	private interface Job { void run() throws IOException; }

	private synchronized void spawn(Job job) {
		Thread t = new Thread(() -> { try { job.run(); } catch (IOException e) { } }, "WifiCamera");
		t.setDaemon(true);
		threads.removeIf(x -> !x.isAlive());
		threads.add(t);
		t.start();
	}

	// ------------------------------------------------------------------ SSDP and device description

	private void ssdpLoop() throws IOException {
		byte[] b = new byte[2048];
		for (;;) {
			DatagramPacket p = new DatagramPacket(b, b.length);
			ssdp.receive(p);
			String text = new String(b, 0, p.getLength(), StandardCharsets.US_ASCII), st = service;
			if (!p.getAddress().isLoopbackAddress() || !text.startsWith("M-SEARCH")) continue;
			if (!reachable()) continue;
			if (!Arrays.stream(text.split("\r\n")).anyMatch(l -> l.regionMatches(true, 0, "ST:", 0, 3) && l.substring(3).trim().equals(st))) continue;
			byte[] r = ("HTTP/1.1 200 OK\r\nCache-Control: max-age=1800\r\nEXT:\r\nLocation: http://127.0.0.1:" + httpPort() + "/desc.xml\r\n"
					+ "Server: Camera OS/1.0 UPnP/1.0 Canon Device Discovery/1.0\r\nST: " + st + "\r\nUSN: uuid:" + udn() + "::" + st + "\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII);
			ssdp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
		}
	}

	/** In NFC mode, whether the phone has joined the camera's network, as the phone's radio (WifiRadio) says */
	private boolean reachable() {
		String own = ssid;
		if (own == null) return true;
		WifiManager wifi = (WifiManager)RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		return ("\"" + own + "\"").equals(wifi.getConnectionInfo().getSSID());
	}

	private String udn() {
		return UUID.nameUUIDFromBytes(camera.serialNumber.getBytes(StandardCharsets.US_ASCII)).toString().toUpperCase();
	}

	/** Reads the request up to its empty line, answers with the description, and closes, or with keepAlive waits for the host to close. */
	private void serveDescription(Socket s) {
		try (Socket c = s) {
			c.setSoTimeout(5000);
			InputStream in = c.getInputStream();
			for (int n = 0, ch; n < 4 && (ch = in.read()) >= 0; ) n = (ch == (n % 2 == 0 ? '\r' : '\n')) ? n + 1 : (ch == '\r' ? 1 : 0);
			String target = targetId != null ? targetId : "00000000-0000-0000-0001-FFFFFFFFFFFF";
			byte[] xml = ("<?xml version=\"1.0\"?>\r\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:ns=\"urn:schemas-canon-com:schema-upnp\">\r\n"
					+ "<specVersion><major>1</major><minor>0</minor></specVersion>\r\n<device>\r\n"
					+ "<deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType>\r\n<friendlyName>" + camera.model + "</friendlyName>\r\n"
					+ "<manufacturer>" + camera.manufacturer + "</manufacturer>\r\n<modelName>" + camera.model + "</modelName>\r\n"
					+ "<serialNumber>" + camera.serialNumber + "</serialNumber>\r\n<UDN>uuid:" + udn() + "</UDN>\r\n"
					+ "<serviceList><service><serviceType>" + service + "</serviceType></service></serviceList>\r\n"
					+ "<ns:X_targetId xmlns:ns=\"urn:schemas-canon-com:schema-upnp\">uuid:" + target + "</ns:X_targetId>\r\n"
					+ "</device>\r\n</root>\r\n").getBytes(StandardCharsets.UTF_8);
			OutputStream out = c.getOutputStream();
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml; charset=\"utf-8\"\r\nContent-Length: " + xml.length + "\r\nConnection: " + (keepAlive ? "keep-alive" : "close") + "\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII));
			out.write(xml);
			out.flush();
			while (keepAlive && (in.read() >= 0)) { }
		} catch (IOException e) {
		}
	}

	// ------------------------------------------------------------------ PTP/IP

	/** One accepted socket: its first packet says whether it is a command or an event connection. */
	private void ptpIp(Socket s) throws IOException {
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		byte[] first = packet(in);
		int type = EosCameraStandIn.le32(first, 0);
		if (type == 3) {	// Init Event Request (connection number): ack, and keep the socket open
			synchronized (this) { eventSockets.put(EosCameraStandIn.le32(first, 4), s); }
			out.write(new EosCameraStandIn.Buf().u32(8).u32(4).toByteArray());
			return;
		}
		if (type != 1) {
			s.close();
			return;
		}
		int number;
		synchronized (this) { number = ++connections; }
		byte[] name = camera.model.getBytes(StandardCharsets.UTF_16LE);
		UUID id = UUID.fromString(udn());
		EosCameraStandIn.Buf ack = new EosCameraStandIn.Buf().u32(8 + 4 + 16 + name.length + 2 + 4).u32(2).u32(number);
		ack.write(java.nio.ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).array(), 0, 16);
		ack.write(name, 0, name.length);
		out.write(ack.u16(0).u32(0x00010000).toByteArray());
		try {
			for (;;) operation(in, out);
		} finally {
			Socket event;
			synchronized (this) { event = eventSockets.remove(number); }
			for (Socket c : new Socket[] { event, s }) {
				if (c != null) c.close();
				synchronized (this) { open.remove(c); }
			}
			camera.unplug();	// the session ends with the connection
		}
	}

	/** Reads one operation (with its data from the host, if any), runs it, and writes the data and the response. */
	private void operation(InputStream in, OutputStream out) throws IOException {
		byte[] p = packet(in);
		int type = EosCameraStandIn.le32(p, 0);
		if (type == 13) out.write(new EosCameraStandIn.Buf().u32(8).u32(14).toByteArray());
		if (type != 6) return;
		int phase = EosCameraStandIn.le32(p, 4), code = (p[8] & 0xFF) | (p[9] & 0xFF) << 8, tid = EosCameraStandIn.le32(p, 10);
		int[] params = new int[(p.length - 14) / 4];
		for (int i = 0; i < params.length; i++) params[i] = EosCameraStandIn.le32(p, 14 + 4 * i);
		byte[] data = null;
		if (phase == 2) {	// Start Data, then Data packets up to End Data
			ByteArrayOutputStream d = new ByteArrayOutputStream();
			for (int t = 9; t != 12; ) {
				byte[] q = packet(in);
				t = EosCameraStandIn.le32(q, 0);
				if (t == 10 || t == 12) d.write(q, 8, q.length - 8);
			}
			data = d.toByteArray();
		}
		EosCameraStandIn.Reply r = camera.transact(code, params, data);
		if (r == null) return;
		EosCameraStandIn.Buf b = new EosCameraStandIn.Buf();
		if (r.data != null) {
			b.u32(20).u32(9).u32(tid).u32(r.data.length).u32(0);
			b.u32(12 + r.data.length).u32(12).u32(tid).write(r.data, 0, r.data.length);
			if (code == dropInData) {
				out.write(b.toByteArray(), 0, 32 + r.data.length / 2);
				throw new IOException("dropped");
			}
		}
		b.u32(14 + 4 * r.params.length).u32(7).u16(r.code).u32(tid);
		for (int v : r.params) b.u32(v);
		out.write(b.toByteArray());
		out.flush();
	}

	/** One packet without its length: type, then payload; EOF ends the connection. */
	private static byte[] packet(InputStream in) throws IOException {
		byte[] h = in.readNBytes(4);
		int n = h.length < 4 ? 0 : EosCameraStandIn.le32(h, 0);
		byte[] p = in.readNBytes(Math.max(n - 4, 0));
		if (n < 8 || p.length < n - 4) throw new IOException("EOF or not a packet");
		return p;
	}
}
