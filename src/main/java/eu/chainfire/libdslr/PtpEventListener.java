package eu.chainfire.libdslr;

/**
 * Interface for receiving events forwarded by EventDispatcher
 */
public interface PtpEventListener {

    /**
     * Invoked with the value of a forwarded property event
     *
     * @param value   Property value
     */
    void updateProgress(int value);

    /**
     * Invoked for a forwarded status event
     */
    void dismissProgress();

    /**
     * Invoked for a forwarded message event
     *
     * @param st    Code of the message
     * @param code  Message text
     */
    void showProgress(final int st, final String code);

}
