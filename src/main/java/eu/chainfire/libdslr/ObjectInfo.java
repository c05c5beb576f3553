/*
 * Decodes a GetObjectInfo reply into public fields and tags it with the camera id, serial number
 * and object handle that the caller passes in.
 */
package eu.chainfire.libdslr;

public final class ObjectInfo {
	final PtpDevice device;

	public int cameraId;
	public int objectFormat;
	public long storageId;
	public long objectHandle;
	public int thumbFormat;
	public long thumbSize;
	public long thumbWidth;
	public long thumbHeight;
	public long imageWidth;
	public long imageHeight;
	public long imageDepth;
	public String filename;
	public int protectionStatus;
	public int associationType;
	public long compressedSize;
	public long parentHandle;
	public long associationDesc;
	public long sequenceNumber;
	public String captureDate;
	public String modificationDate;
	public String keywords;
	public String deviceSerial;
	
	public ObjectInfo(final PtpDevice device, final int cameraId, final String deviceSerial, long objectHandle, final byte[] data) {
		this.device = device;
		// The two-argument constructor wraps the whole array, not the 32-byte window of the
		// one-argument form, and each read below advances the stream, so the fields must be read
		// in exactly this order.
		final PtpInputStream s = new PtpInputStream(data, (byte)0);
		
		this.cameraId = cameraId;
		this.deviceSerial = deviceSerial;
		this.objectHandle = objectHandle;
		
		// Integers are little-endian, and a read past the end of the data yields 0 instead of
		// throwing.
		this.storageId			= s.readUInt32();
		this.objectFormat		= s.readUInt16();
		this.protectionStatus	= s.readUInt16();
		this.compressedSize		= s.readUInt32();
		this.thumbFormat 		= s.readUInt16();
		this.thumbSize			= s.readUInt32();
		this.thumbWidth 		= s.readUInt32();
		this.thumbHeight		= s.readUInt32();
		this.imageWidth 		= s.readUInt32();
		this.imageHeight		= s.readUInt32();
		this.imageDepth			= s.readUInt32();
		
		this.parentHandle		= s.readUInt32();
		this.associationType	= s.readUInt16();
		this.associationDesc	= s.readUInt32();
		this.sequenceNumber		= s.readUInt32();
		
		// Each string is a count byte of UTF-16 units that includes the terminator, and a zero
		// count gives an empty string.
		this.filename 			= s.readString();
		this.captureDate		= s.readString();
		this.modificationDate	= s.readString();
		this.keywords			= s.readString();
		
		if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("%s: %dx%d=%d --> %dx%d=%d, %s", this.filename, this.imageWidth, this.imageHeight, this.compressedSize, this.thumbWidth, this.thumbHeight, this.thumbSize, this.captureDate));
	}
}
