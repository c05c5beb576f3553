/*
 * Drives the remote release screen through shutter touches and button taps against a USB camera.
 * The checks cover single shots, bulb held by the finger, continuous bursts, refused releases, the
 * auto-focus toggle and spam mode. The run helper steps the app until a condition holds. While it
 * waits it gathers each toast into one string and each status line into a list, so texts that show
 * only briefly can still be checked afterwards. The last test calls the activity's property
 * handler directly, with no camera.
 */
package eu.chainfire.remoterelease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AppHost;
import stubs.EosCameraStandIn;
import stubs.UsbCamera;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
	private final AppHost host = new AppHost();
	private final EosCameraStandIn camera = new EosCameraStandIn();
	private final List<String> statuses = new ArrayList<String>();
	private String toasts = "";

	@After
	public void stop() {
		host.stop();
	}

	private void connect() {
		UsbCamera.attach(host.app, camera, true);
		host.start();
		// The mode text is filled only once the camera's properties have been read, so the screen
		// is ready to shoot.
		assertTrue(host.waitFor(() -> host.visible(R.id.image_shutter) && !host.text(R.id.text_mode).isEmpty(), 60000));
		// Toasts from connecting are drained here, so they can't match a later check.
		host.newToasts();
	}

	/** Runs the app until the condition holds, noting each status line and toast shown meanwhile */
	private boolean run(java.util.function.BooleanSupplier condition) {
		return host.waitFor(() -> {
			toasts += host.newToasts();
			return condition.getAsBoolean();
		}, 15000, () -> statuses.add(host.text(R.id.text_status)));
	}

	private boolean toasted(String text) {
		// Each toast is stored with a "[toast] " prefix and a newline, so the full text must
		// match, not only its start.
		return run(() -> toasts.contains("[toast] " + text + "\n"));
	}

	private void shutter(int action) {
		host.touch(R.id.image_shutter, action);
	}

	private void shoot(String name) {
		shutter(MotionEvent.ACTION_DOWN);
		shutter(MotionEvent.ACTION_UP);
		assertTrue(toasted(name));
		// Waiting for an empty status makes the next shot start from idle.
		assertTrue(run(() -> host.text(R.id.text_status).isEmpty()));
	}

	@Test
	public void aSingleShotShowsCapturingAndToastsTheNewFile() {
		connect();
		shoot("IMG_0001");
		assertTrue(statuses.contains("Capturing ..."));
		shoot("IMG_0002");
		assertEquals(2, camera.getShots().size());
	}

	@Test
	public void bulbExposesWhileTheShutterIsHeldAndCountsItsSeconds() {
		// The shutter is set to bulb before connecting, so the screen shows BULB from the start.
		camera.setProperty(EosCameraStandIn.SHUTTER, EosCameraStandIn.BULB);
		connect();
		assertEquals("BULB", host.text(R.id.text_shutter));
		shutter(MotionEvent.ACTION_DOWN);
		assertTrue(run(() -> host.text(R.id.text_status).equals("Capturing ... 1 s")));
		shutter(MotionEvent.ACTION_MOVE);	// the finger moves while it holds the shutter
		// A move while held must not end the exposure: counting goes on to 2 s.
		assertTrue(run(() -> host.text(R.id.text_status).equals("Capturing ... 2 s")));
		assertTrue(camera.isBulbRunning());
		shutter(MotionEvent.ACTION_UP);
		assertTrue(toasted("IMG_0001"));
		assertTrue(run(() -> host.text(R.id.text_status).isEmpty()));
		assertFalse(camera.isBulbRunning());
	}

	@Test
	public void continuousShootsWhileTheShutterIsHeldAndStopsOnRelease() {
		camera.setProperty(EosCameraStandIn.DRIVE, 0x01);
		connect();
		shutter(MotionEvent.ACTION_DOWN);
		// Holding the shutter in continuous drive gives at least three shots before release.
		assertTrue(run(() -> camera.getShots().size() >= 3));
		shutter(MotionEvent.ACTION_UP);
		assertTrue(run(() -> host.text(R.id.text_status).isEmpty()));
		assertFalse(camera.isShutterHeld());
		int shots = camera.getShots().size();
		// One idle second with no new shots shows the burst really stopped.
		host.waitFor(() -> false, 1000);
		assertEquals(shots, camera.getShots().size());
		// With at least three shots, the toast for the third file must appear.
		assertTrue(toasted("IMG_0003"));
	}

	@Test
	public void aRefusedReleaseToastsCaptureFailedAndClearsTheStatus() {
		camera.refuseReleases = true;
		connect();
		shutter(MotionEvent.ACTION_DOWN);
		shutter(MotionEvent.ACTION_UP);
		assertTrue(toasted("Capture failed !"));
		assertEquals("", host.text(R.id.text_status));
		assertTrue(camera.getShots().isEmpty());
	}

	@Test
	public void aRefusedContinuousReleaseToastsTheLongerText() {
		camera.refuseReleases = true;
		camera.setProperty(EosCameraStandIn.DRIVE, 0x05);
		connect();
		shutter(MotionEvent.ACTION_DOWN);
		// A continuous drive mode fails on the press itself, and its toast text is longer than the
		// single-shot one.
		assertTrue(toasted("Capture failed ! Maybe your device does not support remote continuous shooting ?"));
		assertEquals("", host.text(R.id.text_status));
	}

	@Test
	public void theAutoFocusButtonTogglesAndTheReleasesFollowIt() {
		connect();
		host.tap(R.id.button_autofocus);
		assertEquals("Auto-Focus: Disabled", host.text(R.id.button_autofocus));
		shoot("IMG_0001");
		// The camera records whether each release asked for auto-focus, and this checks the last
		// one.
		assertEquals(Boolean.FALSE, camera.lastReleaseAutoFocus());
		host.tap(R.id.button_autofocus);
		assertEquals("Auto-Focus: Enabled", host.text(R.id.button_autofocus));
		shoot("IMG_0002");
		assertEquals(Boolean.TRUE, camera.lastReleaseAutoFocus());
	}

	@Test
	public void withSpamABulbRunsAfterTheShutterIsLetGoUntilItIsPressedAgain() {
		camera.setProperty(EosCameraStandIn.SHUTTER, EosCameraStandIn.BULB);
		connect();
		host.tap(R.id.button_spam);
		// One tap flips shutterReleaseOnUp from its starting true to false, which
		// SpamTouchListener labels "Spam: Enabled".
		assertEquals("Spam: Enabled", host.text(R.id.button_spam));
		shutter(MotionEvent.ACTION_DOWN);
		shutter(MotionEvent.ACTION_UP);
		// With spam on, the bulb keeps counting after the finger lifts.
		assertTrue(run(() -> host.text(R.id.text_status).equals("Capturing ... 1 s")));
		assertTrue(camera.isBulbRunning());
		shutter(MotionEvent.ACTION_DOWN);
		// A second press and release ends the bulb, and the picture is saved.
		shutter(MotionEvent.ACTION_UP);
		assertTrue(toasted("IMG_0001"));
		assertFalse(camera.isBulbRunning());
		host.tap(R.id.button_spam);
		assertEquals("Spam: Disabled", host.text(R.id.button_spam));
	}

	@Test
	public void theDriveModeAndShutterSpeedChooseTheCaptureKind() {
		// The activity is built without connecting, so only its property handling is tested.
		RemoteReleaseActivity activity = Robolectric.buildActivity(RemoteReleaseActivity.class).create().get();
		for (int mode : new int[] { 0x01, 0x04, 0x05, 0x07 }) {
			activity.onPropertyChanged(0xD106, mode);
			assertTrue(activity.continuousMode);
		}
		for (int mode : new int[] { 0x00, 0x02, 0x06, 0x10, 0x14 }) {
			activity.onPropertyChanged(0xD106, mode);
			assertFalse(activity.continuousMode);
		}
		// Only 0x0C counts as bulb; another shutter value turns bulb mode back off.
		activity.onPropertyChanged(0xD102, 0x0C);
		assertTrue(activity.bulbMode);
		activity.onPropertyChanged(0xD102, 0x10);
		assertFalse(activity.bulbMode);
	}
}
