package eu.chainfire.libdslr;

/**
 * Callback interface for operations returning a boolean pair
 */
public interface CaptureStateCallback {
    /**
     * Gets called when requested operation has completed
     *
     * @param capturing   A capture is running
     * @param failed      The capture failed
     */
    void onCaptureStateChanged(boolean capturing, boolean failed);
}
