/*
 * Connects the app to a USB camera and turns live view on by setting the controller's field. It
 * then collects the size of each delivered frame until at least three have arrived, and checks
 * every one against the camera's live view width and height.
 */
package eu.chainfire.libdslr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.chainfire.remoterelease.R;
import stubs.AppHost;
import stubs.EosCameraStandIn;
import stubs.UsbCamera;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	private final AppHost host = new AppHost();
	private final EosCameraStandIn camera = new EosCameraStandIn();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void liveViewFramesArriveWithTheCamerasSize() {
		UsbCamera.attach(host.app, camera, true);
		host.start();
		assertTrue(host.waitFor(() -> host.text(R.id.text_model).equals(camera.model), 60000));
		List<String> sizes = new ArrayList<String>();
		DslrController controller = host.serviceController.get().getMainThread();
		// The controller delivers frames through this handler, so the listener runs on the main
		// looper.
		controller.handler = new Handler(Looper.getMainLooper());
		controller.frameListener = frame -> {
			sizes.add(frame.bitmap.getWidth() + "x" + frame.bitmap.getHeight());
			assertTrue(frame.bitmap.isMutable());	// the bitmap pool decodes later frames into it
			// Each frame is handed back once its size is noted, so its bitmap can be reused for
			// the next frame.
			frame.release();
		};
		controller.liveViewEnabled = true;
		// Three frames show that live view keeps running beyond one frame, and the loop below
		// checks each of them, not only the first.
		assertTrue(host.waitFor(() -> sizes.size() >= 3, 30000));
		for (String size : sizes) assertEquals(camera.liveViewWidth + "x" + camera.liveViewHeight, size);
	}
}
