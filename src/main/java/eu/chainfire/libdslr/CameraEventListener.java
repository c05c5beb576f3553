package eu.chainfire.libdslr;

/**
 * Event handler for information sent by the camera.
 */
public interface CameraEventListener {

    /**
     * Invoked when an object was deleted on the camera.
     *
     * @param handle
     */
    void onObjectRemoved(long handle);

    /**
     * Invoked when a new object descriptor has been obtained from the camera.
     *
     * @param obj
     */
    void onObjectAdded(ObjectInfo obj);
}
