package eu.chainfire.libdslr;

/**
 * Callback interface for operations without return value
 */
public interface CommunicationErrorCallback {
    /**
     * Gets called when requested operation has completed
     */
    public void showCommunicationError();
}
