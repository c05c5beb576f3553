package eu.chainfire.libdslr;

/**
 * Event handler for information sent by the camera.
 */
public interface CameraEventListener {

    void onPropertyValue(long value);

    /**
     * Invoked when a new object descriptor has been obtained from the camera.
     *
     * @param obj
     */
    void onEventObject(ObjectInfo obj);
}
