/*
 * Runnable that passes a single file path to the Android media scanner using the controller's
 * context. Any exception from the scan request is swallowed, so it cannot end the thread running
 * the task.
 */
package eu.chainfire.libdslr;

import android.media.MediaScannerConnection;

/**
 * Asks the media scanner to scan a single file
 */
final class MediaScanTask implements Runnable {
    final Controller controller;
    private final String path;

    MediaScanTask(Controller controller, String path) {
        this.controller = controller;
        this.path = path;
    }

    /**
     * Start task
     */
    @Override
    public final void run() {
        try {
            MediaScannerConnection.scanFile(controller.context, new String[]{path}, null, null);
        } catch (Exception e) {
        }
    }
}
