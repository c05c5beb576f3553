/*
 * Runs the app against a simulated EOS body served over Wi-Fi. The tests cover discovery and
 * connection, a shutter tap that yields the first file, a camera that keeps the description
 * connection open, and a link that drops mid-transfer. A last test uses a camera paired with
 * another phone, which must get no connection.
 */
package eu.chainfire.remoterelease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppHost;
import stubs.EosCameraStandIn;
import stubs.WifiCamera;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectTest {
	private final AppHost host = new AppHost();
	private final EosCameraStandIn camera = new EosCameraStandIn();
	private final WifiCamera wifi = new WifiCamera(camera);

	@After
	public void stop() {
		host.stop();
		wifi.close();
	}

	@Test
	public void theAppFindsTheCameraBySsdpShowsItsValuesAndShoots() throws Exception {
		camera.model = "Canon EOS 6D";
		camera.setProperty(EosCameraStandIn.ISO, 0x58);
		wifi.start();
		host.start();
		assertTrue(host.waitFor(() -> host.text(R.id.text_iso).equals("ISO 400"), 60000));
		assertEquals("Canon EOS 6D", host.text(R.id.text_model));
		assertEquals(1, wifi.connections);

		host.tap(R.id.image_shutter);
		StringBuilder toasts = new StringBuilder();
		assertTrue(host.waitFor(() -> toasts.append(host.newToasts()).indexOf("[toast] IMG_0001") >= 0, 20000));
	}

	@Test
	public void aCameraThatKeepsTheDescriptionsConnectionOpenIsFound() throws Exception {
		wifi.keepAlive = true;
		wifi.start();
		host.start();
		assertTrue(host.waitFor(() -> host.text(R.id.text_model).equals(camera.model), 60000));
	}

	@Test
	public void aConnectionThatDropsInTheMiddleOfAnEventListGivesTheCommunicationError() throws Exception {
		wifi.start();
		host.start();
		assertTrue(host.waitFor(() -> host.text(R.id.text_model).equals(camera.model), 60000));
		wifi.dropInData = 0x9116;
		assertTrue(host.waitFor(() -> (host.dialog() != null) && host.dialogMessage().startsWith("A communication error has occurred !"), 30000));
	}

	@Test
	public void aCameraPairedWithAnotherPhoneGivesThePairedElsewhereMessage() throws Exception {
		wifi.targetId = "12345678-1234-1234-1234-123456789ABC";
		wifi.start();
		host.start();
		assertTrue(host.waitFor(() -> host.dialog() != null && host.dialogMessage().startsWith("A Wi-Fi camera was found, but it was already paired"), 60000));
		assertEquals("", host.text(R.id.text_model));
		// Zero connections: the app must stop at discovery when the camera targets another id.
		assertEquals(0, wifi.connections);
	}
}
