/*
 * Attaches a simulated EOS body over USB before launch. The first test checks that its property
 * codes appear as text and that a later change reaches the screen. The second attaches without
 * permission and expects a connection only once permission is granted.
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
import stubs.UsbCamera;

@RunWith(RobolectricTestRunner.class)
public class UsbConnectTest {
	private final AppHost host = new AppHost();
	private final EosCameraStandIn camera = new EosCameraStandIn();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void theCameraValuesShowOnTheScreenAndFollowItsChanges() {
		camera.model = "Canon EOS 5D Mark III";
		// The expected texts below pair these codes: shutter 0x10 as 30", aperture 0x40 as f/11,
		// ISO 0x58 as ISO 400 and drive 0x01 as Continuous Shooting.
		camera.setProperty(EosCameraStandIn.SHUTTER, 0x10);
		camera.setProperty(EosCameraStandIn.APERTURE, 0x40);
		camera.setProperty(EosCameraStandIn.ISO, 0x58);
		camera.setProperty(EosCameraStandIn.DRIVE, 0x01);
		UsbCamera.attach(host.app, camera, true);
		host.start();
		assertTrue(host.waitFor(() -> host.text(R.id.text_mode).equals("Continuous Shooting"), 60000));
		assertEquals("Canon EOS 5D Mark III", host.text(R.id.text_model));
		assertEquals("30\"", host.text(R.id.text_shutter));
		assertEquals("f/11", host.text(R.id.text_aperture));
		assertEquals("ISO 400", host.text(R.id.text_iso));
		assertTrue(host.visible(R.id.image_shutter) && host.visible(R.id.button_autofocus) && host.visible(R.id.button_spam));
		assertEquals(null, host.dialog());

		// setProperty marks ISO as changed, so the next GetEvent reply reports it and the screen
		// must update on the same connection.
		camera.setProperty(EosCameraStandIn.ISO, 0x60);
		assertTrue(host.waitFor(() -> host.text(R.id.text_iso).equals("ISO 800"), 10000));
	}

	@Test
	public void withoutPermissionTheAppAsksAndConnectsOnceItIsGranted() {
		UsbCamera.attach(host.app, camera, false);
		host.start();
		assertTrue(host.waitFor(() -> host.dialog() != null && host.dialogMessage().startsWith("Could not find"), 60000));
		assertEquals("", host.text(R.id.text_model));
		// The test expects this grant to answer exactly one waiting request.
		assertEquals(1, UsbCamera.answerPermission(host.app, true));
		assertTrue(host.waitFor(() -> host.text(R.id.text_model).equals(camera.model), 60000));
		assertEquals(null, host.dialog());
	}
}
