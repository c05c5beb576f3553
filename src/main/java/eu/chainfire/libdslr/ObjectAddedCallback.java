package eu.chainfire.libdslr;

/**
 * Callback interface for receiving object information data
 */
public interface ObjectAddedCallback {
    /**
     * Invoked with a new item info
     *
     * @param item     ObjectInfo to process
     */
    public void onObjectAdded(ObjectInfo item);
}
