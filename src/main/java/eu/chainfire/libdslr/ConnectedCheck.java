package eu.chainfire.libdslr;

final class ConnectedCheck extends CameraQuery {
	final DslrBinder owner4;

	ConnectedCheck(DslrBinder binder,
			DslrBinder owner, DslrController camera) {
		super(binder, camera);
		this.owner4 = owner;
	}

	public final Object queryCamera(DslrController camera) {
		return Boolean.valueOf(camera.session != null);
	}
}
