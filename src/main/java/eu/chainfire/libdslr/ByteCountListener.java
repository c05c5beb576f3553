package eu.chainfire.libdslr;

/**
 * Listener receiving a byte count
 */
public interface ByteCountListener {
    /**
     * Callback, see class description
     *
     * @param size byte count
     */
    void onBytesCounted(long size);
}
