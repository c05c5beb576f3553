package eu.chainfire.libdslr;

final class GetPropertyQuery extends CameraQuery {
    GetPropertyQuery(DslrBinder binder, DslrController camera) {
        super(binder, camera);
    }

    public final Object queryCamera(DslrController camera) {
        return camera.cameraInfo.getInfo();
    }
}
