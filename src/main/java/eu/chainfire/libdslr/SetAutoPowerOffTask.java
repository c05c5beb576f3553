package eu.chainfire.libdslr;

final class SetAutoPowerOffTask extends CameraTask {
	private final boolean enabled;
	private final int timeout;

	SetAutoPowerOffTask(DslrBinder binder, DslrController controller, boolean enabled) {
		super(binder, controller);
		this.enabled = enabled;
		this.timeout = 0;
	}

	public final void applyToCamera(DslrController camera) {
		camera.halfPress(this.enabled, this.timeout);
	}
}
