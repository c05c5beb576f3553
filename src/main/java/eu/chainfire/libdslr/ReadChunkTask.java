/*
 * Camera-thread step of ChunkReadTask: asks the camera to stream size bytes of an object, starting
 * at position, into the operation's output, and returns the camera's integer result.
 */
package eu.chainfire.libdslr;

final class ReadChunkTask extends BlockingTask {
    final ChunkReadTask operation;
    
    private final long objectId;
    private final long position;
    private final long size;
    
    ReadChunkTask(ChunkReadTask operation, StreamServer server, DslrController camera, long objectId, long position, long size) {
        super(server, camera);
        
        this.operation = operation;
        this.objectId = objectId;
        this.position = position;
        this.size = size;
    }
    
    @Override
    public final Object execute(DslrController camera) {
        Integer result;
        try {
            result = camera.camera.sendCommandStream(
                0x9107, 
                new long[] { objectId, position, size, 0 }, 
                null, 0, 
                (int)size, (int)size, 
                null, 0, operation.getOutput()
            );
        } catch (Exception e) {
            StreamServer.logMessage("EXCEPTION [" + e.getMessage() + "]");
            // Any exception becomes -1, which ChunkReadTask treats as failure and which ends
            // ClientConnection's streaming loop.
            result = -1;
        }
        
        return result;
    }
}
