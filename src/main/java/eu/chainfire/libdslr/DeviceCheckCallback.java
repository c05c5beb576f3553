package eu.chainfire.libdslr;

/**
 * Callback interface receiving an int value and returning a boolean
 */
public interface DeviceCheckCallback {
    /**
     * Gets called when requested operation has completed
     *
     * @param deviceId  Id of the device the controller connected to
     */
    public boolean onDeviceCheck(int deviceId);
}
