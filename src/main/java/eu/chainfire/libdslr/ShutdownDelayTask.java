/*
 * Camera task that schedules a camera's shutdown, by default 3000 ms ahead, and stores the
 * activity. When live view is on and the camera's handler is this task's, it also detaches that
 * handler, sets idleDeadline and releases the session's bitmaps.
 */
package eu.chainfire.libdslr;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;

final class ShutdownDelayTask extends CameraTask {
	private final int delayMs;
	private final Handler handler;
	private final Activity activity;

	ShutdownDelayTask(DslrBinder binder, DslrController controller, Handler handler, int delayMs, Activity activity) {
		super(binder, controller);
		this.handler = handler;
		this.delayMs = delayMs;
		this.activity = activity;
	}

	public final void applyToCamera(DslrController camera) {
		long l = SystemClock.uptimeMillis() + 3000L;
		camera.register(0, this.handler, null);
		if (camera.liveViewEnabled) {
			if (camera.handler == this.handler) {
				camera.handler = null;
				camera.frameListener = null;
				if (this.delayMs <= 0) {
					camera.idleDeadline = (2000L + SystemClock.uptimeMillis());
				} else {
					camera.idleDeadline = SystemClock.uptimeMillis() + this.delayMs;
					// Shutdown lands 1000 ms after idle: delayMs 5000 gives idle at now+5000 and
					// shutdown at now+6000.
					l = SystemClock.uptimeMillis() + 3000L + (this.delayMs - 2000);
				}
				camera.session.releaseBitmaps();
			}
		}
		camera.shutdownDeadline = l;
		camera.currentActivity = this.activity;
	}
}
