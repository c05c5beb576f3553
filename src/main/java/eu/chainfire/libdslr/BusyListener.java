package eu.chainfire.libdslr;

/**
 * Event handler for responding to changes in the busy state of the camera.
 */
public interface BusyListener {

	/**
	 * Triggered when the busy state changes.
	 *
	 * @param busy
	 *            The new busy state.
	 */
	public abstract void onBusyChanged (boolean busy);
}
