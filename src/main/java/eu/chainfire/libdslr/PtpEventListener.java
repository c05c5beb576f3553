package eu.chainfire.libdslr;

/**
 * Interface for receiving the progress of the camera's transfers, forwarded by EventDispatcher
 */
public interface PtpEventListener {

    /**
     * Invoked with the progress of a transfer
     *
     * @param value   Bytes transferred so far
     */
    void updateProgress(int value);

    /**
     * Invoked when a transfer has finished
     */
    void dismissProgress();

    /**
     * Invoked when a transfer starts
     *
     * @param total  Size of the transfer
     * @param text   Text of the transfer
     */
    void showProgress(final int total, final String text);

}
