package eu.chainfire.libdslr;

/**
 * Callback interface receiving an int value
 */
public interface CameraCallbackOne {
    /**
     * Gets called when requested operation has completed
     *
     * @param value     Result
     */
    void onCaptureCountdown(int value);
}
