package eu.chainfire.libdslr;

/**
 * Callback interface for operations returning long pair value
 */
public interface CameraCallbackEleven {
    /**
     * Gets called when requested operation has completed
     *
     * @param memorySize    Value of first long value
     * @param freeSpace     Value of second long value
     */
    public void onPropertyChanged(final long memorySize, final long freeSpace);
}
