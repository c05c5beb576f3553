/*
 * StoreRequestListener stores transfers under DEVICE and BOTH, and under BOTH_JPEG only for .JPG
 * names.
 */
package eu.chainfire.libdslr;

public enum StorageMode {
    CAMERA, DEVICE, BOTH, BOTH_JPEG
}
