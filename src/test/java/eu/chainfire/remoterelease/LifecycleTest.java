/*
 * Runs the app with a USB camera through Back, Home, reopening from the notification, USB attach
 * and detach, a camera that stops answering, a throwing camera task and a camera lacking some
 * operations. Each path is checked by what the camera reports afterwards (remote mode, UI lock,
 * open session), by the notification and by the app's exit status.
 */
package eu.chainfire.remoterelease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import android.hardware.usb.UsbDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppHost;
import stubs.EosCameraStandIn;
import stubs.UsbCamera;

/** Leaving and reopening the app, USB attach and detach while it runs, and the error messages that end it */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
	private final AppHost host = new AppHost();
	private final EosCameraStandIn camera = new EosCameraStandIn();

	@After
	public void stop() {
		host.stop();
	}

	private UsbDevice connect() {
		UsbDevice device = UsbCamera.attach(host.app, camera, true);
		host.start();
		assertTrue(host.waitFor(() -> host.text(R.id.text_model).equals(camera.model), 60000));
		return device;
	}

	private boolean showsMessage(String start) {
		// Both the dialog and its message must exist before the prefix is compared.
		return (host.dialog() != null) && (host.dialogMessage() != null) && host.dialogMessage().startsWith(start);
	}

	@Test
	public void backShutsTheCameraSessionDownAndTheServiceStopsAfterTheDelay() {
		connect();
		// A connected session puts the camera into remote mode, which Back must undo later.
		assertTrue(camera.isRemoteMode());
		host.back();
		assertFalse(host.waitFor(() -> host.exitStatus != null, 1500));	// the service waits out the shutdown delay
		assertTrue(host.activity().isDestroyed());
		// The notification stays up while the service waits before stopping.
		assertNotNull(host.notification());
		assertTrue(host.waitFor(() -> host.exitStatus != null, 10000));
		assertEquals(Integer.valueOf(0), host.exitStatus);
		assertNull(host.notification());
		// After a clean stop the camera is out of remote mode and its UI is unlocked.
		assertFalse(camera.isRemoteMode());
		assertFalse(camera.isUiLocked());
	}

	@Test
	public void theNotificationReopensTheAppBeforeTheServiceStops() {
		connect();
		RemoteReleaseActivity left = host.activity();
		host.back();
		assertTrue(host.waitFor(() -> host.activity().isDestroyed(), 5000));
		// Tapping the notification during the delay must bring up a new activity on the same
		// camera.
		host.tapNotification();
		assertTrue(host.waitFor(() -> (host.activity() != left) && host.text(R.id.text_model).equals(camera.model), 30000));
		assertFalse(host.waitFor(() -> host.exitStatus != null, 4000));	// past the shutdown delay of the activity that left
		assertNotNull(host.notification());
		// The reopened app keeps the camera session, so remote mode stays on.
		assertTrue(camera.isRemoteMode());
	}

	@Test
	public void afterHomeAndBackToTheAppTheCameraStillShoots() {
		connect();
		host.guard(() -> host.activityController.userLeaving().pause().stop());	// the Home key
		// The app runs for half a second in the background before it comes back.
		host.waitFor(() -> false, 500);
		host.guard(() -> host.activityController.restart().resume());
		// The activity must reconnect and report ready before the shutter is tapped.
		assertTrue(host.waitFor(() -> host.activity().isConnectedAndReady(), 30000));
		host.tap(R.id.image_shutter);
		assertTrue(host.waitFor(() -> camera.getShots().size() == 1, 15000));
	}

	@Test
	public void aCameraAttachedWhileTheAppRunsIsConnected() {
		host.start();
		// With no camera attached, the app shows its "Could not find" message and opens no
		// session.
		assertTrue(host.waitFor(() -> showsMessage("Could not find"), 60000));
		assertFalse(camera.isSessionOpen());
		UsbCamera.attach(host.app, camera, true);
		// Attaching the camera while that message shows is enough to reach remote mode.
		assertTrue(host.waitFor(() -> camera.isRemoteMode(), 30000));
	}

	@Test
	public void detachingTheConnectedCameraEndsTheActivity() {
		UsbDevice device = connect();
		UsbCamera.detach(host.app, device);
		assertTrue(host.waitFor(() -> host.activity().isDestroyed(), 20000));
	}

	@Test
	public void aCommunicationErrorShowsItsMessageAndOkEndsTheApp() {
		connect();
		// Once the camera stops answering, the app must time out and show its error, within 40 s.
		camera.stopAnswering = true;
		assertTrue(host.waitFor(() -> showsMessage("A communication error has occurred !"), 40000));
		assertTrue(host.clickDialogButton("OK"));
		assertTrue(host.waitFor(() -> host.exitStatus != null, 5000));
		assertEquals(Integer.valueOf(0), host.exitStatus);
	}

	@Test
	public void aCameraTaskThatThrowsStillReleasesTheCamera() {
		connect();
		// An exception thrown by a posted task must still let the camera thread release the
		// camera.
		host.serviceController.get().getMainThread().post(() -> { throw new IllegalStateException("a failing camera task"); });
		assertTrue(host.waitFor(() -> !camera.isRemoteMode(), 10000));
	}

	@Test
	public void aCameraThatIsNotAnEosIsNotSupportedAndOkEndsTheApp() {
		// Without operations 0x9114, 0x9115 and 0x9153, the app must reject the camera as
		// unsupported.
		camera.operations = Arrays.stream(camera.operations).filter(op -> (op != 0x9114) && (op != 0x9115) && (op != 0x9153)).toArray();
		UsbCamera.attach(host.app, camera, true);
		host.start();
		assertTrue(host.waitFor(() -> showsMessage("The connected device is not supported"), 30000));
		assertTrue(host.clickDialogButton("OK"));
		assertTrue(host.waitFor(() -> host.exitStatus != null, 5000));
		assertEquals(Integer.valueOf(0), host.exitStatus);
	}
}
