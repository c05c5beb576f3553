package eu.chainfire.libdslr;

final class ApplyRemoteOptionsTask extends CameraTask {
	private final boolean enabled;
	private final boolean forced;
	final DslrBinder owner6;

	ApplyRemoteOptionsTask(DslrBinder binder, DslrBinder owner, DslrController controller,
									boolean enabled, boolean forced) {
        super(binder, controller);
		this.owner6 = owner;
		this.enabled = enabled;
		this.forced = forced;
	}

	public final void applyToCamera(DslrController camera) {
    	camera.pressRecord(this.enabled, this.forced);
	}
}
