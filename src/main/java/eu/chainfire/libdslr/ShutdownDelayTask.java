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
		DslrController target = camera;
		long l = SystemClock.uptimeMillis() + 3000L;
		target.register(0, this.handler, null);
		if (target.autoFocus) {
			if (target.handler == this.handler) {
				target.handler = null;
				target.eventListener = null;
				if (this.delayMs <= 0) {
					target.idleDeadline = (2000L + SystemClock.uptimeMillis());
				} else {
					target.idleDeadline = SystemClock.uptimeMillis() + this.delayMs;
					l = SystemClock.uptimeMillis() + 3000L + (this.delayMs - 2000);
				}
				target.session.releaseBitmaps();
			}
		}
		target.shutdownDeadline = l;
		target.currentActivity = this.activity;
	}
}
