package eu.chainfire.libdslr;

/**
 * Callback interface receiving an int value and returning a boolean
 */
public interface CameraCallbackFive {
    /**
     * Gets called when requested operation has completed
     *
     * @param version   Camera model value of the controller
     */
    public boolean onDeviceCheck(int version);
}
