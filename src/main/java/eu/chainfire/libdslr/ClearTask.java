/*
 * Background job for capped storage that deletes everything under the storage root while keeping
 * the root folder. It then sets the manager's scanComplete flag under its lock, so isScanComplete
 * reports true.
 */
package eu.chainfire.libdslr;

import java.io.File;

/**
 * Clears the storage folder in the background
 */
final class ClearTask implements Runnable {
    final StorageManager storageManager;

    ClearTask(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    @Override
    public final void run() {
        storageManager.deleteTree(new File(storageManager.path), false);

        // scan complete
        synchronized (storageManager.lock) {
            storageManager.scanComplete = true;
        }
    }
}
