package eu.chainfire.libdslr;

/**
 * Holds basic information about the device, and use it as a data struct
 */
public final class DeviceInfo {
	/**
	 * Standard PTP Version
	 */
	public int standardVersion = -1;
	
	/**
	 * Vendor-specific ID
	 */
	public long vendorExtensionId = -1;
	
	/**
	 * Vendor-specific version
	 */
	public int vendorExtensionVersion = -1;
	
	/**
	 * Vendor-specific extension description
	 */
	public String vendorExtensionDesc = null;
	
	/**
	 * Functional mode
	 */
	public int functionalMode = -1;

	/**
	 * List of supported operations
	 */
	public int[] operationsSupported = null;

	/**
	 * List of supported events
	 */
	public int[] eventsSupported = null;
	
	/**
	 * List of supported device properties
	 */
	public int[] devicePropertiesSupported = null;
	
	/**
	 * List of supported capture formats
	 */
	public int[] captureFormats = null;
	
	/**
	 * List of supported image formats
	 */
	public int[] imageFormats = null;

	/**
	 * Manufacturer
	 */
	public String manufacturer = null;
	
	/**
	 * Model
	 */
	public String model = null;

	/**
	 * Device version
	 */
	public String deviceVersion = null;

	/**
	 * Serial number
	 */
	public String serialNumber = null;
}
