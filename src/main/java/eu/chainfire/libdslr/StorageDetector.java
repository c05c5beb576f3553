/*
 * Builds a static list of writable storage directories, each with a display label, for the rest of
 * the app to read through storagePaths, storageLabels and storageCount. detectStorage is the
 * single entry point and runs a fixed pipeline: /mnt/sdcard first, then /proc/mounts entries, then
 * vold.fstab entries gathered in pendingPaths, then the secondary app directories from
 * getExternalFilesDirs. After that it drops paths that are not writable directories, removes
 * duplicates while keeping the first occurrence, and assigns labels by position. All state is
 * static and shared, so calls must not overlap.
 */
package eu.chainfire.libdslr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

public final class StorageDetector {
    /**
     * Collects the vold.fstab results so addPendingPaths can append them after every /proc/mounts
     * entry, keeping those earlier sources first in the order.
     */
    private static ArrayList<String> pendingPaths = new ArrayList<String>();
    /**
     * Working list shared by all detection steps; buildLabels empties it at the end, so a later
     * detectStorage call starts from scratch.
     */
    private static ArrayList<String> detectedPaths = new ArrayList<String>();

    /**
     * Result arrays are index-aligned: storageLabels[i] names storagePaths[i].
     */
    public static String[] storageLabels = null;
    public static String[] storagePaths = null;
    public static int storageCount = 0; // Truncated size so that labels and paths both have count entries

    /**
     * Appends in order without checking for repeats; removeDuplicatePaths handles those later.
     * Clearing afterwards keeps the next run from re-adding stale entries.
     */
    private static void addPendingPaths() {
        for (String pendingPath : pendingPaths) {
            detectedPaths.add(pendingPath);
        }
        pendingPaths.clear();
    }

    // scan /system/etc/vold.fstab

    private static void scanVoldFstab() {
        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("[STORAGE][DETECT][VOLD] Adding default [%s]", "/mnt/sdcard"));
        // The default is added here as well; the copy already in detectedPaths makes
        // removeDuplicatePaths drop this one.
        pendingPaths.add("/mnt/sdcard");

        String voldFstab = null;

        try {
            Scanner voldScanner = new Scanner(new File("/system/etc/vold.fstab"));

            while (voldScanner.hasNext()) {
                voldFstab = voldScanner.nextLine();

                // Splits on single spaces. For example, "dev_mount sdcard /mnt/sdcard auto
                // /devices/x" gives field 2 "/mnt/sdcard", which is skipped as the default, and
                // field 3 "auto", which is skipped because it does not start with '/'.
                if (voldFstab.startsWith("dev_mount")) {
                    String[] voldSplit = voldFstab.split(" ");

                    // only the part before a ":" separator is used as path
                    if (voldSplit.length >= 3) {
                        String path = voldSplit[2];
                        
                        // For example, "/mnt/extSdCard:auto" is reduced to "/mnt/extSdCard".
                        if (path.contains(":")) {
                            path = path.substring(0, path.indexOf(":"));
                        }
                        
                        if (!path.equals("/mnt/sdcard") && path.startsWith("/")) { 
                            if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("[STORAGE][DETECT][VOLD] Adding [%s]", path));
                            pendingPaths.add(path); 
                        }
                    }

                    // Field 3 goes through the same cut and filter, so a line whose fourth token
                    // is an absolute path adds a second candidate.
                    if (voldSplit.length >= 4) {
                        String path = voldSplit[3];
                        
                        if (path.contains(":")) {
                            path = path.substring(0, path.indexOf(":"));                            
                        }
                        
                        if (!path.equals("/mnt/sdcard") && path.startsWith("/")) {
                            pendingPaths.add(path); 
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A missing or unreadable file only skips these entries; the default added above stays
            // pending.
            e.printStackTrace();
        }
    }

    // detect writable storage locations, including those reported by the getExternalFilesDirs API

    public static void detectStorage(Context context) {        
        // the primary external storage is always added first
        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("[STORAGE][DETECT][MOUNTS] Adding default [%s]", "/mnt/sdcard")); 
        detectedPaths.add("/mnt/sdcard");

        String vold = null;

        try {
            // Each /proc/mounts line is "device mountpoint fstype options ...", so field 1 is the
            // mount point.
            Scanner s = new Scanner(new File("/proc/mounts"));

            while (s.hasNext()) {

                // read device data
                vold = s.nextLine();

                // Only block devices under vold or sd* are taken; every other mount, such as
                // system or tmpfs, is ignored.
                if (vold.startsWith("/dev/block/vold/") || vold.startsWith("/dev/block/sd")) {
                    String[] voldSplit = vold.split(" ");
                    String mountPoint = voldSplit[1];

                    // support for "emulated" folders
                    if (mountPoint.startsWith("/data/media/0/")) {
                        // For example, "/data/media/0/DCIM" becomes "/mnt/sdcard/DCIM".
                        mountPoint = mountPoint.replace("/data/media/0/", "/mnt/sdcard/");
                    }

                    if (!mountPoint.equals("/mnt/sdcard")) {
                        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("[STORAGE][DETECT][MOUNTS] Adding [%s]", mountPoint));
                        detectedPaths.add(mountPoint);
                    }
                }
            }
        } catch (Exception e) {
            // if the file could not be read, we'll try another location
            e.printStackTrace();
        }

        // The order matters. Validation runs before deduplication so only real directories are
        // compared, and labels are built last because buildLabels treats index 0 as primary
        // storage.
        scanVoldFstab();
        addPendingPaths();
        addApiPaths(context);
        removeInvalidPaths();
        removeDuplicatePaths();
        buildLabels();
    }

    // check the new getExternalFilesDirs API (on 4.4 and up)
    @SuppressLint("NewApi")
    private static void addApiPaths(Context context) {
        // getExternalFilesDirs exists from API 19; older devices rely only on the file scans.
        if (Build.VERSION.SDK_INT >= 19) {
            File[] folders = context.getExternalFilesDirs(null);
            if (folders != null && folders.length > 1 ) {
                // Index 0 is skipped because it is the app directory on primary storage, which the
                // /mnt/sdcard default already covers. Null entries stand for volumes that are
                // currently unavailable.
                for (int i = 1; i < folders.length; i++) {
                    if(folders[i] != null) {
                        if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("[STORAGE][DETECT][API] Adding [%s]", folders[i].getAbsolutePath()));
                        detectedPaths.add(folders[i].getAbsolutePath());
                    }
                }
            }
        }
    }

    // remove invalid paths

    private static void removeInvalidPaths() {
        // Keeps only paths that exist, are directories and are writable. After a removal, i is
        // decremented so the element that shifted into slot i is checked too.
        for(int i = 0; i < detectedPaths.size(); i++) {
            String path = detectedPaths.get(i);
            File f = new File(path);
            if( !(f.exists() && f.isDirectory() && f.canWrite()) ) {
                if (PtpDeviceFinder.DEBUG) {
                    // The reason string is built only for the debug log, for example
                    // "!EXIST|!DIRECTORY|!WRITABLE" for a missing path.
                    String reason = "";
                    if (!f.exists()) reason += (reason.length() > 0 ? "|" : "") + "!EXIST";
                    if (!f.isDirectory()) reason += (reason.length() > 0 ? "|" : "") + "!DIRECTORY";
                    if (!f.canWrite()) reason += (reason.length() > 0 ? "|" : "") + "!WRITABLE";
                    PtpDeviceFinder.log(String.format("[STORAGE][DETECT][TEST] Removing [%s][%s]", reason, path)); 
                }
                detectedPaths.remove(i);
                i--;
            }
        }
    }

    // remove duplicate paths

    private static void removeDuplicatePaths() {
        ArrayList<String> allPaths = new ArrayList<String>();

        // The first occurrence wins. Example: if "/sdcard" and "/mnt/sdcard" resolve to the same
        // canonical path, whichever was detected first is kept.
        for (String path : detectedPaths) {
            File file1 = new File(path);
            boolean duplicate = false;
            
            for (String pathLoaded : allPaths) {
                File file2 = new File(pathLoaded);
                try {
                    if (file1.getCanonicalPath().equals(file2.getCanonicalPath()) || file1.getAbsolutePath().equals(file2.getAbsolutePath())) {
                        duplicate = true;
                    }
                } catch (IOException e) {
                    // If resolving the canonical path fails, that pair counts as distinct, and the
                    // absolute-path check is not reached for it.
                    duplicate = false;
                }
                if (duplicate) break;
            }

            if (duplicate) {
                PtpDeviceFinder.log(String.format("[STORAGE][DETECT][DOUBLE] Removing double [%s]", path));                            
            } else {
                allPaths.add(path);
            }
        }

        detectedPaths.clear();
        // The list is replaced, keeping the original relative order of the surviving paths.
        detectedPaths = allPaths;
    }

    // build labels 

    @SuppressLint("NewApi")
    private static void buildLabels() {
        ArrayList<String> allPaths = new ArrayList<String>();
        int apiLevel = Build.VERSION.SDK_INT;

        // With no surviving paths both arrays end up empty and storageCount is 0.
        if (detectedPaths.size() > 0) {
            int externalCount = 0;
            int usbCount = 0;

            // The first surviving path gets a label from Environment's primary storage checks.
            // Below API 9 those checks are unavailable, so it gets "Auto".
            if (apiLevel >= 9) {
                if (apiLevel < 11) {
                    // if the API level is under 11, we use isExternalStorageRemovable()
                    if (Environment.isExternalStorageRemovable()) {
                        allPaths.add("External SD Card");
                        externalCount = 1;
                    } else {
                        allPaths.add("Internal Storage");
                    }
                } else {
                    // from API level 11 on, we use isExternalStorageRemovable()
                    // and isExternalStorageEmulated() 
                    if (Environment.isExternalStorageRemovable() && !Environment.isExternalStorageEmulated()) {
                        allPaths.add("External SD Card");
                        // The removable primary counts as the first SD card, so the numbering of
                        // later cards starts at 2.
                        externalCount = 1;
                    } else {
                        allPaths.add("Internal Storage");
                    }
                }
            } else {
                allPaths.add("Auto");
            }

            // Later paths are labelled USB when their lowercased text contains usbdrive or
            // usbstorage, and SD card otherwise. Example: [/mnt/sdcard (removable),
            // /storage/usbdrive, /storage/extSdCard] gives "External SD Card", "USB Drive",
            // "External SD Card 2".
            if (detectedPaths.size() > 1) {
                for (int i = 1; i < detectedPaths.size(); i++) {
                    if (detectedPaths.get(i).toLowerCase().contains("usbdrive") || detectedPaths.get(i).toLowerCase().contains("usbstorage") ) {
                        usbCount++;
                        if (usbCount < 2) {
                            allPaths.add("USB Drive");
                        } else {
                            allPaths.add("USB Drive " + String.valueOf(usbCount));
                        }
                    } else {
                        externalCount++;
                        if (externalCount < 2) {
                            allPaths.add("External SD Card");
                        } else {
                            allPaths.add("External SD Card " + String.valueOf(externalCount));
                        }
                    }
                }
            }
        }

        storageLabels = new String[allPaths.size()];
        allPaths.toArray(storageLabels);
        storagePaths = new String[detectedPaths.size()];
        detectedPaths.toArray(storagePaths);

        // One label is produced per path, so the two lengths match whenever any path was found.
        storageCount = Math.min(storageLabels.length, storagePaths.length);
        
        detectedPaths.clear();
    }
}
