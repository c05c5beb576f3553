package eu.chainfire.libdslr;

public final class ObjectInfo {
	final PtpDevice device;

	public int objectFormat;    // camera id
	public int protectionStatus;
	public long compressedSize;
	public long objectHandle;
	public int thumbFormat;
	public long thumbSize;
	public long thumbWidth;
	public long thumbHeight;
	public long imageWidth;
	public long imageHeight;
	public long imageDepth;
	public String filename;
	public int associationType;
	public int associationDesc;
	public long originalSize;
	public long parentHandle;
	public long captureTime;
	public long modificationTime;
	public String captureDate;
	public String modificationDate;
	public String keywords;
	public String deviceSerial;
	
	public ObjectInfo(final PtpDevice device, final int cameraId, final String deviceSerial, long objectHandle, final byte[] data) {
		this.device = device;
		final PtpInputStream s = new PtpInputStream(data, (byte)0);
		
		this.objectFormat = cameraId;
		this.deviceSerial = deviceSerial;
		this.objectHandle = objectHandle;
		
		this.compressedSize		= s.readUInt32();
		this.protectionStatus 	= s.readUInt16();
		this.associationType	= s.readUInt16();
		this.originalSize 		= s.readUInt32();
		this.thumbFormat 		= s.readUInt16();
		this.thumbSize			= s.readUInt32();
		this.thumbWidth 		= s.readUInt32();
		this.thumbHeight		= s.readUInt32();
		this.imageWidth 		= s.readUInt32();
		this.imageHeight		= s.readUInt32();
		this.imageDepth			= s.readUInt32();
		
		this.parentHandle		= s.readUInt32();
		this.associationDesc	= s.readUInt16();
		this.captureTime		= s.readUInt32();
		this.modificationTime	= s.readUInt32();
		
		this.filename 			= s.readString();
		this.captureDate		= s.readString();
		this.modificationDate	= s.readString();
		this.keywords			= s.readString();
		
		if (PtpDeviceFinder.DEBUG) PtpDeviceFinder.log(String.format("%s: %dx%d=%d --> %dx%d=%d, %s", this.filename, this.imageWidth, this.imageHeight, this.originalSize, this.thumbWidth, this.thumbHeight, this.thumbSize, this.captureDate));
	}
}
