/*
 * Handles a camera request to transfer an object. Depending on the controller's deviceType, it
 * either stores the object in the catalog and sends command 0x9117, or sends 0x9118 without
 * storing. Afterwards, in every mode except CAMERA, it asks the catalog for the item and its
 * thumbnail.
 */
package eu.chainfire.libdslr;

final class StoreRequestListener implements TransferRequestListener {
    final DslrController controller;

    StoreRequestListener(DslrController controller) { this.controller = controller; }

    public final void onTransferRequest(long objectId, long size, String filename) {
        PtpDeviceFinder.log("[STORAGE] Request store: " + filename);
        if (controller.deviceType == StorageMode.DEVICE ||
                controller.deviceType == StorageMode.BOTH ||
                (controller.deviceType == StorageMode.BOTH_JPEG && filename.toUpperCase().endsWith(".JPG"))) {
            // initialized is true only while the item is stored; the finally block resets it even
            // if storing or the command throws.
            controller.initialized = true;
            try {
                controller.catalog.storeItem(controller, objectId, size, controller.cameraInfo.getInfo().serialNumber, filename);
                controller.camera.sendCommand(0x9117, objectId);
            } finally {
                controller.initialized = false;
            }
            DslrController.reapplySettings(controller);
        } else {
            controller.camera.sendCommand(0x9118, objectId);
        }
        if (controller.deviceType != StorageMode.CAMERA)
            controller.catalog.fetchItem(controller, objectId, size, controller.cameraInfo.getInfo().serialNumber, filename);
    }
}
