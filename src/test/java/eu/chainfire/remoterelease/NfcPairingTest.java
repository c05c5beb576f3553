/*
 * Drives NFC pairing against a simulated camera on a simulated Wi-Fi link. The first test switches
 * the search dialog to NFC and taps a tag URI, then expects the reply to carry the phone's id and
 * the camera's SSID and key before the model shows. The second test's tag has no _nkey, and only
 * the failure toast may follow.
 */
package eu.chainfire.remoterelease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eu.chainfire.libdslr.SettingsCache;
import stubs.AppHost;
import stubs.EosCameraStandIn;
import stubs.NfcTag;
import stubs.WifiCamera;

@RunWith(RobolectricTestRunner.class)
public class NfcPairingTest {
	private final AppHost host = new AppHost();
	private final EosCameraStandIn camera = new EosCameraStandIn();
	private final WifiCamera wifi = new WifiCamera(camera);

	@After
	public void stop() {
		// Destroys the service, which stops the camera threads, and turns off System.exit trapping
		// before the simulated camera's link is closed.
		host.stop();
		wifi.close();
	}

	@Test
	public void aTapJoinsTheCamerasNetworkRepliesWithThePhonesIdAndConnects() throws Exception {
		// the tap must come during the first search (10 s): Robolectric's first activity and dialog take seconds
		ProgressDialog.show(Robolectric.buildActivity(Activity.class).setup().get(), null, null).dismiss();
		camera.model = "Canon EOS 6D";
		wifi.ssid = "EOS6D-123";
		wifi.start();
		host.start();
		assertTrue(host.waitFor(() -> "Searching for devices ...".equals(host.dialogMessage()), 10000));
		assertTrue(host.clickDialogButton("NFC"));
		assertTrue(host.waitFor(() -> "Waiting for NFC tap ...".equals(host.dialogMessage()), 5000));
		// The reply's _id must be the app's own stored uuid, not the tag's 0011223344AB.
		Uri reply = NfcTag.tap(host, "canon-a01://?_id=0011223344AB&_ssid=EOS6D-123&_nkey=abc12345", wifi);
		assertEquals(SettingsCache.getCache(host.app, null).getUuid(), reply.getQueryParameter("_id"));
		assertEquals("EOS6D-123", reply.getQueryParameter("_ssid"));
		assertEquals("abc12345", reply.getQueryParameter("_nkey"));
		assertTrue(host.waitFor(() -> host.text(R.id.text_model).equals("Canon EOS 6D"), 60000));
	}

	@Test
	public void aTagWithoutNetworkKeyGivesTheFailedToast() {
		host.start();
		// Drains the toasts already shown, so the assertion below sees only those the tap
		// produced.
		host.newToasts();
		NfcTag.tap(host, "canon-a01://?_id=0011223344AB&_ssid=EOS6D-123");
		assertEquals("[toast] NFC read/write failed, please try again. Turn camera off and on again if the problem persists.\n", host.newToasts());
	}
}
