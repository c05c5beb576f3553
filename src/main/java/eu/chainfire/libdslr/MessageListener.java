package eu.chainfire.libdslr;

/**
 * Event handler for messages.
 */
public interface MessageListener {

    /**
     * Triggered for events that contain informational messages.
     *
     * @param state
     *            The state value of the message.
     * @param data
     *            Additional data relevant to the message.
     * @param message
     *            A description of the event.
     */
    public abstract void onMessage(long state, long data, String message);

}
