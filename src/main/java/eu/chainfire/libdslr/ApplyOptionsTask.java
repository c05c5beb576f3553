package eu.chainfire.libdslr;

final class ApplyOptionsTask extends CameraTask {
    private final boolean enabled;
    private final boolean forced;
    final DslrBinder owner5;

    ApplyOptionsTask(DslrBinder binder, DslrBinder owner, DslrController controller,
									boolean enabled, boolean forced) {
        super(binder, controller);
        this.owner5 = owner;
        this.enabled = enabled;
        this.forced = forced;
    }

    public final void applyToCamera(DslrController camera) {
    	camera.pressShutter(this.enabled, this.forced);
    }
}
