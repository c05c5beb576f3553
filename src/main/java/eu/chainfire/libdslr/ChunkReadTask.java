/*
 * Reads one byte range of a camera object for a ClientConnection, in the background, through a
 * blocking ReadChunkTask run on the camera thread.
 */
package eu.chainfire.libdslr;

final class ChunkReadTask extends AsyncOperation  {
    final ClientConnection owner;
    
    private final long objectId;
    
    ChunkReadTask(ClientConnection connection, long objectId) {
        super();
        owner = connection;
        this.objectId = objectId;
    }
    
    @Override
    protected final Object runInBackground(Object... data) {
        // Expects data to be a Long[] of {offset, size}, as ClientConnection supplies it.
        Long[] entry = (Long[])data;
        long offset = entry[0];
        long size = entry[1];
        return StreamServer.runAndWait(new ReadChunkTask(this, owner.owner, owner.owner.camera, objectId, offset, size));
    }
    
    @Override
    protected final boolean isSuccess(Object result) {
        // The -1 that ReadChunkTask returns on an exception counts as failure here.
        return ((Integer)result).intValue() >= 0;
    }

}
