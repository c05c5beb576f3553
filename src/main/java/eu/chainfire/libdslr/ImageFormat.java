package eu.chainfire.libdslr;

/**
 * None until an image record is parsed, then JPEG or YCbCr.
 */
public enum ImageFormat {

    None,
    JPEG,
    YCbCr

}
