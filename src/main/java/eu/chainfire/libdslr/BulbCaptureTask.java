/*
 * Camera task that, when run on its camera's thread, calls pressShutter with the enabled and
 * forced flags captured at construction.
 */
package eu.chainfire.libdslr;

final class BulbCaptureTask extends CameraTask {
    private final boolean enabled;
    private final boolean forced;

    BulbCaptureTask(DslrBinder binder, DslrController controller,
									boolean enabled, boolean forced) {
        super(binder, controller);
        this.enabled = enabled;
        this.forced = forced;
    }

    public final void applyToCamera(DslrController camera) {
    	camera.pressShutter(this.enabled, this.forced);
    }
}
