/*
 * Rebuilds the database rows for uncapped storage by walking the storage root on a background
 * thread. Each subfolder that holds a readable .serial file becomes a StorageGroup. That group's
 * four-digit numbered subfolders are then walked, and each media file that has a matching
 * thumbnail is inserted as a MediaItem, with its size added to usedBytes. All inserts for one
 * group run inside a single batch opened by setBatching(true) and closed in a finally block. When
 * the walk ends, scanComplete is set under the manager's lock, even if the root is missing or
 * empty.
 */
package eu.chainfire.libdslr;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Scans the storage folder in the background
 */
final class ScanTask implements Runnable {
    final StorageManager storageManager;

    ScanTask(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    @Override
    public final void run() {
        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log("[STORAGE] Scanning: " + storageManager.path);

        // register the items of existing serial folders in the database
        File dir = new File(storageManager.path);
        if (dir.exists() && dir.isDirectory()) {
            File[] dirFiles = dir.listFiles();
            if (dirFiles != null) {
                for (File file : dirFiles) {
                    if (file.isDirectory()) {
                        String path = file.getAbsolutePath();
                        String name = file.getName();
                        String serial = null;

                        // Only folders carrying a .serial file are treated as groups; that file
                        // holds the serial bytes written by StorageManager.getOrCreateGroup. If
                        // reading it throws, serial stays null and the folder is skipped.
                        if (new File(path + File.separator + ".serial").exists()) {
                            try {
                                RandomAccessFile raf = new RandomAccessFile(path + File.separator + ".serial", "r");
                                byte[] b = new byte[(int) raf.length()];
                                raf.read(b);
                                // ISO-8859-1 turns each byte into the char of the same value,
                                // which reverses the char-to-byte cast in getOrCreateGroup for
                                // serials whose chars fit in 8 bits.
                                serial = new String(b, "ISO-8859-1");
                                raf.close();
                            } catch (Exception e) {
                            }
                        }

                        if (serial != null) {
                            // The group's locationId is the manager's folderId, shared by all of
                            // its groups; its subLocationId is a fresh value from the global
                            // counter.
                            StorageGroup group = new StorageGroup(storageManager, storageManager.folderId);
                            group.path = path;
                            group.serial = serial;
                            group.name = name;
                            group.nextIndex = 0;
                            storageManager.groups.add(group);

                            // Batching holds the database lock and one open transaction for the
                            // whole group, so the finally block below must run to release both and
                            // commit the rows.
                            group.setBatching(true);
                            try {
                                File[] folders = file.listFiles();
                                if (folders != null) {
                                    for (File folder : folders) {
                                        int idx = -1;
                                        // Only names exactly four characters long are parsed. A
                                        // parse failure or a negative value leaves idx below zero,
                                        // so folders such as "thumbs" or "abcd" are skipped.
                                        if (folder.getName().length() == 4) {
                                            try {
                                                idx = Integer.parseInt(folder.getName(), 10);
                                            } catch (Exception e) {
                                            }
                                        }
                                        if (idx >= 0) {
                                            // nextIndex ends at the highest numbered subfolder
                                            // found. For example, with 0000 and 0007 present it
                                            // becomes 7, and addItem resumes in 0007, moving on
                                            // only when a name clashes.
                                            group.nextIndex = Math.max(group.nextIndex, idx);

                                            String[] files = folder.list();
                                            if (files != null) {
                                                for (String localName : files) {
                                                    String upperName = localName.toUpperCase();
                                                    // The 12-character minimum guarantees the eight
                                                    // characters taken below, and "IMG_0001.JPG" is
                                                    // exactly 12. Only the four listed extensions pass
                                                    // the filter.
                                                    if (upperName.length() < 12) continue;
                                                    if (!(
                                                            upperName.endsWith(".JPG") ||
                                                                    upperName.endsWith(".CR2") ||
                                                                    upperName.endsWith(".MOV") ||
                                                                    upperName.endsWith(".THUMB")
                                                    )) continue;
                                                    File localFile = new File(folder, localName);
                                                    // altName joins the first eight characters with
                                                    // everything from the first dot. For example,
                                                    // "IMG_0001_X.CR2" becomes "IMG_0001.CR2"; only its
                                                    // ending is used to pick the type.
                                                    String altName = upperName.substring(0, 8) + upperName.substring(upperName.indexOf('.'));

                                                    MediaItem item = new MediaItem(storageManager.controller);
                                                    // The fileId comes from the static counter shared by
                                                    // all managers.
                                                    item.fileId = StorageManager.nextFileId();
                                                    item.serial = serial;
                                                    item.fileNameCamera = localName;
                                                    item.size = localFile.length();
                                                    // Names ending in .JPG map to JPEG and .MOV to MOV;
                                                    // .CR2 and .THUMB names both fall through to RAW.
                                                    if (altName.endsWith(".JPG")) {
                                                        item.type = FileType.JPEG;
                                                    } else if (altName.endsWith(".MOV")) {
                                                        item.type = FileType.MOV;
                                                    } else {
                                                        item.type = FileType.RAW;
                                                    }
                                                    item.storage = storageManager;
                                                    item.locationPath = localFile.getAbsolutePath();
                                                    item.lastModified = localFile.lastModified();

                                                    // The thumbnail is expected in a thumbs subfolder
                                                    // under the same file name. Files without one are
                                                    // neither inserted nor counted in usedBytes.
                                                    localFile = new File(folder.getAbsolutePath() + File.separator + "thumbs" + File.separator + localName);
                                                    item.thumbPath = localFile.getAbsolutePath();
                                                    if (localFile.exists()) {
                                                        storageManager.usedBytes += item.size;
                                                        group.insertItem(item);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } finally {
                                // Commits the group's inserts and releases the database lock even
                                // if the walk threw.
                                group.setBatching(false);
                            }
                        }
                    }
                }
            }
        }

        // scan complete
        synchronized (storageManager.lock) {
            // Set under the same lock that isScanComplete reads, after all groups have been
            // inserted.
            storageManager.scanComplete = true;
        }
    }
}
