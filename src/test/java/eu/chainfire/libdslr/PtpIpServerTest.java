/*
 * Phone A attaches the camera over USB and starts PtpIpServer on its controller thread. Phone B is
 * a fresh PtpDeviceFinder singleton searching over Wi-Fi. The tests check four things: B's relayed
 * session shows the camera's identity and properties, an SSDP search gets an answer and a device
 * description, a client that quits mid-handshake doesn't block later searches, and a stopped
 * server goes unfound. Each test calls startServer first, and teardown undoes A, B and the finder
 * singleton in order.
 */
package eu.chainfire.libdslr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.chainfire.remoterelease.R;
import stubs.AppHost;
import stubs.EosCameraStandIn;
import stubs.UsbCamera;

/**
 * Phone A has the camera on USB and shares it over Wi-Fi with PtpIpServer; phone B finds A and uses the camera
 * through it. Both phones run in this JVM, on loopback (the libdslr.* settings).
 */
@RunWith(RobolectricTestRunner.class)
public class PtpIpServerTest {
	private final AppHost host = new AppHost();
	private final EosCameraStandIn camera = new EosCameraStandIn();
	private DslrController a;
	private CameraDevice b;

	@After
	public void stop() {
		// B lets go of its session first, so A's server has no live client when it is reset.
		if (b != null) b.releaseDevice();
		// The reset runs as a task on A's own thread, like the controller's other work, and not
		// from the test thread.
		if (a != null) a.post(new ResetTask(a));
		// Teardown waits up to 20 s for the server to report stopped, so the next test can bind
		// the same ports.
		host.waitFor(() -> (a == null) || !a.ptpIpServerRunning, 20000);
		host.stop();
		// Clearing the singleton keeps a finder from this test out of the next one.
		PtpDeviceFinder.resetInstance();
	}

	/** Phone A: the app connects to the camera over USB, then its controller starts the server */
	private void startServer() {
		camera.model = "Canon EOS 5D Mark III";
		// ISO is set before connecting, so the relay must pass on the value the camera had at
		// session start.
		camera.setProperty(EosCameraStandIn.ISO, 0x58);
		UsbCamera.attach(host.app, camera, true);
		host.start();
		assertTrue(host.waitFor(() -> host.text(R.id.text_model).equals(camera.model), 60000));
		// The first controller thread is the one that holds the USB session.
		a = host.serviceController.get().getThreads().get(0);
		a.post(() -> DslrController.setPtpIpServerRunning(a, true, 0, 3));
		assertTrue(host.waitFor(() -> a.ptpIpServerRunning, 10000));
	}

	/** Phone B: a new finder's Wi-Fi search, as on another phone */
	private CameraDevice search(int cameras) {
		// A new finder instance carries nothing over from A's own search, so each search acts as a
		// separate phone.
		PtpDeviceFinder.resetInstance();
		return PtpDeviceFinder.getInstance().findDevice(host.app, 0, cameras, true, new boolean[1]);
	}

	@Test
	public void anotherPhoneFindsTheSharedCameraAndReadsItThroughTheRelay() {
		startServer();
		b = search(4);
		assertNotNull(b);
		// B must reach the camera through A's Wi-Fi server, not through the USB link.
		assertEquals(ConnectionType.WIFI_SELF, b.getConnectionType());
		assertTrue(b.initDevice(host.app, null, null, null, null, null, null, null));
		assertEquals(camera.model, b.getSession().getInfo().model);
		assertEquals(camera.serialNumber, b.getSession().getInfo().serialNumber);
		assertTrue(b.getSession().supportsOperation(0x913F));	// added by A's device info rewrite
		// 0x58 is the value set in startServer, read back through A.
		assertEquals(0x58, b.getCamera().getProperty(Long.valueOf(EosCameraStandIn.ISO)).value);
		// The shutter value is compared with whatever the camera holds, since the test never sets
		// it.
		assertEquals(camera.getProperty(EosCameraStandIn.SHUTTER), b.getCamera().getProperty(Long.valueOf(EosCameraStandIn.SHUTTER)).value);
	}

	@Test
	public void anSsdpSearchForTheWftServiceGetsAnAnswerWhoseDescriptionNamesTheCamera() throws Exception {
		startServer();
		String answer;
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName(PtpDeviceFinder.searchHost))) {
			// A standard SSDP M-SEARCH whose ST header names the service the server must answer
			// for.
			byte[] search = "M-SEARCH * HTTP/1.1\r\nHost:239.255.255.250:1900\r\nST:urn:schemas-canon-com:service:ICPO-WFTEOSSystemService:1\r\nMan:\"ssdp:discover\"\r\nMX:1\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
			s.send(new DatagramPacket(search, search.length, InetAddress.getByName(PtpDeviceFinder.searchHost), PtpDeviceFinder.ssdpPort));
			// A 5 s limit keeps receive from blocking for good if no answer comes.
			s.setSoTimeout(5000);
			DatagramPacket p = new DatagramPacket(new byte[512], 512);
			s.receive(p);
			answer = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
		}
		assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n") && answer.contains("\r\nST: urn:schemas-canon-com:service:ICPO-WFTEOSSystemService:1\r\n"));
		// The 10 skips the 10 characters of "Location: ", and the value ends at the following
		// CRLF.
		URI location = URI.create(answer.substring(answer.indexOf("Location: ") + 10, answer.indexOf("\r\n", answer.indexOf("Location: "))));
		assertEquals(PtpDeviceFinder.searchHost, location.getHost());
		String description;
		// Raw HTTP GET on the Location URL; readAllBytes returns only once the server closes the
		// connection.
		try (Socket c = new Socket(location.getHost(), location.getPort())) {
			c.getOutputStream().write(("GET " + location.getPath() + " HTTP/1.1\r\nHost: " + location.getAuthority() + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			InputStream in = c.getInputStream();
			description = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertTrue(description, description.contains("<modelName>" + camera.model + "</modelName>"));
	}

	@Test
	public void aClientThatLeavesBeforeItsFirstCommandDoesNotKeepOthersOut() throws Exception {
		startServer();
		// Both sockets close at the end of the try block, after the handshake and before any
		// command is sent.
		try (Socket command = new Socket(PtpDeviceFinder.searchHost, PtpDeviceFinder.ptpIpPort); Socket event = new Socket(PtpDeviceFinder.searchHost, PtpDeviceFinder.ptpIpPort)) {
			command.getOutputStream().write(ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN).putInt(30).putInt(1).array());	// Init Command Request, no name
			// The command channel's answer is read before the event channel opens, since the
			// PTP/IP handshake orders the two channels.
			command.getInputStream().readNBytes(34);
			event.getOutputStream().write(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(12).putInt(3).putInt(1).array());	// Init Event Request
			event.getInputStream().readNBytes(8);
		}
		assertTrue(host.waitFor(() -> (b = search(4)) != null, 30000));	// A answers no search while it has a client
		// The second client must get a full session, not only a search answer.
		assertTrue(b.initDevice(host.app, null, null, null, null, null, null, null));
		assertEquals(camera.model, b.getSession().getInfo().model);
	}

	@Test
	public void onceTheServerStopsTheSearchFindsNothing() {
		startServer();
		assertNotNull(search(4));
		a.post(new ResetTask(a));
		// Both the running flag and the server field must clear, so the server is fully torn down
		// before the search.
		assertTrue(host.waitFor(() -> !a.ptpIpServerRunning && (a.ptpIpServer == null), 20000));
		assertNull(search(4 | 8));
	}
}
