package eu.chainfire.libdslr;

final class SetAutoPowerOffTask extends CameraTask {
	private final boolean enabled;
	private final int mode;
	final DslrBinder owner7;

	SetAutoPowerOffTask(DslrBinder binder, DslrBinder owner, DslrController controller, boolean enabled) {
		super(binder, controller);
		this.owner7 = owner;
		this.enabled = enabled;
		this.mode = 0;
	}

	public final void applyToCamera(DslrController camera) {
		camera.halfPress(this.enabled, this.mode);
	}
}
