package eu.chainfire.libdslr;

final class GetPropertyQuery extends CameraQuery {
    final DslrBinder owner9;

    GetPropertyQuery(DslrBinder binder, DslrBinder owner, DslrController camera) {
        super(binder, camera);
        this.owner9 = owner;
    }

    public final Object queryCamera(DslrController camera) {
        return camera.cameraInfo.getInfo();
    }
}
