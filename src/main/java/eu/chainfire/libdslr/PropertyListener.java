package eu.chainfire.libdslr;

/**
 * Event handler for responding to states of the camera.
 */
public interface PropertyListener {

    /**
     * Triggered for property data offered by the camera.
     *
     * @param operation
     *            The identifier of the property.
     * @param values
     *            The values for the property.
     */
    void onPropertyChanged(int operation, long[] values);
}
