/*
 * Looks up an object's info on the camera thread; ClientConnection uses the compressedSize of the
 * returned object as the total length to serve.
 */
package eu.chainfire.libdslr;

final class SeekTask extends BlockingTask  {
    final ClientConnection connection;
    
    private final long objectId;
    
    SeekTask(ClientConnection connection, StreamServer server, DslrController camera, long objectId) {
        super(server, camera);
        this.connection = connection;
        this.objectId = objectId;
    }
    
    @Override
    public final Object execute(DslrController camera) {
        return camera.cameraInfo.getObjectInfo(objectId);
    }
}
