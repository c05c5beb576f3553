/*
 * Query whose result is whatever getInfo returns from the camera's cameraInfo field.
 */
package eu.chainfire.libdslr;

final class DeviceInfoQuery extends CameraQuery {
    DeviceInfoQuery(DslrBinder binder, DslrController camera) {
        super(binder, camera);
    }

    public final Object queryCamera(DslrController camera) {
        return camera.cameraInfo.getInfo();
    }
}
