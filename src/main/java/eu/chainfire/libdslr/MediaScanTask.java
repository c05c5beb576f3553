package eu.chainfire.libdslr;

import android.media.MediaScannerConnection;

/**
 * Asks the media scanner to scan a single file
 */
final class MediaScanTask implements Runnable {
    final Controller session;
    private final String path;

    MediaScanTask(Controller session, String path) {
        this.session = session;
        this.path = path;
    }

    /**
     * Start task
     */
    @Override
    public final void run() {
        try {
            MediaScannerConnection.scanFile(session.context, new String[]{path}, null, null);
        } catch (Exception e) {
        }
    }
}
