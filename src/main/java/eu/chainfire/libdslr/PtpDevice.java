package eu.chainfire.libdslr;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Wraps one CameraDevice connection. Device info is read once, at construction.
 */
public final class PtpDevice {
    
    // DEVICE DATA **********************************************************************************************************
	
	/**
	 * Device info as read from the device
	 */
	private DeviceInfo info = new DeviceInfo();

	// PRIVATE ****************************************************************************************************

	/**
	 * Device connection
	 */
	private CameraDevice connection = null;
	
	/**
	 * Scratch buffer
	 */
	private byte[] buffer = new byte[16384];

	/**
	 * Reads all device info from the device.
	 * @return Success
	 */
	private boolean readDeviceInfo() {
		boolean success = false;
		// Fixed 32 KiB receive buffer for the GetDeviceInfo reply.
		byte[] data = new byte[32768];

		// 4097 = GetDeviceInfo
		if (this.connection.sendCommandWithData(4097, -1, data, data.length) >= 0) {
			PtpInputStream s = new PtpInputStream(data, (byte)0);
			
			info.standardVersion							= s.readUInt16();
			info.vendorExtensionId							= s.readUInt32();
			info.vendorExtensionVersion						= s.readUInt16();
			info.vendorExtensionDesc						= s.readString();
			info.functionalMode								= s.readUInt16();
			info.operationsSupported						= s.readUInt16Array();
			info.eventsSupported							= s.readUInt16Array();
			info.devicePropertiesSupported					= s.readUInt16Array();
			info.captureFormats								= s.readUInt16Array();
			info.imageFormats								= s.readUInt16Array();
			info.manufacturer								= s.readString();
			info.model										= s.readString();
			info.deviceVersion								= s.readString();
			info.serialNumber								= s.readString();
			
			// Arrays are sorted in place; the supports* lookups below scan linearly and do not
			// depend on the order.
			Arrays.sort(info.operationsSupported);
			Arrays.sort(info.eventsSupported);
			Arrays.sort(info.devicePropertiesSupported);
			Arrays.sort(info.captureFormats);
			Arrays.sort(info.imageFormats);

			if (PtpDeviceFinder.DEBUG) {
				PtpDeviceFinder.log("--- DEVICE INFO ---");
				PtpDeviceFinder.log(String.format("StandardVersion: %04x", info.standardVersion));
				PtpDeviceFinder.log(String.format("VendorExtensionID: %08x", info.vendorExtensionId));
				PtpDeviceFinder.log(String.format("VendorExtensionVersion: %04x", info.vendorExtensionVersion));
				PtpDeviceFinder.log(String.format("VendorExtensionDesc: %s", info.vendorExtensionDesc));
				PtpDeviceFinder.log(String.format("FunctionalMode: %04x", info.functionalMode));
				PtpDeviceFinder.log(String.format("OperationsSupported: %d", info.operationsSupported.length));
				for (int i = 0; i < info.operationsSupported.length; i++) PtpDeviceFinder.log(String.format("OPERATIONS [%d] %04x", i, info.operationsSupported[i]));
				PtpDeviceFinder.log(String.format("EventsSupported: %d", info.eventsSupported.length));
				for (int i = 0; i < info.eventsSupported.length; i++) PtpDeviceFinder.log(String.format("EVENTS [%d] %04x", i, info.eventsSupported[i]));
				PtpDeviceFinder.log(String.format("DevicePropertiesSupported: %d", info.devicePropertiesSupported.length));
				for (int i = 0; i < info.devicePropertiesSupported.length; i++) PtpDeviceFinder.log(String.format("PROPERTIES [%d] %04x", i, info.devicePropertiesSupported[i]));
				PtpDeviceFinder.log(String.format("CaptureFormats: %d", info.captureFormats.length));
				for (int i = 0; i < info.captureFormats.length; i++) PtpDeviceFinder.log(String.format("CAPTURE FORMATS [%d] %04x", i, info.captureFormats[i]));
				PtpDeviceFinder.log(String.format("ImageFormats: %d", info.imageFormats.length));
				for (int i = 0; i < info.imageFormats.length; i++) PtpDeviceFinder.log(String.format("IMAGE FORMATS [%d] %04x", i, info.imageFormats[i]));
				PtpDeviceFinder.log(String.format("Manufacturer: %s", info.manufacturer));
				PtpDeviceFinder.log(String.format("Model: %s", info.model));
				PtpDeviceFinder.log(String.format("DeviceVersion: %s", info.deviceVersion));
				PtpDeviceFinder.log(String.format("SerialNumber: %s", info.serialNumber));
			}	
			success = true;
		} else {
			success = false;
		}
		
		return success;
	}
	
	// PUBLIC ****************************************************************************************************
	
	/**
	 * Gets device info and stores it into the info struct
	 * 
	 * @param conn Device connection
	 */
	public PtpDevice(CameraDevice conn) throws Exception {
		super();
		this.connection = conn;
		// The connection is checked before the info read, and the constructor throws rather than
		// leave an object without device info.
		if (!this.connection.isAvailable()) throw new Exception("ERROR: No device connection!");
		if (!readDeviceInfo()) throw new Exception("ERROR: Could not get device info!");
	}

	/**
	 * Get device info
	 */
	public final DeviceInfo getInfo() {
		return this.info;
	}

	/**
	 * Get a single object's info from the device
	 * 
	 * @param id The object ID to search for
	 */
	public final ObjectInfo getObjectInfo(long id) {
		byte[] data = new byte[32768];
		// 4104 = GetObjectInfo
		if (this.connection.sendCommandWithData(4104, id, data, data.length) < 0) {
			return null;
		}
		// The ObjectInfo carries this connection's device id and the serial number read at
		// construction.
		return new ObjectInfo(this, this.connection.getDeviceId(), this.info.serialNumber, id, data);
	}
	
	/**
	 * Check if the device supports a specific operation/command
	 * 
	 * @param operation Operation to check for
	 * @return true when supported
	 */
	public final boolean supportsOperation(int operation) {
		boolean result = false;
		for (int i : this.info.operationsSupported) {
			if (i == operation) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Download a file from the camera
	 * 
	 * @param id The object ID to download from the camera
	 * @param size The size of the file (last ObjectInfo received size)
	 * @param description Description of the file for display in status bar
	 * @param file Output file to be written
	 * @return Success
	 */
	public final boolean downloadObject(long id, long size, String description, String file) {
		try {
    		this.connection.setStatusText(description);
    		OutputStream out = new BufferedOutputStream(new FileOutputStream(file, false), 65536);
    		// 37127 = partial object download operation
        	boolean native_partialobject = supportsOperation(37127);
        	
    		if (native_partialobject) {
    			int offset = 0;
            	int remaining = (int)size;
            	int len = 0;
            	boolean success = true;
        		this.connection.setActive(true);
        		while (remaining > 0) { // download in chunks of 512 KiB
        			// Example: size 1,200,000 is fetched as 524288, 524288 and 151424 bytes at
        			// offsets 0, 524288 and 1048576.
        			len = Math.min(524288, remaining);
        			// The parameters are object id, byte offset, chunk length and 0.
        			success = this.connection.sendCommandStream(37127, new long[]{id, offset, len, 0}, null, offset, len, (int)size, null, 0, out) >= 0;
        			remaining -= len;
        			offset += len;
        			// The loop stops at the first failed chunk, and the partial file is deleted
        			// below.
        			if (!success) break;
        		}
        		// The active flag is cleared before the stream is closed, on both the success and
        		// the failure path.
        		this.connection.setActive(false);
        		if (success) {
        			out.close();
        			return true;
        		} else {
        			out.close();
        			// A failed download leaves no output file behind.
        			new File(file).delete();
        			return false;
        		}
    		} else {
    			this.connection.setActive(true);
    			// 4105 = GetObject
    			if (this.connection.sendCommandStream(4105, new long[]{id}, null, 0, (int)size, 0, null, 0, out) >= 0) {
    				this.connection.setActive(false);
    				out.close();
    				return true;
    			} else {
    				this.connection.setActive(false);
    				out.close();
    				new File(file).delete();
    				return false;
    			}    			
    		}
    	} catch (Exception e) {
    		// Any exception reports failure and clears the active flag.
    		this.connection.setActive(false);
    		return false;
    	}
	}
	
	/**
	 * Open PTP session to the device
	 * 
	 * @return Success
	 */
	public final boolean openSession() {
		// 4098 = OpenSession
		return this.connection.sendCommand(4098, this.connection.resetSequence()) == 0;
	}
	
	/**
	 * Check if the device supports a specific property
	 * 
	 * @param property Property to check for
	 * @return true when supported
	 */
	public final boolean supportsProperty(int property) {
		boolean result = false;
		for (int i : this.info.devicePropertiesSupported) {
			if (i == property) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Get object thumbnail
	 * 
	 * @param id The object ID to search for
	 * 
	 * @return The thumbnail object, or null when failed
	 */
	public final byte[] getThumbnail(long id) {
		// The thumbnail receive buffer is 1024 * 100 = 102400 bytes.
		byte[] data = new byte[1024 * 100];
		// 4106 = GetThumb
		int size = this.connection.sendCommandBuffered(4106, new long[]{id}, data, data.length, null, 0);
		
		if (size >= 0) {
			// The result is trimmed to the byte count returned. A count of 0 gives an empty array,
			// and a negative count gives null.
			byte[] ret = new byte[size];
			System.arraycopy(data, 0, ret, 0, size);
			data = ret;
		} else {
			data = null;
		}
		
		return data;
	}
	
	/**
	 * Create an EosCamera from the current device
	 */
	public final EosCamera createCamera() {
		try {
			// If EosCamera construction throws, the exception is logged and null is returned.
			return new EosCamera(this.connection, this);
		} catch (Exception e) {
			PtpDeviceFinder.logException(e);
			return null;
		}
	}

}
