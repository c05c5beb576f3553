/*
 * Manages one storage folder's rows in the item table. Rows are tagged with a locationId shared by
 * all groups of one manager and a subLocationId unique to this group. All four methods first poll
 * every 100 ms until the controller reports the database ready, then work while the
 * StorageDatabase lock is held. insertItem writes through a prepared statement inside the batch
 * transaction opened by setBatching(true), or otherwise through a single locked ContentValues
 * insert. findItem and firstItem read one row back into a new MediaItem, mapping the type column
 * 0, 1 and other values to JPEG, RAW and MOV.
 */
package eu.chainfire.libdslr;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * Represents a group of media (folder)
 */
final class StorageGroup {
    /**
     * Owning manager, used to reach the controller's database and readiness check.
     */
    final StorageManager manager;

    public volatile String path;
    public volatile String serial;
    public volatile String name;
    /**
     * Next numbered subfolder (uncapped) or IMAGE_ number (capped) for StorageManager.addItem to
     * use.
     */
    public volatile int nextIndex;
    /**
     * Counts rows inserted through this object, minus evictions done in StorageManager.addItem. It
     * starts at 0 and is not loaded from the database.
     */
    public volatile int itemCount;

    /**
     * True while setBatching holds an open transaction. insertItem uses the prepared statement
     * only when this flag is set and insertStatement is non-null.
     */
    private volatile boolean batching;
    private volatile SQLiteStatement insertStatement;

    /**
     * All groups of one manager share locationId; subLocationId separates them and is the key that
     * findItem and eviction filter on.
     */
    public final int locationId;
    public final int subLocationId;

    /**
     * Constructor
     *
     * @param manager the StorageManager this group belongs to
     */
    public StorageGroup(StorageManager manager, int locationId) {
        this.manager = manager;

        this.path = null;
        this.serial = null;
        this.name = null;
        this.nextIndex = 0;
        this.itemCount = 0;
        this.batching = false;
        this.insertStatement = null;

        this.locationId = locationId;
        this.subLocationId = StorageManager.nextSubLocationId();
    }

    /**
     * Returns the row with the lowest _id in the whole item table, not filtered to this group, or
     * null when the table is empty. Capped storage has a single group and uses this to pick the
     * oldest file to evict.
     */
    public final MediaItem firstItem() {
        // wait for database
        while (!manager.controller.isDatabaseReady()) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }

        Cursor cursor = null;
        manager.controller.getStorageDatabase().lock();
        try {
            SQLiteDatabase db = manager.controller.getStorageDatabase().getReadableDatabase();

            cursor = db.query(
                    "item",
                    null,
                    null,
                    null,
                    null,
                    null,
                    "_id",
                    "1"
            );
            // On an empty result the finally block still closes the cursor and releases the lock.
            if (!cursor.moveToFirst()) return null;

            MediaItem item = new MediaItem(manager.controller);
            item.storage = manager;

            // The value 0 maps to JPEG, 1 to RAW and anything else to MOV, mirroring the lv values
            // in insertItem.
            long temp = cursor.getLong(cursor.getColumnIndex("type"));
            if (temp == 0) {
                item.type = FileType.JPEG;
            } else if (temp == 1) {
                item.type = FileType.RAW;
            } else {
                item.type = FileType.MOV;
            }

            item.fileId = cursor.getLong(cursor.getColumnIndex("file_id"));
            item.size = cursor.getLong(cursor.getColumnIndex("size"));
            item.lastModified = cursor.getLong(cursor.getColumnIndex("last_modified"));

            item.serial = cursor.getString(cursor.getColumnIndex("serial"));
            item.fileNameCamera = cursor.getString(cursor.getColumnIndex("filename_camera"));
            item.locationPath = cursor.getString(cursor.getColumnIndex("filename_location"));
            item.thumbPath = cursor.getString(cursor.getColumnIndex("filename_location_thumb"));

            return item;
        } finally {
            if (cursor != null) cursor.close();
            manager.controller.getStorageDatabase().unlock();
        }
    }

    /**
     * Attempts to find an existing file in storage
     *
     * @param fileNameCamera the filename to search for
     * @param size           the file size to search for
     * @return the MediaItem or null if not found
     */
    public final MediaItem findItem(String fileNameCamera, long size) {
        // wait for database
        while (!manager.controller.isDatabaseReady()) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }

        Cursor cursor = null;
        manager.controller.getStorageDatabase().lock();
        try {
            SQLiteDatabase db = manager.controller.getStorageDatabase().getReadableDatabase();

            // Matches this group's subLocationId, the exact size and the camera filename; these
            // are the three columns of item_idx_1.
            cursor = db.query(
                    "item",
                    null,
                    "sublocation_id = ? AND size = ? AND filename_camera = ?",
                    new String[]{
                            String.valueOf(subLocationId),
                            String.valueOf(size),
                            fileNameCamera
                    },
                    null,
                    null,
                    "_id",
                    "1"
            );
            // Only the match with the lowest _id is returned, so duplicate rows are never
            // reported.
            if (!cursor.moveToFirst()) return null;

            MediaItem item = new MediaItem(manager.controller);
            item.storage = manager;

            long temp = cursor.getLong(cursor.getColumnIndex("type"));
            if (temp == 0) {
                item.type = FileType.JPEG;
            } else if (temp == 1) {
                item.type = FileType.RAW;
            } else {
                item.type = FileType.MOV;
            }

            item.fileId = cursor.getLong(cursor.getColumnIndex("file_id"));
            item.size = cursor.getLong(cursor.getColumnIndex("size"));
            item.lastModified = cursor.getLong(cursor.getColumnIndex("last_modified"));

            item.serial = cursor.getString(cursor.getColumnIndex("serial"));
            item.fileNameCamera = cursor.getString(cursor.getColumnIndex("filename_camera"));
            item.locationPath = cursor.getString(cursor.getColumnIndex("filename_location"));
            item.thumbPath = cursor.getString(cursor.getColumnIndex("filename_location_thumb"));

            return item;
        } finally {
            if (cursor != null) cursor.close();
            manager.controller.getStorageDatabase().unlock();
        }
    }

    /**
     * Attempts to add an item to the database
     */
    public final void insertItem(MediaItem item) {
        long lv;

        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[STORAGE] Adding: " + item.locationPath);

        // wait for database
        while (!manager.controller.isDatabaseReady()) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }

        lv = 0;
        // JPEG and any unlisted type keep lv at 0, RAW becomes 1 and MOV becomes 2.
        switch (item.type) {
            case RAW:
                lv = 1;
                break;
            case MOV:
                lv = 2;
                break;
        }

        // In batch mode, setBatching already holds the database lock and an open transaction, so
        // no lock is taken here. Bind indexes 1 to 10 follow the column order of the compiled
        // INSERT.
        if (batching && (insertStatement != null)) {
            insertStatement.clearBindings();
            insertStatement.bindLong(1, locationId);
            insertStatement.bindLong(2, subLocationId);
            insertStatement.bindLong(3, item.fileId);
            insertStatement.bindString(4, item.serial);
            insertStatement.bindString(5, item.fileNameCamera);
            insertStatement.bindString(6, item.locationPath);
            insertStatement.bindString(7, item.thumbPath);
            insertStatement.bindLong(8, item.size);
            insertStatement.bindLong(9, item.lastModified);
            insertStatement.bindLong(10, lv);
            insertStatement.executeInsert();
        } else {
            // Outside batching, each insert takes the lock itself and commits on its own.
            manager.controller.getStorageDatabase().lock();
            try {
                manager.controller.getStorageDatabase().getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("location_id", locationId);
                values.put("sublocation_id", subLocationId);
                values.put("file_id", item.fileId);
                values.put("serial", item.serial);
                values.put("filename_camera", item.fileNameCamera);
                values.put("filename_location", item.locationPath);
                values.put("filename_location_thumb", item.thumbPath);
                values.put("size", item.size);
                values.put("last_modified", item.lastModified);
                values.put("type", lv);
                manager.controller.getStorageDatabase().getWritableDatabase().insert(
                        "item",
                        null,
                        values);
            } finally {
                manager.controller.getStorageDatabase().unlock();
            }
        }

        // Counted on both paths; StorageManager.addItem stops evicting once this count reaches
        // zero.
        itemCount++;
    }

    /**
     * Enables/disables batching of inserts
     *
     * @param enable true to enable batching, false to disable
     */
    public final void setBatching(boolean enable) {
        // A call that matches the current state does nothing, so repeated calls never nest
        // transactions or unbalance the lock.
        if (batching == enable) return;

        // wait for database
        while (!manager.controller.isDatabaseReady()) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }

        StorageDatabase database = manager.controller.getStorageDatabase();
        SQLiteDatabase sql = database.getWritableDatabase();

        batching = enable;
        if (batching) {
            // The lock stays held until setBatching(false), so enable and disable must be paired,
            // as ScanTask does with try/finally. Queries from other threads wait until then.
            database.lock();
            // Synchronous writes and connection locking are relaxed for the bulk insert; the
            // disable branch restores them after committing.
            sql.execSQL("PRAGMA synchronous=OFF");
            sql.setLockingEnabled(false);
            sql.beginTransaction();
            // The column order here fixes the bind indexes used in insertItem.
            insertStatement = sql.compileStatement("INSERT INTO item (location_id,sublocation_id,file_id,serial,filename_camera,filename_location,filename_location_thumb,size,last_modified,type) VALUES (?,?,?,?,?,?,?,?,?,?)");
        } else {
            // The statement is closed first; setTransactionSuccessful followed by endTransaction
            // then commits every row inserted since batching was enabled.
            insertStatement.close();
            insertStatement = null;
            sql.setTransactionSuccessful();
            sql.endTransaction();
            sql.setLockingEnabled(true);
            sql.execSQL("PRAGMA synchronous=NORMAL");
            database.unlock();
        }
    }
}
