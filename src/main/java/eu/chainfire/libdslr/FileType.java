package eu.chainfire.libdslr;

/**
 * Type of a file (or media item)
 */
public enum FileType {
    // JPEG image file
    JPEG,
    // Raw image file (CR2)
    RAW,
    // Movie file (MOV)
    MOV
}
