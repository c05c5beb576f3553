package eu.chainfire.libdslr;

/**
 * Callback interface receiving an int value
 */
public interface CaptureCountdownCallback {
    /**
     * Gets called when requested operation has completed
     *
     * @param seconds   Seconds the capture has been running
     */
    void onCaptureCountdown(int seconds);
}
