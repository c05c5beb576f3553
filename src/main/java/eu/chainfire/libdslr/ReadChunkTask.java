package eu.chainfire.libdslr;

final class ReadChunkTask extends BlockingTask {
    final ChunkReadTask owner3;
    
    private final long offset;
    private final long position;
    private final long size;
    
    ReadChunkTask(ChunkReadTask o, StreamServer oo, DslrController d, long offset, long position, long size) {
        super(oo, d);
        
        owner3 = o;
        this.offset = offset;
        this.position = position;
        this.size = size;
    }
    
    @Override
    public final Object execute(DslrController camera) {
        Integer result;
        try {
            result = camera.camera.sendCommandStream(
                0x9107, 
                new long[] { offset, position, size, 0 }, 
                null, 0, 
                (int)size, (int)size, 
                null, 0, owner3.getOutput()
            );
        } catch (Exception e) {
            StreamServer.logMessage("EXCEPTION [" + e.getMessage() + "]");
            result = -1;
        }
        
        return result;
    }
}
