package eu.chainfire.libdslr;

/**
 * Event handler for the camera's requests to transfer a new object.
 */
public interface TransferRequestListener {

    /**
     * Triggered when the camera offers a new object for transfer.
     *
     * @param objectId
     *            The object handle.
     * @param size
     *            The object size.
     * @param filename
     *            The object's file name.
     */
    public abstract void onTransferRequest(long objectId, long size, String filename);

}
