/*
 * Camera task that, when run on its camera's thread, calls pressRecord with the enabled and forced
 * flags captured at construction.
 */
package eu.chainfire.libdslr;

final class ContinuousCaptureTask extends CameraTask {
	private final boolean enabled;
	private final boolean forced;

	ContinuousCaptureTask(DslrBinder binder, DslrController controller,
									boolean enabled, boolean forced) {
        super(binder, controller);
		this.enabled = enabled;
		this.forced = forced;
	}

	public final void applyToCamera(DslrController camera) {
    	camera.pressRecord(this.enabled, this.forced);
	}
}
