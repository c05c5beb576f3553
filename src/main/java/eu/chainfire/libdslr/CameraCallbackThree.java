package eu.chainfire.libdslr;

/**
 * Callback interface for operations returning a boolean pair
 */
public interface CameraCallbackThree {
    /**
     * Gets called when requested operation has completed
     *
     * @param primary     First result
     * @param secondary   Second result
     */
    void onCaptureStateChanged(boolean primary, boolean secondary);
}
