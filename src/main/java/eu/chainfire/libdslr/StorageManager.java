/*
 * Owns one storage root, chooses where each downloaded file and its thumbnail are written, and
 * records them in the database through StorageGroups. Capped storage uses one flat group of
 * numbered IMAGE_ files, with a byte limit and oldest-first eviction, and ClearTask empties it at
 * construction. Uncapped storage keeps one group per camera serial in a CRC-named folder, and
 * ScanTask re-indexes it at construction. A caller uses findItem to skip files already stored,
 * addItem to get target paths before writing, and registerItem after writing to insert the row and
 * count its bytes. findItem, addItem, registerItem and isScanComplete synchronize on lock, which
 * the background tasks also take when setting scanComplete.
 */
package eu.chainfire.libdslr;

import android.os.StatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.zip.CRC32;

/**
 * Saves and retrieves media to and from storage
 */
public final class StorageManager {
    /**
     * Shared monitor for the three static counters, so ids stay unique across all managers and
     * threads. Each counter starts at 0, so the first id handed out is 1.
     */
    private static Integer idLock = new Integer(0);
    private static int fileIdCounter = 0;
    private static int folderIdCounter = 0;
    private static int subLocationIdCounter = 0;

    /**
     * Per-manager monitor around group lookup, path assignment, registration and the scanComplete
     * flag.
     */
    Integer lock = new Integer(0);
    volatile boolean scanComplete = false;
    volatile Controller controller = null;

    volatile String path = null;
    private volatile String label = null;
    private volatile boolean capped = false;
    volatile long usedBytes = 0;
    private volatile long maxBytes = 0;
    /**
     * Per-manager file id source for registerItem; ++ runs before use, so the first id is 2.
     */
    private volatile long lastFileId = 1;

    volatile ArrayList<StorageGroup> groups = new ArrayList<>();

    /**
     * Unique per manager; it becomes the locationId of every group this manager creates.
     */
    final int folderId;

    /**
     * Constructor
     *
     * @param path   path to use
     * @param label  label of the storage
     */
    public StorageManager(Controller controller, String path, String label, boolean capped) {
        if (PtpDeviceFinder.DEBUG) {
            PtpDeviceFinder.log(String.format("[STORAGE][%s][%s]", path, label));
        }
        this.folderId = nextFolderId();
        this.controller = controller;
        this.path = path;
        this.label = label;
        this.capped = capped;

        if (this.capped) {
            // The limit is the smaller of 512 MiB and half the free space; for example, 600 MiB
            // free gives 300 MiB. maxBytes is still 0 here, so getAvailableSpace takes the StatFs
            // branch.
            maxBytes = Math.min(512*1024*1024, getAvailableSpace() / 2);

            // The single capped group writes straight into the root with serial and name "none";
            // addItem and registerItem always use groups.get(0).
            StorageGroup group = new StorageGroup(this, folderId);
            group.path = this.path;
            group.serial = "none";
            group.name = "none";
            groups.add(group);

            // The constructor does not wait for the task; isScanComplete stays false until the
            // task finishes.
            new Thread(new ClearTask(this)).start();
        } else {
            new Thread(new ScanTask(this)).start();
        }
    }

    /**
     * Searches the list by serial and creates, registers and returns a new group on a miss.
     */
    private StorageGroup getOrCreateGroup(String serial) {
        for (StorageGroup group : groups) {
            if (serial.equals(group.serial)) {
                return group;
            }
        }

        // Each char is cut to its low 8 bits, so for serials in that range the bytes match the
        // ISO-8859-1 decoding ScanTask uses to read .serial back.
        CRC32 crc = new CRC32();
        char[] chars = serial.toCharArray();
        byte[] serialBytes = new byte[chars.length];
        for (int num = 0; num < chars.length; num++) {
            serialBytes[num] = (byte) chars[num];
        }
        crc.update(serialBytes);
        StorageGroup group = new StorageGroup(this, folderId);
        group.serial = serial;
        // %08x pads the 32-bit CRC to eight lowercase hex digits, so a CRC of 0x1a2b gives
        // "00001a2b". The same serial therefore maps to the same folder on every run.
        group.name = String.format("%08x", crc.getValue());
        group.path = path + File.separator + group.name;
        new File(group.path + File.separator).mkdirs();
        groups.add(group);

        // Written only when absent, so an existing file is kept; it lets ScanTask recognise the
        // folder as a group on the next start.
        if (!new File(group.path + File.separator + ".serial").exists()) {
            try {
                RandomAccessFile raf = new RandomAccessFile(group.path + File.separator + ".serial", "rw");
                raf.write(serialBytes);
                raf.close();
            } catch (Exception e) {
            }
        }

        return group;
    }

    /**
     * Removes all files in a folder/tree
     *
     * @param obj         the File representing a directory or file
     * @param removeOwner if true, delete obj itself as well
     */
    final void deleteTree(File obj, boolean removeOwner) {
        // Children are always removed, while the given root is removed only when removeOwner is
        // true. ClearTask and clear pass false, so the storage folder itself remains.
        if (obj.isDirectory()) {
            for (File child : obj.listFiles()) {
                deleteTree(child, true);
            }
        }
        if (removeOwner) obj.delete();
    }

    /**
     * Creates an empty file only when nothing exists at the path; any error is ignored.
     */
    private static void createFileIfAbsent(String path) {
        if (!new File(path).exists()) {
            try {
                RandomAccessFile raf = new RandomAccessFile(path, "rw");
                raf.setLength(0);
                raf.close();
            } catch (Exception e) {
            }
        }
    }

    static int nextFileId() {
        synchronized (idLock) {
            fileIdCounter += 1;
            return fileIdCounter;
        }
    }

    private static int nextFolderId() {
        synchronized (idLock) {
            folderIdCounter += 1;
            return folderIdCounter;
        }
    }

    static int nextSubLocationId() {
        synchronized (idLock) {
            subLocationIdCounter += 1;
            return subLocationIdCounter;
        }
    }

    /**
     * Attempts to find an existing file in storage
     *
     * @param serial         the serial number to search for
     * @param fileNameCamera the filename to search for
     * @param size           the file size to search for
     * @return the MediaItem or null if not found
     */
    public final MediaItem findItem(String serial, String fileNameCamera, long size) {
        MediaItem item;

        // Holding lock keeps this search from interleaving with addItem or registerItem on the
        // same manager.
        synchronized (lock) {
            try {
                // addItem upper-cases names in the same way, so "img_0001.jpg" finds a row stored
                // as "IMG_0001.JPG".
                fileNameCamera = fileNameCamera.toUpperCase();

                // A null or empty serial becomes "none", matching the normalisation in addItem.
                if ((serial == null) || (serial.equals(""))) serial = "none";

                // Groups are searched newest first. A capped manager checks every group whatever
                // the serial, and any exception during the search yields null.
                for (int i = groups.size() - 1; i >= 0; i--) {
                    StorageGroup group = groups.get(i);
                    if (capped || (group.serial.equals(serial))) {
                        item = group.findItem(fileNameCamera, size);
                        if (item != null) return item;
                    }
                }
            } catch (Exception e) {
            }
            item = null;
        }
        return item;
    }

    /**
     * Clears existing data from storage
     */
    public final void clear() {
        if (capped) deleteTree(new File(path), false);
    }

    /**
     * Adds to the total bytes used for this file
     *
     * @param size the size in bytes to add
     */
    public final void addBytes(long size) {
        usedBytes += size;
    }

    /**
     * Prepare for writing the specified item
     *
     * @param item the item to prepare for
     */
    public final void addItem(MediaItem item) {
        synchronized (lock) {
            // The same normalisation as findItem, so a later lookup with this serial and name can
            // match the row.
            if ((item.serial == null) || (item.serial.equals(""))) item.serial = "none";
            item.fileNameCamera = item.fileNameCamera.toUpperCase();

            if (capped) {
                // A non-null locationPath means paths were already assigned, and they are left
                // unchanged.
                if (item.locationPath == null) {
                    new File(path).mkdirs();
                    new File(path + File.separator + "thumbs").mkdirs();
                    StorageGroup group = groups.get(0);

                    // maxBytes is 0 when the free-space reading was zero or failed, and then
                    // eviction is skipped entirely.
                    if (maxBytes > 0) {
                        // evict the oldest items until the new one fits
                        while (usedBytes+item.size > maxBytes) {
                            // Example: with a 100 MiB limit, 95 MiB used and a 10 MiB item, the
                            // oldest items are evicted until used plus 10 is at most 100. The loop
                            // also stops when the count reaches zero or a delete fails, so the
                            // limit can still be exceeded.
                            if (group.itemCount == 0) break;
                            MediaItem victim = group.firstItem();
                            // The file is removed before its row. If the delete fails the loop
                            // stops rather than picking the same oldest row again.
                            if (!new File(victim.locationPath).delete()) break;
                            if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[STORAGE] Removing: " + victim.locationPath);

                            while (!group.manager.controller.isDatabaseReady()) {
                                try {
                                    Thread.sleep(100);
                                } catch (Exception e) {
                                }
                            }
                            group.manager.controller.getStorageDatabase().lock();
                            try {
                                int n = group.manager.controller.getStorageDatabase().getWritableDatabase().delete(
                                        "item",
                                        "sublocation_id = ? AND file_id = ?",
                                        new String[]{
                                                String.valueOf(group.subLocationId),
                                                String.valueOf(victim.fileId)
                                        }
                                );
                                // Counters change only when a row was actually removed, so the
                                // victim's size is subtracted at most once.
                                if (n > 0) {
                                    group.itemCount -= n;
                                    group.manager.usedBytes -= victim.size;
                                }
                            } finally {
                                group.manager.controller.getStorageDatabase().unlock();
                            }
                        }
                    }

                    // Capped names have no extension; nextIndex 7 gives IMAGE_0007 in the root and
                    // thumbs/IMAGE_0007, and values above 9999 print five digits.
                    item.locationPath = path + File.separator + String.format("IMAGE_%04d", group.nextIndex);
                    item.thumbPath = path + File.separator + "thumbs" + File.separator + String.format("IMAGE_%04d", group.nextIndex);
                    // The capped group's nextIndex starts at 0 in each new manager.
                    group.nextIndex += 1;
                }
            } else {
                if (item.locationPath == null) {
                    StorageGroup group = getOrCreateGroup(item.serial);
                    // Walks upward from nextIndex to the first numbered subfolder without a file
                    // of this camera name. For example, if IMG_0001.JPG already sits in 0003, it
                    // moves on to 0004. Each folder and its thumbs folder is created on the way.
                    while (true) {
                        String path = group.path + File.separator + String.format("%04d", group.nextIndex);
                        new File(path).mkdirs();
                        new File(path + File.separator + "thumbs").mkdirs();
                        // When media is visible, the folder's .nomedia is removed so the Android
                        // media scanner indexes it; otherwise one is created.
                        if (!capped && controller.isMediaVisible()) {
                            String nomedia = path + File.separator + ".nomedia";
                            new File(nomedia).delete();
                        } else {
                            createFileIfAbsent(path + File.separator + ".nomedia");
                        }
                        // The thumbs folder always gets a .nomedia so thumbnails stay out of media
                        // listings.
                        createFileIfAbsent(path + File.separator + "thumbs" + File.separator + ".nomedia");
                        item.locationPath = path + File.separator + item.fileNameCamera;
                        item.thumbPath = path + File.separator + "thumbs" + File.separator + item.fileNameCamera;
                        if (new File(item.locationPath).exists()) {
                            group.nextIndex += 1;
                            continue;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Registers a file to the database after all writes are complete.
     *
     * @param item the item to register in the database
     */
    public final void registerItem(MediaItem item) {
        synchronized (lock) {
            // The timestamp comes from the written file, so this must be called after writing
            // completes; File.lastModified returns 0 for a missing file.
            item.lastModified = new File(item.locationPath).lastModified();

            StorageGroup group;
            if (capped) {
                group = groups.get(0);
            } else {
                // This relies on addItem having already normalised the serial, so it finds the
                // group that addItem used.
                group = getOrCreateGroup(item.serial);
            }
            // Ids run 2, 3, 4 and so on per manager; capped eviction deletes rows by this file_id
            // within the group.
            item.fileId = ++lastFileId;
            group.insertItem(item);
            // Counting the size here lets the next addItem eviction check and getAvailableSpace
            // include this file.
            usedBytes += item.size;

            controller.scheduleScan(item);
        }
    }

    /**
     * Check if the background scan task is complete
     *
     * @return true if it is, false otherwise
     */
    public final boolean isScanComplete() {
        // Reads under the same lock that ClearTask and ScanTask use when setting the flag.
        synchronized (lock) {
            return scanComplete;
        }
    }

    /**
     * Returns whether the storage is limited in size
     *
     * @return true if we are working with maximum storage size
     */
    public final boolean isCapped() {
        return capped;
    }

    /**
     * Returns the available storage space (conventionally)
     *
     * @return the amount of space available, in bytes
     */
    public final long getAvailableSpace() {
        long result = 0;
        try {
            // With a limit, this is the remaining quota; for example, a 300 MiB limit with 120 MiB
            // used gives 180 MiB. Otherwise it is the file system's free space, or 0 if anything
            // throws.
            if (capped && (maxBytes > 0)) {
                result = maxBytes - usedBytes;
            } else {
                new File(path + File.separator).mkdirs();
                StatFs statFs = new StatFs(path + File.separator);
                // Casting the block size to long makes the product 64-bit; 1,000,000 blocks of
                // 4096 bytes gives 4,096,000,000, which is beyond int range.
                result = statFs.getAvailableBlocks() * ((long) statFs.getBlockSize());
            }
        } catch (Exception e) {
        }
        return result;
    }
}
