/*
 * Loads the DSLRJPEG library for decodeJPEGStream only when NativeFilters reports NEON support.
 * loaded tells callers whether the native decoder may be called, and attempted is set whether or
 * not it was loaded.
 */
package eu.chainfire.libdslr;

import android.graphics.Bitmap;

import java.io.InputStream;

public class NativeJPEG {
    
    public static boolean attempted = false;
    public static boolean loaded = false;
    
    static {
        attempted = false;
        loaded = false;
        
        if (!attempted)  {
            NativeFilters.loadLibrary();
            if (NativeFilters.supportsNeon) {
                System.loadLibrary("DSLRJPEG");
                loaded = true;
            }
            attempted = true;
        }
    }
    
    public static native int decodeJPEGStream(Bitmap out, InputStream s, byte[] tmpBuffer);
}
