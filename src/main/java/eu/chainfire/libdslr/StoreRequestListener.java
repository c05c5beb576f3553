package eu.chainfire.libdslr;

final class StoreRequestListener implements MessageListener {
    final DslrController controller;

    StoreRequestListener(DslrController controller) { this.controller = controller; }

    public final void onMessage(long action, long slot, String filename) {
        PtpDeviceFinder.log("[STORAGE] Request store: " + filename);
        if (controller.deviceType == StorageMode.DEVICE ||
                controller.deviceType == StorageMode.BOTH ||
                (controller.deviceType == StorageMode.BOTH_JPEG && filename.toUpperCase().endsWith(".JPG"))) {
            controller.initialized = true;
            try {
                controller.callback.storeItem(controller, action, slot, controller.cameraInfo.getInfo().serialNumber, filename);
                controller.camera.sendCommand(0x9117, action);
            } finally {
                controller.initialized = false;
            }
            DslrController.reapplySettings(controller);
        } else {
            controller.camera.sendCommand(0x9118, action);
        }
        if (controller.deviceType != StorageMode.CAMERA)
            controller.callback.fetchItem(controller, action, slot, controller.cameraInfo.getInfo().serialNumber, filename);
    }
}
