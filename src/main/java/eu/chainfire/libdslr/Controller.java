package eu.chainfire.libdslr;

import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Singleton class to control our catalog and storage methods
 */
public final class Controller {
    /**
     * Instance - singleton, so we always hold only one reference
     */
    private static Controller instance = null;

    /**
     * Synchronization lock
     */
    private volatile Integer lock = new Integer(0);

    /**
     * All storages: the cache storage first, then one per detected storage path
     */
    private volatile ArrayList<StorageManager> managers = new ArrayList<StorageManager>();

    /**
     * Basic information
     */
    volatile Context context = null;
    private volatile boolean allValid = false;
    private volatile StorageManager cacheManager = null;
    private volatile StorageManager dslrManager = null;
    volatile StorageDatabase database = null;

    /**
     * Checked before scheduling a media scan
     */
    volatile boolean ready = false;

    /**
     * Get instance
     *
     * @return Instance - singleton, so we always hold only one reference
     */
    public static Controller getInstance(Context context) {
        // Stores the application context so the singleton never holds an Activity; later calls
        // ignore their context argument.
        if (instance == null) {
            instance = new Controller(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Private constructor
     */
    private Controller(Context context) {
        this.context = context;
        // Storage paths must be detected before the managers below are built from them.
        StorageDetector.detectStorage(this.context);
        synchronized (lock) {
            // The cache manager is always index 0 of managers.
            cacheManager = new StorageManager(this, this.context.getCacheDir().getAbsolutePath(), "Cache", true);
            managers.add(cacheManager);

            for (int i = 0; i < StorageDetector.storageCount; i++) {
                // Paths already inside the app's own directory are used as they stand; others get
                // a subfolder, e.g. /sdcard becomes /sdcard/DSLRController.
                if (StorageDetector.storagePaths[i].contains("eu.chainfire.dslrcontroller")) {
                    managers.add(new StorageManager(this, StorageDetector.storagePaths[i], StorageDetector.storageLabels[i], false));
                } else {
                    managers.add(new StorageManager(this, StorageDetector.storagePaths[i] + File.separator + "DSLRController", StorageDetector.storageLabels[i], false));
                }
            }
            // The first detected storage becomes the primary store; with none, items go to the
            // cache.
            if (managers.size() > 1) {
                dslrManager = managers.get(1);
            }
        }
        // The database opens on another thread; until StoreInitTask finishes, database is null and
        // ready is false.
        new Thread(new StoreInitTask(this)).start();
    }

    /**
     * Create a new media item and download its data from the camera
     *
     * @param controller Camera controller to source this item from
     * @param objectId Camera object identifier
     * @param size Item size
     * @param serial Serial stored with the item
     * @param fileNameCamera Filename on the camera
     * @param storage Storage to add the item to
     * @return The media item created, or null on error
     */
    private MediaItem createItem(
            DslrController controller, long objectId, long size, String serial, String fileNameCamera, StorageManager storage) {
        MediaItem myItem = new MediaItem(this);
        myItem.serial = serial;
        myItem.fileNameCamera = fileNameCamera;
        myItem.size = size;
        // The type comes from the extension, ignoring case; anything not .JPG or .MOV counts as
        // RAW, including names without an extension.
        if (fileNameCamera.toUpperCase().endsWith(".JPG")) {
            myItem.type = FileType.JPEG;
        } else if (fileNameCamera.toUpperCase().endsWith(".MOV")) {
            myItem.type = FileType.MOV;
        } else {
            myItem.type = FileType.RAW;
        }

        myItem.storage = storage;
        // The item is added before the download; if the download fails it is never registered and
        // null is returned.
        storage.addItem(myItem);

        if (controller.cameraInfo.downloadObject(objectId, size, fileNameCamera, myItem.locationPath)) {
            storage.registerItem(myItem);
        } else {
            myItem = null;
        }

        return myItem;
    }

    /**
     * Attempts to find the media item
     *
     * @param serial Serial of the item
     * @param fileNameCamera Filename
     * @param size Item size
     * @param storage The storage to search, or null to search all storages
     * @return The media item, or null if not found
     */
    private MediaItem findItem(String serial, String fileNameCamera, long size, StorageManager storage) {
        MediaItem myItem = null;

        // A given storage is searched alone; null searches every uncapped storage, then the cache.
        if (storage != null) {
            return storage.findItem(serial, fileNameCamera, size);
        } else {
            synchronized (lock) {
                for (StorageManager manager : managers) {
                    // skip capped storages
                    if (manager.isCapped()) continue;

                    myItem = findItem(serial, fileNameCamera, size, manager);
                    if (myItem != null) {
                        break;
                    }
                }
                // The cache is the first entry of managers, so this extra pass only finds
                // something when it was skipped as capped.
                if (myItem == null) {
                    myItem = findItem(serial, fileNameCamera, size, cacheManager);
                }
            }
        }

        return myItem;
    }

    /**
     * Attempts to store an item from the camera
     *
     * @param controller Camera controller to source this item from
     * @param objectId Camera object identifier
     * @param size Item size
     * @param serial Serial stored with the item
     * @param fileNameCamera Filename on the camera
     * @return The media item created, or null on error
     */
    public final MediaItem storeItem(
            DslrController controller, long objectId, long size, String serial, String fileNameCamera) {
        MediaItem myItem = null;

        // Prefers the first detected storage and falls back to the cache; null if neither exists
        // or the download fails.
        if (dslrManager != null) {
            myItem = createItem(controller, objectId, size, serial, fileNameCamera, dslrManager);
        } else if (cacheManager != null) {
            myItem = createItem(controller, objectId, size, serial, fileNameCamera, cacheManager);
        }

        return myItem;
    }

    /**
     * Start a background media scan for a JPEG item outside the cache storage
     *
     * @param item Item to be scanned
     */
    public final void scheduleScan(MediaItem item) {
        // Scans only after the database is open, only for JPEG names, and never for cache items.
        if ((!ready) || (item.storage == cacheManager) || (!item.fileNameCamera.toUpperCase().endsWith(".JPG"))) return;
        final String filePaths = item.locationPath;
        (new Thread(new MediaScanTask(this, filePaths))).start();
    }

    /**
     * Check whether this controller is in a ready state
     *
     * @return Ready flag
     */
    public final boolean isReady() {
        return ready;
    }


    /**
     * Return an item with its thumbnail, fetching the thumbnail from the camera if it is not yet present
     *
     * @param controller Camera controller to use if we have to fetch a new thumbnail
     * @param objectId Camera object identifier
     * @param size Item size
     * @param serial Serial of the item
     * @param fileNameCamera Filename on the camera
     * @return The found item, or null on error
     */
    public final MediaItem fetchItem(
            DslrController controller, long objectId, long size, String serial, String fileNameCamera) {
        MediaItem result = findItem(serial, fileNameCamera, size, null);
        if (result == null) {
            return null;
        }

        // An existing thumbnail file skips the camera fetch entirely.
        if ((result != null) && (result.thumbPath != null) && (new File(result.thumbPath)).exists()) {
            return result;
        }

        // Without a controller a missing thumbnail cannot be fetched, so the item is not returned.
        if (controller == null) {
            return null;
        } else {
            try {
                long mSync = System.currentTimeMillis();
                byte[] data = null;

                // Polls for up to 30000 ms, sleeping 32 ms between tries; a null reply retries,
                // while an empty array ends the loop with null.
                while ((data == null) && (System.currentTimeMillis() < mSync + 30000)) {
                    data = controller.cameraInfo.getThumbnail(objectId);
                    if ((data != null) && (data.length > 0)) {
                        RandomAccessFile filebuf = new RandomAccessFile(result.thumbPath, "rw");
                        filebuf.write(data);
                        filebuf.close();
                        result.storage.addBytes(data.length);
                        return result;
                    }

                    try {
                        Thread.sleep(32);
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                // Any camera or file error ends the fetch with null.
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Get a reference to the database helper object
     *
     * @return Database helper object
     */
    public final StorageDatabase getStorageDatabase() {
        return database;
    }

    /**
     * Whether stored media is shown to the media scanner (no .nomedia file)
     *
     * @return True if visible
     */
    public final boolean isMediaVisible() {
        return true;
    }

    /**
     * Close the database and drop the singleton
     */
    public final void release() {
        if (database != null) database.close();
        // Clearing instance makes the next getInstance build a new Controller and detect storage
        // again.
        instance = null;
    }

    /**
     * Clear the catalog content of every storage
     */
    public final void clearAll() {
        for (StorageManager manager : managers) {
            manager.clear();
        }
    }


    /**
     * Whether we have created a database yet
     *
     * @return True if created
     */
    public final boolean isDatabaseReady() {
        return (database != null);
    }

    /**
     * Whether all storages have completed their scan; a positive result is cached
     *
     * @return Cached "all valid" flag
     */
    public final boolean isAllValid() {
        synchronized (lock) {
            // Once true the flag stays true; a false result is recomputed on every call, and is
            // always false before the database exists.
            if (!allValid) {
                if (isDatabaseReady()) {
                    boolean myResult = true;
                    for (StorageManager manager : managers) {
                        myResult = myResult && manager.isScanComplete();
                        if (!myResult) break;
                    }
                    allValid = myResult;
                } else {
                    return false;
                }
            }

            return allValid;
        }
    }

    /**
     * Returns the available space of the primary storage
     *
     * @return Available space, or zero if there is no storage
     */
    public final long getAvailableSpace() {
        synchronized (lock) {
            // Same order as storeItem, so the space reported is that of the storage new items go
            // to.
            if (dslrManager != null) {
                return dslrManager.getAvailableSpace();
            } else if (cacheManager != null) {
                return cacheManager.getAvailableSpace();
            } else {
                return 0;
            }
        }
    }
}
