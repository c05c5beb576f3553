/*
 * Broadcast receiver that turns three intents into tasks posted through the controller. The PTP
 * service's Connected broadcast posts a ConnectTask, a USB detach posts a DisconnectTask, and a
 * USB access result posts an AccessGrantedTask when permission was granted. onReceive only decides
 * which task to post; the work is done in those tasks.
 */
package eu.chainfire.libdslr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

final class UsbEventReceiver extends BroadcastReceiver {
    final DslrController controller;

    UsbEventReceiver(DslrController controller) {
        this.controller = controller;
    }

    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("eu.chainfire.libdslr.PTPServiceThread.Connected")) {
            if (!controller.connected) {
                // Skipped while the controller is already connected, so a repeated Connected
                // broadcast does not trigger another connect.
                controller.post(new ConnectTask(this));
            }
        } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            UsbDevice dev = null;
            try {
                // If reading the extra fails, dev stays null, which the check below treats as a
                // match.
                dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            } catch (Exception e) {}
            // A detach disconnects unless the camera's name and the detached device's name are
            // both known and differ; a missing device, a missing name or no camera at all counts
            // as a match.
            boolean ok = true;
            if (controller.camera != null) {
                if (dev == null) ok = true;
                else if (controller.camera.getName() == null) ok = true;
                else if (dev.getDeviceName() == null) ok = true;
                else if (!controller.camera.getName().equals(dev.getDeviceName())) ok = false;
                else ok = true;
            }
            if (ok) {
                controller.post(new DisconnectTask(this));
            }
        } else if (action.equals("eu.chainfire.libdslr.PTPService.USBDeviceAccess")) {
            // An intent without the permission extra is ignored, and an extra set to false posts
            // nothing.
            if (intent.hasExtra("permission")) {
                boolean granted = intent.getBooleanExtra("permission", false);
                if (granted) {
                    controller.post(new AccessGrantedTask(this));
                }
            }
        }
    }
}
