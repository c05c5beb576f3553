package eu.chainfire.libdslr;

final class SeekTask extends BlockingTask  {
    final ClientConnection owner2;
    
    private final long offset;
    
    SeekTask(ClientConnection o, StreamServer oo, DslrController d, long offset) {
        super(oo, d);
        owner2 = o;
        this.offset = offset;
    }
    
    @Override
    public final Object execute(DslrController camera) {
        return camera.cameraInfo.getObjectInfo(offset);
    }
}
