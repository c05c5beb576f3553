/*
 * Query reporting as a Boolean whether the camera's session field is non-null.
 */
package eu.chainfire.libdslr;

final class ConnectedCheck extends CameraQuery {
	ConnectedCheck(DslrBinder binder, DslrController camera) {
		super(binder, camera);
	}

	public final Object queryCamera(DslrController camera) {
		return camera.session != null;
	}
}
