package eu.chainfire.libdslr;

/**
 * Receives callbacks posted by DslrBinder
 */
public interface DslrListener {
	/**
	 * A camera event was reported
	 * 
	 * @param event Value passed by the binder
	 */
	public void onDeviceAdded(int event);

	public void onConnected();

	public void onDisconnected();
}
