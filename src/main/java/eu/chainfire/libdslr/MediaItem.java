/*
 * Plain data record for one stored photo or movie: its camera filename, size, type, ids, and the
 * paths of the stored file and its thumbnail. ScanTask, StorageManager and StorageGroup queries
 * fill it in.
 */
package eu.chainfire.libdslr;

/**
 * Media item kept in storage
 */
public final class MediaItem {
    final Controller controller;
    public String serial;
    public String fileNameCamera;
    public FileType type;
    public long size;
    public long fileId;
    public long lastModified;
    public StorageManager storage;
    public String locationPath;
    public String thumbPath;

    /**
     * Constructor
     *
     * @param controller the controller whose catalog holds this item
     */
    public MediaItem(Controller controller) {
        this.controller = controller;
        this.serial = null;
        this.fileNameCamera = null;
        this.size = 0;
        // JPEG is the default, which insertItem stores as type 0 when nothing else is set.
        this.type = FileType.JPEG;
        this.fileId = 0;
        this.storage = null;
        this.locationPath = null;
        this.thumbPath = null;
        this.lastModified = 0;
    }
}
