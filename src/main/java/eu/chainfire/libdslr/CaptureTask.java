/*
 * Camera task that calls halfPress with the given enabled flag and a timeout always fixed at 0.
 */
package eu.chainfire.libdslr;

final class CaptureTask extends CameraTask {
	private final boolean enabled;
	private final int timeout;

	CaptureTask(DslrBinder binder, DslrController controller, boolean enabled) {
		super(binder, controller);
		this.enabled = enabled;
		this.timeout = 0;
	}

	public final void applyToCamera(DslrController camera) {
		camera.halfPress(this.enabled, this.timeout);
	}
}
