package eu.chainfire.libdslr;

/**
 * Receives callbacks posted by DslrBinder
 */
public interface DslrListener {
	/**
	 * A camera was found and opened
	 * 
	 * @param deviceId Id of the camera
	 */
	public void onDeviceAdded(int deviceId);

	/** A camera was found, but the connection to it failed */
	public void onConnectFailed();

	/** A Wi-Fi camera was found, but it is paired with another device */
	public void onPermissionNeeded();
}
