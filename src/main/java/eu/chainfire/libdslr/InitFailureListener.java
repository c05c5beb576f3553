package eu.chainfire.libdslr;

/**
 * Event handler notified when the device fails.
 */
public interface InitFailureListener {

    /**
     * Triggered in case of initialization failure
     */
    void onInitFailed();
}
