package eu.chainfire.libdslr;

/**
 * Event handler for responding to changes in a property of the camera.
 */
public interface ValueChangeListener {

	/**
	 * Triggered when a property of the camera changes.
	 *
	 * @param property
	 *            Identifier of the property being changed by the camera
	 * @param newValue
	 *            New value of the property
	 */
	public abstract void onValueChanged(long property, long newValue);
}
