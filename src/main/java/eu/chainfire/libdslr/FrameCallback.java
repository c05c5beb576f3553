package eu.chainfire.libdslr;

/**
 * Callback interface for receiving frames
 */
public interface FrameCallback {
    /**
     * Invoked with a new frame
     *
     * @param frame    Frame to process
     */
    public void onFrame(Frame frame);
}
