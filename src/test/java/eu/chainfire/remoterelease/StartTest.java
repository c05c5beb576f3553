/*
 * Checks the two ways that startup can end the app: OK on the not-found dialog when no camera is
 * simulated, and Back on the searching dialog. Both must leave a trapped exit status and a
 * finishing activity.
 */
package eu.chainfire.remoterelease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void withNoCameraTheNoCameraMessageShowsAndOkEndsTheApp() {
		host.start();
		assertTrue(host.waitFor(() -> (host.dialogMessage() != null) && host.dialogMessage().startsWith("Could not find a compatible camera on either Wi-Fi or USB."), 60000));
		host.clickDialogButton("OK");
		// Only steps the looper for a second, so the exit that the OK click triggers gets noted in
		// exitStatus.
		host.waitFor(() -> false, 1000);
		assertEquals(Integer.valueOf(0), host.exitStatus);
		assertTrue(host.activity().isFinishing());
	}

	@Test
	public void backOnTheConnectionDialogCancelsTheSearchAndEndsTheApp() {
		host.start();
		assertTrue(host.waitFor(() -> "Searching for devices ...".equals(host.dialogMessage()), 30000));
		host.back();
		assertTrue(host.waitFor(() -> host.exitStatus != null, 30000));
		assertTrue(host.activity().isFinishing());
	}
}
