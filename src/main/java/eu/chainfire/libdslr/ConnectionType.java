package eu.chainfire.libdslr;

/**
 * Possible PTP transport technologies
 */
public enum ConnectionType {
    /**
     * The default for CameraDevice.connectionType. releaseDevice hands this value to the camera.
     */
    USB, 
    WIFI_SELF, 
    WIFI_WFT, 
    WIFI_SMARTPHONE
}
