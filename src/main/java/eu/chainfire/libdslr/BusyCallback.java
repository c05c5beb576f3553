package eu.chainfire.libdslr;

/**
 * Callback interface; declares no methods
 */
public interface BusyCallback {
}
