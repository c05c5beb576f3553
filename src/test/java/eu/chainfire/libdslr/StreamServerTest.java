/*
 * Takes one picture through the shutter button, then starts a StreamServer on the camera's
 * controller. An HTTP client reads the picture by its handle twice: first whole, with status 200,
 * then from a third of its length on through a Range header, with status 206 and exactly the
 * remaining bytes. The server is shut down whatever the outcome.
 */
package eu.chainfire.libdslr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.chainfire.remoterelease.R;
import stubs.AppHost;
import stubs.EosCameraStandIn;
import stubs.UsbCamera;

@RunWith(RobolectricTestRunner.class)
public class StreamServerTest {
	private final AppHost host = new AppHost();
	private final EosCameraStandIn camera = new EosCameraStandIn();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void aPictureStreamsWholeAndFromARange() throws Exception {
		camera.imageWidth = 3000;
		camera.imageHeight = 2000;
		UsbCamera.attach(host.app, camera, true);
		host.start();
		assertTrue(host.waitFor(() -> host.text(R.id.text_model).equals(camera.model), 60000));
		// A press followed by a release makes a single shot.
		host.touch(R.id.image_shutter, MotionEvent.ACTION_DOWN);
		host.touch(R.id.image_shutter, MotionEvent.ACTION_UP);
		assertTrue(host.waitFor(() -> camera.getShots().size() == 1, 10000));
		EosCameraStandIn.Shot shot = camera.getShots().get(0);
		StreamServer server = new StreamServer(host.serviceController.get().getMainThread());
		try {
			// The request path is the shot's object handle on the port the server socket is bound
			// to.
			String url = "http://127.0.0.1:" + server.serverSocket.getLocalPort() + "/" + shot.handle;
			HttpURLConnection whole = (HttpURLConnection)new URL(url).openConnection();
			assertEquals(200, whole.getResponseCode());
			assertArrayEquals(shot.data, whole.getInputStream().readAllBytes());
			// An open-ended range starting at a third: a 9000-byte picture gives bytes=3000-, and
			// bytes 3000 to 8999 are expected back.
			int from = shot.data.length / 3;
			HttpURLConnection part = (HttpURLConnection)new URL(url).openConnection();
			part.setRequestProperty("Range", "bytes=" + from + "-");
			assertEquals(206, part.getResponseCode());
			assertArrayEquals(Arrays.copyOfRange(shot.data, from, shot.data.length), part.getInputStream().readAllBytes());
		} finally {
			// Shutting down in finally frees the socket even when an assertion fails.
			server.shutdown();
		}
	}
}
