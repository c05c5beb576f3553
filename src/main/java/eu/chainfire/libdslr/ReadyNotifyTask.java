package eu.chainfire.libdslr;

final class ReadyNotifyTask implements Runnable {
    private final CameraCallbackFive callback;
    final DslrController controller;

    ReadyNotifyTask(DslrController controller, CameraCallbackFive callback) {
        this.controller = controller;
        this.callback = callback;
    }

    public final void run() {
        callback.onDeviceCheck(controller.cameraModel);
    }
}
