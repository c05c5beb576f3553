package eu.chainfire.libdslr;

/**
 * Callback interface for operations returning long pair value
 */
public interface PropertyValueCallback {
    /**
     * Gets called when requested operation has completed
     *
     * @param property    Property code
     * @param value       Property value
     */
    public void onPropertyChanged(final long property, final long value);
}
