package eu.chainfire.libdslr;

/**
 * Callback interface receiving a boolean value
 */
public interface ConnectionStateCallback {
    /**
     * Gets called when requested operation has completed
     *
     * @param value     Result
     */
    public boolean onResetRequested(boolean value);
}
