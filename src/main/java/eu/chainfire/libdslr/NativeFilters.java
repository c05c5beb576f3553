/*
 * Loads the DSLRFilters native library once and exposes ycbcrDecodeLine, which decodes a line of
 * bytes into a Bitmap at a given position. The static initializer calls loadLibrary as soon as the
 * class is first used, and NativeJPEG calls it again before it reads supportsNeon.
 */
package eu.chainfire.libdslr;

import android.graphics.Bitmap;

import java.io.File;

public class NativeFilters {
    
    public static int alphaShift = 0;
    public static int redShift = 8;
    public static int greenShift = 16;
    public static int blueShift = 24;
    public static int blueMask = 255;
    public static int greenMask = 65280;
    public static int redMask = 16711680;
    public static int rgbMask = 16777215;
    
    public static boolean libraryLoaded = false;
    public static boolean initialized = false;
    public static boolean supportsNeon = false;
    
    static {
        loadLibrary();
    }
    
    public static void loadLibrary() {
        if (!libraryLoaded) {
            
            // try to determine number of cores
            int cores = 0;
            // Counts the cpuN entries under sysfs for N from 0 to 255, skipping gaps rather than
            // stopping at them. The count is then clamped to 1..4 before it goes to init, so 8
            // entries give 4 and none give 1.
            for (int i = 0; i < 256; i ++) {
                File f = new File("/sys/devices/system/cpu/cpu" + String.valueOf(i));
                if (f.exists()) {
                    cores ++;
                }
            }
            cores = Math.min(4, Math.max(1, cores));
            
            System.loadLibrary("DSLRFilters");
            libraryLoaded = true;
            initialized = init(cores) == 1;
            supportsNeon = getSupportNEON();
        }
    }
    
    private static native int init(int cores);
    private static native boolean getSupportNEON();
    
    public static native void ycbcrDecodeLine(byte line[], int yuv422Offset, int yuv422Width, Bitmap out, int outX, int outY, int rgb888Width);
    
}
