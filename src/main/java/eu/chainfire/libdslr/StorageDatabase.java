/*
 * Single SQLite helper for the item table in storage.db, paired with a fair lock that StorageGroup
 * and StorageManager take around every query, insert and delete. The constructor opens the
 * database and then calls onUpgrade directly, so the table and its indexes are dropped and
 * recreated each time the singleton is built. ScanTask then refills the table from the files on
 * disk.
 */
package eu.chainfire.libdslr;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Media database helper
 */
public final class StorageDatabase extends SQLiteOpenHelper {
    private static StorageDatabase instance = null;
    private ReentrantLock dbLock = null;

    private StorageDatabase(Context context) {
        super(context, "storage.db", null, 1);
        // A fair lock hands itself to waiting threads in arrival order. Because it is reentrant, a
        // thread already holding it for a batch can lock it again in findItem or firstItem.
        dbLock = new ReentrantLock(true);

        // just create/open once
        getReadableDatabase();
        // Dropping and recreating the table here means no rows survive from a previous process.
        onUpgrade(getWritableDatabase(), 0, 0);
    }

    /**
     * Retrieves a database instance
     *
     * @param context the context to use
     * @return instance
     */
    public static StorageDatabase getInstance(Context context) {
        if (instance == null) {
            // Holding the application context keeps the singleton from pinning a short-lived
            // context.
            instance = new StorageDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Each lock call must be matched by an unlock, normally in a finally block; setBatching keeps
     * it held across a whole batch.
     */
    public final void lock() {
        dbLock.lock();
    }

    public final void unlock() {
        dbLock.unlock();
    }

    /**
     * Create tables
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        // The type column stores 0 for JPEG, 1 for RAW and 2 for MOV, as written by
        // StorageGroup.insertItem.
        db.execSQL("CREATE TABLE item (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "location_id INTEGER," +
                "sublocation_id INTEGER," +
                "file_id INTEGER," +
                "serial TEXT," +
                "filename_camera TEXT," +
                "filename_location TEXT," +
                "filename_location_thumb TEXT," +
                "size INTEGER," +
                "last_modified INTEGER," +
                "type INTEGER)");

        // The indexes serve findItem's sublocation, size and filename lookup, and ordering by
        // location and last_modified.
        for (String sql : IndexStatements.indexStatements) {
            db.execSQL(sql);
        }
    }

    /**
     * Drop and recreate tables
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS item");
        onCreate(db);
    }
}
