/*
 * Wraps an opened PTP camera session and drives the camera's vendor operations for remote mode,
 * live view, autofocus, focus driving and property setting, while parsing its event stream into a
 * property cache. pollEvents fills `properties` and `propertyValuesByKey` and notifies the
 * listeners; setters go through setPropertyChecked, setPropertyWithRetry and sendProperty,
 * retrying while the camera answers busy. Focus and release sequences are bracketed by
 * beginCommandBatch and endCommandBatch, which wait for a new object and then try to bring live
 * view back. Frame transfer draws buffers from small fixed pools and decodes into a six-slot
 * Bitmap ring, and commandLock lets setConnectionType and releaseBitmaps wait out a running
 * transfer. refreshDeviceState has to run after construction to discover capabilities and populate
 * the cache.
 */
package eu.chainfire.libdslr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.Semaphore;

public final class EosCamera {
	/**
	 * Shared by all instances; nextTransactionId increments it under the class lock, so every
	 * frame transfer gets a distinct id.
	 */
	private static long sessionCounter = 0;
	
	CameraDevice session = null;
	volatile int deviceId = 0;    
	private PtpDevice device = null;
	
	/**
	 * Cache keyed by property code. getProperty creates missing entries, so it never returns null,
	 * while hasProperty and isPropertyReady look without creating.
	 */
	private HashMap<Long, CameraProperty> properties = new HashMap<Long, CameraProperty>();
	/**
	 * Custom function value lists keyed by packPropertyKey(group, index), filled when pollEvents
	 * parses a 53664 record.
	 */
	private HashMap<Long, ValueList> propertyValuesByKey = new HashMap<Long, ValueList>();

	
	/**
	 * Stays true until setLiveViewMode succeeds with a non-OFF mode; while it is true
	 * endCommandBatch skips the test frame.
	 */
	private boolean liveViewOff = true;
	/**
	 * Set by pollEvents once property 53680 offers option 8; it makes setLiveViewMode remap modes
	 * by resolution and makes startFrameTransfer choose its settings array.
	 */
	public boolean supportsResolutions = false;
	public LiveViewMode resolution = LiveViewMode.MEDIUM;
	/**
	 * Time of the last event poll; getRemainingPollDelay keeps polls at least 300 ms apart from
	 * it.
	 */
	private long lastStatusTime = 0;
	/**
	 * Restarted by refreshFocusState; getRemainingSettleTime counts 5000 ms from it.
	 */
	private long lastAfRefreshTime = 0;
	/**
	 * System.nanoTime at the start of the last frame transfer, used by getFrameDelayRemaining.
	 */
	private long lastCommandTime = 0;
	volatile boolean preferHighFrameRate = true;
	
	int sensorWidth = -1;
	int sensorHeight = -1;
	
    /**
     * pollEvents asks for at most 524288 bytes of event data, which is exactly this buffer's size.
     */
    private byte[] eventBuffer = new byte[512 * 1024];
    
    private Long[] currentSettings = null;
    /**
     * Argument arrays handed to SyncCommand.start; the second element is a byte count of 1 MiB or
     * 2 MiB.
     */
    private Long[] standardSettings = { 0x9153L, 1 * 1024 * 1024L };
    private Long[] highSettings = { 0x9153L, 2 * 1024 * 1024L, 0x00000001L, 0x00000000L };
    
	/**
	 * Lazily created pool of sixteen 256-long buffers; objectBufferFree marks which are handed
	 * out, and both are only touched under objectBufferLock.
	 */
	long objectBuffers[][] = null;
	boolean objectBufferFree[] = null;
	/**
	 * These Integer objects serve only as monitors for the buffer pools.
	 */
	Integer objectBufferLock = new Integer(0);
	/**
	 * Four frame buffers, sized on first use by the connection type, with frameBufferFree guarded
	 * by frameBufferLock.
	 */
	byte frameBuffers[][] = null;
	boolean frameBufferFree[] = null;
	Integer frameBufferLock = new Integer(0);
	
	private boolean paused = false;
	
	/**
	 * Value of property 53673 captured by refreshDeviceState, or -1 when none; command batches set
	 * 53673 to 0 and restore this value afterwards unless persistentMode is set.
	 */
	private long savedOutputMode = -1;
	
	/**
	 * Reset to None at the end of every command batch.
	 */
	volatile FocusState focusState = FocusState.None;

	private boolean hasAfPoints = false;
	private boolean hasAfControl = false;
	private boolean hasLiveViewOption = false;
	private boolean hasManualFocus = false;
	private boolean hasFocusPoints = false;
	/**
	 * Copied from hasAfPoints; when set, setRemoteMode enters remote mode with argument 21 instead
	 * of 1.
	 */
	private boolean useAltFocus = false;
	/**
	 * While zero, beginCommandBatch empties pendingObjects at the start of every batch.
	 */
	private int clearMode = 0;
	/**
	 * Size of pendingObjects at batch start; endCommandBatch polls until the size differs from it.
	 */
	private int lastEventCount = 0;
	private boolean persistentMode = false;
	/**
	 * Last state chosen by setAfMode, put back to its previous value when the command fails.
	 */
	private int savedAfState = 0;
	/**
	 * Negated result of the last failed setAfMode; focusWithTimeout keeps retrying while it equals
	 * 8217.
	 */
	private int lastAfError = 0;
	/**
	 * Last values of 53697 and 53509 seen by pollEvents; setPropertyChecked uses them to widen
	 * small 53697 values before sending.
	 */
	private long lastApertureValue = 0;
	private long lastExposureMode = 0;
	/**
	 * Set in the constructor for a matching model, or by pollEvents once 53697 reports 0x0100 or
	 * more; afterwards small 53697 values are widened when reported and its option list is kept
	 * empty.
	 */
	private boolean legacyResolutionFix = false;
	
	/**
	 * Mirrors property 53532: updated by setAfPosition on success and by every 53532 value event.
	 */
	public int imageQuality = 0;
	public boolean preferQuality = true;
	public Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
	/**
	 * Minimum milliseconds between frame requests for the high and low frame-rate preference; the
	 * constructor lowers highRateDelay to 33 for matched models.
	 */
	public int highRateDelay = 66;
	private int lowRateDelay = 33;
	
	public ArrayList<ObjectInfo> pendingObjects = new ArrayList<ObjectInfo>();
	/**
	 * Ring of the 16 most recent object handles, newest at index 0; addObject ignores a handle
	 * already present, so with the initial zeros a handle of 0 is never added.
	 */
	public long[] recentObjectIds = new long[16];
	public ValueChangeListener propertyListener = null;
	public PropertyListener operationListener = null;
	public CameraEventListener objectListener = null;
	public BusyListener busyListener = null;
	public TransferRequestListener transferListener = null;
	
	public boolean restartRequired = false;
	
	/**
	 * Set during a batch when a command fails; endCommandBatch then skips waiting for a new
	 * object.
	 */
	public boolean commandFailed = false;
	
	public FocusArea[] afPoints = null;
	/**
	 * afDataSize is the byte size of the focus block before its bitmasks (count * 8 + 20);
	 * afCoordBits is the bitmask width chosen from the block length.
	 */
	public int afDataSize = 0;
	public int afCoordBits = 0;
	
	/**
	 * Scratch buffer shared by the native and BitmapFactory decoders.
	 */
	private byte[] decodeTempBuffer = new byte[16384];
	private Bitmap[] bitmapPool = null;
	/**
	 * Next slot handed out by nextBitmapIndex, cycling through the six pool entries.
	 */
	private volatile int nextBitmapSlot = -1;
	private volatile Integer bitmapPoolLock = new Integer(0);
	
	/**
	 * One fair permit; startFrameTransfer takes it before parsing a frame.
	 */
	volatile Semaphore commandLock = new Semaphore(1, true);

	/**
	 * Creates a new EOS wrapper for an opened CameraDevice
	 * 
	 * @param session The CameraDevice to wrap
	 * @param device The PtpDevice describing the camera's capabilities
	 * @throws Exception If there is no device connection, or EOS support is not detected.
	 */
	public EosCamera(CameraDevice session, PtpDevice device) throws Exception {
		this.session = session;
		// Copied once; the session itself is kept for every later command.
		this.deviceId = session.getDeviceId();
		this.device = device;
		
		// Checked before any capability query so a dead session fails fast.
		if (!this.session.isAvailable()) {
			throw new Exception("ERROR: No device connection!");
		}
		
		// check PTP capabilities
		if (!(
				this.device.supportsOperation(37141) &&
				this.device.supportsOperation(37140) &&
				this.device.supportsOperation(37203)
			)) {
			throw new Exception("EOS: Support not detected");
		}
		
		if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log("Canon EOS detected"); }
		
		// per-model frame rate
		if (this.device.getInfo().model != null) {
			String model = this.device.getInfo().model.toLowerCase();
			// Matches the lowercased model name by substrings. "eos 5d mark iii" contains "5d",
			// does not end with "5d" and does not end with " ii", so it gets 33 ms and
			// legacyResolutionFix; "eos 5d mark ii" ends with " ii" and keeps 66 ms. A bare "7d"
			// or "5d" at the very end is excluded too.
			if (model.contains("80d") || model.contains("70d") || (model.contains("7d") && !model.endsWith("7d")) || model.contains("6d") || (model.contains("5d") && !model.endsWith("5d") && !(model.endsWith(" ii"))) || (model.contains("1d") && model.contains("x"))) {
				// 33 ms between frames is about 30 per second, against about 15 for the default 66
				// ms, as the logs state.
				highRateDelay = 33;
				if (model.contains("5d") && model.endsWith(" iii")) {
					legacyResolutionFix = true;
				}
				if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log("JPEG FPS --> 30"); }
			} else {
				if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log("JPEG FPS --> 15"); }
			}
		}
	}
	
	/**
	 * Send an EOS property set request to the camera (internal method)
	 * 
	 * @param property The property code
	 * @param data The property data
	 * @return The command result, or 0 if nothing was sent
	 * 
	 */
	private int sendProperty(int property, byte[] data)
	{
		PtpOutputStream o;
		int r = 0;
		// Reads the first four bytes as a little-endian value, so data must hold at least four
		// bytes; {0x10, 0x27, 0, 0} gives 10000.
		long pv = (data[0] & 0xFFL) | 
				((data[1] & 0xFFL) << 8) | 
				((data[2] & 0xFFL) << 16) |
				((data[3] & 0xFFL) << 24);
		boolean handled;
				
		// No command is sent for 4100, so r stays 0, which setPropertyWithRetry treats as success.
		if (property == 4100) {
			// this property is only kept locally
			getProperty(Long.valueOf(property)).value = pv;
			if (this.propertyListener != null) {
				this.propertyListener.onValueChanged(property, pv);
			}
			handled = true;
		} else {
			handled = false;
		}
		
		if (!handled) {
			if (PtpDeviceFinder.DEBUG) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < data.length; i++) {
					sb.append(String.format("%02x", data[i]));
					if (i < data.length - 1) {
						sb.append(" ");
					}
				}
				PtpDeviceFinder.log(String.format("setProperty(0x%04x, %d[%s])", property, data.length, sb.toString()));
			}
			
			// Only sent when the device declares the property or the cache already holds it;
			// otherwise nothing is sent and 0 is returned.
			if (this.device.supportsProperty(property) || hasProperty(Long.valueOf(property))) {
				// Packet layout: 32-bit total length (data plus 8), 32-bit property code, then the
				// data bytes.
				o = new PtpOutputStream(data.length + 8);
				o.writeUInt32(data.length + 8);
				o.writeUInt32(property);
				try {
					o.write(data);
				} catch (Exception e) {
				}
				// A negative result carries the negated response code, which setPropertyWithRetry
				// compares against its busy codes.
				r = session.sendCommandBuffered(37136, null, null, 0, o.getBytes(), o.size());
			} else {
				if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log("-- abort, unknown property"); }
			}
		}
		
		return r;
	}
	
	/**
	 * Decode a JPEG InputStream to a Bitmap (internal method with reusing Bitmaps, to reduce garbage collection/heap fragmentation)
	 * 
	 * @param s An InputStream with a JPEG source
	 * @return A Bitmap to hold decoded image, or null upon failure.
	 */
	Bitmap decodeFrame(InputStream s) {
		Bitmap b = null;
		// Slots rotate, so a Bitmap returned here is only overwritten after five further decodes.
		int bi = nextBitmapIndex();
		
		// Marks the stream start so the bounds pass, the retries and the finally block can all
		// rewind to it.
		s.mark(0);
		
		try {
			if (bitmapPool[bi] != null) {
				// inBitmap reuse needs API 11, and a Bitmap in another config cannot be reused, so
				// such pooled Bitmaps are dropped first.
				if ((Build.VERSION.SDK_INT < 11) || (bitmapPool[bi].getConfig() != this.bitmapConfig)) {
					bitmapPool[bi].recycle();
					bitmapPool[bi] = null;
				}
			}
			
			b = bitmapPool[bi];
			
			try {
				if (NativeJPEG.loaded) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Native path: a bounds-only decode learns the size, the stream is rewound,
					// the pooled Bitmap is kept only if its size matches, and the native decoder
					// fills it.
					options.inJustDecodeBounds = true;      
					
					BitmapFactory.decodeStream(s, null, options);
					
					try {
						s.reset();
					} catch (Exception e) {
					}

					if ((b != null) && ((options.outWidth != b.getWidth()) || (options.outHeight != b.getHeight()))) {
						b.recycle();
						b = null;
					}
					
					if (b == null) {
						b = Bitmap.createBitmap(options.outWidth, options.outHeight, this.bitmapConfig);
					}

					// Stored before decoding, so even a failed native decode leaves a correctly
					// sized Bitmap in the slot for reuse.
					bitmapPool[bi] = b;

					int res = NativeJPEG.decodeJPEGStream(b, s, this.decodeTempBuffer);

					// Only a result of 1 counts as success; anything else returns null.
					if (res == 1) {
						return b;
					}
					return null;

				} else {
					// standard Android way

					BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
					bitmapOptions.inSampleSize = 1;
					if (android.os.Build.VERSION.SDK_INT >= 10) {
						bitmapOptions.inPreferQualityOverSpeed = preferQuality;
					}
					bitmapOptions.inPreferredConfig = this.bitmapConfig;
					bitmapOptions.inDither = false;
					bitmapOptions.inPurgeable = false;
					bitmapOptions.inInputShareable = false;
					bitmapOptions.inMutable = true;	// the pool decodes later frames into this Bitmap, which takes a mutable one

					// A pooled Bitmap is offered as inBitmap only from API 11 on.
					if ((b != null) && (android.os.Build.VERSION.SDK_INT >= 11)) {
						bitmapOptions.inBitmap = b;
					}

					bitmapOptions.inScaled = false;
					bitmapOptions.inTempStorage = this.decodeTempBuffer;
					
					b = BitmapFactory.decodeStream(s, null, bitmapOptions);
					
					if (b != null) {
						// The decoder may return a different Bitmap than inBitmap, so the slot is
						// updated with whatever came back.
						bitmapPool[bi] = b;
						return b;
					} else if (bitmapPool[bi] != null) {
						// reusing the pooled Bitmap failed, retry without it
						bitmapPool[bi].recycle();
						bitmapPool[bi] = null;
						
						s.reset();
											
						// The recursion draws a fresh slot from nextBitmapIndex; each failed retry
						// empties one slot, so once all six are empty the path returns null
						// instead of recursing again.
						b = decodeFrame(s);
						
						return b;
					} else {
						return null;
					}
				}			
			} catch (java.lang.IllegalArgumentException ie) {
				if (bitmapPool[bi] == null) {
					// no pooled Bitmap to blame, the frame itself is bad
					return null;
				}
				bitmapPool[bi].recycle();
				bitmapPool[bi] = null;
				
				try {
					s.reset();
				} catch (Exception e) {
				}

				// Retries after dropping the incompatible pooled Bitmap; like the other retry it
				// moves on to the next slot.
				b = decodeFrame(s);
				
				return b;
			} catch (Exception e) {
				PtpDeviceFinder.logException(e);
				return null;
			}
		} finally {
			// Always rewinds, so the caller finds the stream at its marked start whatever path was
			// taken.
			try {
				s.reset();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Decode a YCbCr InputStream to a Bitmap (internal method with reusing Bitmaps, to reduce garbage collection/heap fragmentation)
	 * 
	 * @param s An InputStream with a YCbCr source
	 * @param w The expected Bitmap width
	 * @param h The expected Bitmap height
	 * @return A Bitmap to hold decoded image
	 */
	final Bitmap decodeYcbcrFrame(byte[] b, int boffset, int blen, InputStream s, int w, int h, boolean usePreviewHack) {
		int bi = nextBitmapIndex();
		
		s.mark(0);
		
		try {
			if (bitmapPool[bi] != null) {
				// A pooled Bitmap is reused only if it is mutable and exactly w by h in the
				// current config; otherwise a new one is created.
				if (
						!bitmapPool[bi].isMutable() || 
						(bitmapPool[bi].getWidth() != w) || 
						(bitmapPool[bi].getHeight() != h) ||
						(bitmapPool[bi].getConfig() != this.bitmapConfig)
					) {
					bitmapPool[bi].recycle();
					bitmapPool[bi] = null;
				}
			}

			if (bitmapPool[bi] == null) {
				bitmapPool[bi] = Bitmap.createBitmap(w, h, this.bitmapConfig);
			}
			Bitmap o = bitmapPool[bi];
			
			int ll = 0;
			int l;
			
			// decode in blocks of about an eighth of the height
			for (int lines = h; lines > 0; lines -= l) {
				// Blocks are ceil(h / 8) rows; with the hack an odd block shrinks by one. For h =
				// 100 with the hack, 13 becomes 12, giving eight blocks of 12 and a final block of
				// 4.
				l = Math.min(lines, (h+7)/8);
				if (usePreviewHack && ((l & 1) != 0) && (l > 1)) {
					l = l - 1;
				}
				
				// The stream is only advanced here, 2 bytes per pixel normally and 1 with the hack
				// (640 wide, 60 rows: 76800 bytes); the pixels come from b through the native
				// call, which gets the row range ll to ll + l - 1.
				long skip = (usePreviewHack ? 1 : 2) * (w * l);
				
				try {
					s.skip(skip);
				} catch (Exception e) {
				}

				NativeFilters.ycbcrDecodeLine(b, boffset, blen, o, ll, ll + l - 1, usePreviewHack ? 1 : 0);
				
				ll += l;
			}
			
			bitmapPool[bi] = o;
			return o;
		} finally {
			try {
				s.reset();
			} catch (Exception e) {
			}
		}
	}
	
	// ------------------------------------------------------------------------
	// -- General functions
	// ------------------------------------------------------------------------
	
	public static FocusArea copyAfPoint(FocusArea afPoint) {
		// Returns a new FocusArea built by the copy constructor, so callers can change it without
		// touching afPoints.
		return new FocusArea(afPoint);
	}
	
	private static Long packPropertyKey(int property, int group) {
		// Sets bit 24, puts the low 8 bits of the first argument in bits 16 to 23 and the low 16
		// bits of the second below; packPropertyKey(3, 0x060f) gives 0x0103060F.
		return 0x01000000L | ((property & 0xff) << 16) | (group & 0xffff);
	}
	
	private void removeObjectHandle(long handle) {
		// Walks backwards so removals do not shift unvisited entries; every matching entry goes,
		// and the listener is told even if none matched.
		for (int i = pendingObjects.size() - 1; i >= 0; --i) {
			if (pendingObjects.get(i).objectHandle == handle) {
				pendingObjects.remove(i);
			}
		}
		
		if (this.objectListener != null) {
			this.objectListener.onObjectRemoved(handle);
		}
	}

	private void addObject(ObjectInfo oi) {
		if (oi == null) return;

		// A handle already in the recent ring is ignored, so repeated events for one object add it
		// once.
		for (int i = 0; i < this.recentObjectIds.length; i++) {
			if (this.recentObjectIds[i] == oi.objectHandle) {
				return;
			}
		}
		
		// Shifts the ring right by one, dropping the oldest handle at index 15, before the new
		// handle goes to index 0.
		for (int i = this.recentObjectIds.length - 2; i >= 0; i--) {
			this.recentObjectIds[i + 1] = this.recentObjectIds[i];
		}
		this.recentObjectIds[0] = oi.objectHandle;
		
		pendingObjects.add(oi);
		
		if (this.objectListener != null) {
			this.objectListener.onObjectAdded(oi);
		}
	}
	
	/**
	 * Marks a frame buffer obtained from acquireFrameBuffer as free again.
	 * 
	 * @param buffer The buffer to release
	 */
	void releaseFrameBuffer(byte[] buffer) {
		if (buffer == null) return;
		
		synchronized(frameBufferLock) {
			// Matches by reference, so an array not taken from this pool is ignored.
			for (int i = 0; i < frameBuffers.length; i++) {
				if (frameBuffers[i] == buffer) {
					frameBufferFree[i] = true;
				}
			}
		}
	}
	
	/**
	 * Marks an object buffer obtained from acquireObjectBuffer as free again.
	 * 
	 * @param buffer The buffer to release
	 */
	void releaseObjectBuffer(long[] buffer) {
		if (buffer == null) return;
		
		synchronized(objectBufferLock) {
			for (int i = 0; i < objectBuffers.length; i++) {
				if (objectBuffers[i] == buffer) {
					objectBufferFree[i] = true;
				}
			}
		}
	}
		
	/**
	 * Sets the internal "paused" state, and triggers the appropriate events when the state changes.
	 * 
	 * @param pause
	 */
	void setPaused(boolean pause) {
		// The listener only hears real changes; repeating the current state does nothing.
		if (pause != this.paused) {
			this.paused = pause;
			
			if (this.busyListener != null) {
				this.busyListener.onBusyChanged(this.paused);
			}
		}
	}
	
	/**
	 * Updates a cached property from a custom function entry, if the entry matches the given group/index pair.
	 * 
	 * @param pair The group and index pair to match
	 * @param property The property to update
	 * @param group The group of the custom function entry
	 * @param index The index of the custom function entry
	 * @param values The values of the custom function entry
	 */
	private void updatePropertyFromEvent(int[] pair, int property, int group, int index, long[] values) {
		// Only the entry whose group and index equal pair[0] and pair[1], with at least one value,
		// is used, and only its first value.
		if (
				(group == pair[0]) &&
				(index == pair[1]) &&
				(values.length > 0)
			) {
			CameraProperty p = this.getProperty(Long.valueOf(property));
			// getProperty never returns null; the listener fires when the value changes or when
			// the property had no type yet.
			if (
					(p != null) &&
					(
							(p.value != values[0]) || (p.type == PropertyType.UNKNOWN)
					)
				) {
				p.type = PropertyType.INT;
				p.value = values[0];
				
				if (this.propertyListener != null) {
					this.propertyListener.onValueChanged(property, p.value);
				}
			}
		}
	}
	
	/**
	 * Sets an EOS property on the attached camera, retrying while the camera is busy. (internal method)
	 * 
	 * @param property The property code
	 * @param value The value to set
	 * @param timeout Time in milliseconds to attempt to retry setting the property.
	 * 
	 * @return True upon success, otherwise False
	 */
	private boolean setPropertyChecked(int property, long value, int timeout) {
		// A value below 0x0100 is widened to match the form of the last reported 53697. With last
		// 0x0203 a value of 2 becomes 0x0202; with last 0x10103 and exposure mode 3 it becomes
		// 0x10203, otherwise 0x10202.
		if (property == 53697) {
			if ((value < 0x0100) && (lastApertureValue >= 0x0100)) {
				if (lastApertureValue >= 0x10000) {
					if (lastExposureMode == 3) {
						value = (value * 0x0100) + 0x10003L;
					} else {
						value = (value * 0x0101) + 0x10000L;
					}
				} else {
					value = (value * 0x0101);
				}
			}
			// Timeout forced to 0, so this property gets exactly one attempt.
			timeout = 0;
			PtpDeviceFinder.log("PROPERTY_EOS_AutoLightingOptimizer: modified");
		} else if (property == 53533) {
			PtpDeviceFinder.log("PROPERTY_EOS_BracketMode: not declared, skipping");
			// When the property is not ready in the cache, the set is skipped and reported as
			// successful.
			if (!isPropertyReady(53533L)) {
				return true;
			}
		} else if (property == 53727) {
			PtpDeviceFinder.log("PROPERTY_EOS_FlashExpCompensation: not declared, skipping");
			if (!isPropertyReady(53727L)) {
				return true;
			}
		}
		
		// Only the low 32 bits of value are sent, little-endian.
		return setPropertyWithRetry(property, 
					new byte[] { 
							(byte)(value & 0xFFL), 
							(byte)((value >> 8) & 0xFFL),  
							(byte)((value >> 16) & 0xFFL), 
							(byte)((value >> 24) & 0xFFL),
					}, timeout
				);
	}
	
	private boolean setPropertyWithRetry(int property, byte[] data, int timeout) {
	    long st = SystemClock.elapsedRealtime();
		int r = sendProperty(property, data);

		// retry while the camera reports busy
		while (
				  (((0 - r) == 41218) ||
				   ((0 - r) == 8217)) &&
			      (SystemClock.elapsedRealtime() - st < timeout)
				) {

			if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log(String.format("setProperty RETRY [%04x][%04x]", property, 0 - r)); }

			try {
				Thread.sleep(32);
			} catch(Exception e) {
			}

			r = sendProperty(property, data);
		}
		
		if (PtpDeviceFinder.DEBUG && (r < 0) && ((0 - r) != 41218) && ((0 - r) != 8217)) {
			PtpDeviceFinder.log(String.format("Unknown setProperty response: %04x", 0 - r));
		}

		// Any non-negative result, including the 0 of an unsent property, counts as success.
		return (r < 0) ? false : true;
	}
	
	/**
	 * Sends a remote release command for AF / shutter control. (internal method)
	 * 
	 * @param af_enabled Selects the second (true) or first (false) release stage argument
	 * @param ovf_disabled Send the release-off command (true) or the release command (false)
	 * @param af_hold Extra argument for the release command
	 * 
	 * @return True upon success, otherwise False
	 * 
	 */
	private boolean setAfMode(boolean af_enabled, boolean ovf_disabled, boolean af_hold) {
		boolean ok = false;
		if (hasAfControl) {
			// previous values in case of failure
			int ps = savedAfState;
			
			// State table: enabled and off gives 1, enabled alone gives 2, off alone gives 0,
			// neither gives 1.
			if (af_enabled && ovf_disabled) { savedAfState = 0x1; }
			if (af_enabled && !ovf_disabled) { savedAfState = 0x2; }
			if (!af_enabled && ovf_disabled) { savedAfState = 0x0; }
			if (!af_enabled && !ovf_disabled) { savedAfState = 0x1; }
			
			// Operation 37161 takes one argument (stage), 37160 takes two (stage, then hold); the
			// stage is 2 when af_enabled, else 1.
			int op = ovf_disabled ? 37161 : 37160;
			long[] op_args = new long[ovf_disabled ? 1 : 2];
			
			op_args[0] = af_enabled ? 2 : 1;
			if (!ovf_disabled) {
				op_args[1] = af_hold ? 1 : 0;
			}
			
			int r = session.sendCommandBuffered(op, op_args, null, 0, null, 0);
			if (r >= 0) {
				ok = true;
			}
			
			// On failure the previous state comes back and the positive error code is kept for
			// focusWithTimeout.
			if (!ok) {
				savedAfState = ps;
				lastAfError = -r;
			}
		}
		
		return ok;
	}
	
	/**
	 * Retrieves the cached custom function values for a group/index pair.
	 * 
	 * @param p The custom function group
	 * @param parm The custom function index
	 * @return The cached ValueList, otherwise null
	 */
	private ValueList getPropertyValues(int p, int parm) {
		return propertyValuesByKey.get(packPropertyKey(p, parm));
	}

	/**
	 * Checks whether a property is present in the property cache
	 * 
	 * @param key The property code
	 * @return True if the property is cached, otherwise False
	 */
	private boolean hasProperty(Long key) {
		// Looks only, unlike getProperty, so no empty entry is created.
		return properties.get(key) != null;
	}
			
	private boolean sendAfLockCommand(boolean lock) {
		// 37147 locks and 37148 unlocks; any non-negative result is success.
		int r = session.sendSimpleCommand(
				lock ?
						37147 :
						37148
				);
		return r >= 0;
	}
	
	/**
	 * Checks whether a property is cached, visible and of a known type.
	 * 
	 * @param key The property code
	 * @return True if the property can be used, otherwise False
	 */
	private boolean isPropertyReady(Long key) {
		// Usable only when cached, visible and of a known type; setPropertyChecked skips some
		// properties on this test.
		CameraProperty p = properties.get(key);
		if (p == null) {
			return false;
		}
		if (!p.visible) {
			return false;
		}
		return p.type != PropertyType.UNKNOWN;
	}
	
	/**
	 * Enable/Disable remote shooting mode. (internal method).
	 * 
	 * @param enabled Enable/Disable remote shooting
	 * 
	 * @return True upon success, otherwise False
	 * 
	 */
	private boolean setLiveViewEnabled(boolean enabled) {
		// Only the first command decides the result; the 200 ms pause separates it from the second
		// command, whose result is ignored.
		boolean b = session.sendCommand(37141, enabled ? 1 : 0) >= 0;

		try {
			Thread.sleep(200);
		} catch (Exception e) {
		}
		
		session.sendCommandWithData(37181, enabled ? 0x4EL : 0L, null, 0);
		return b;
	}
	
	/**
	 * Enable/Disable EOS remote mode. (internal method).
	 * 
	 * @param enabled Enable/Disable remote mode
	 * 
	 * @return True upon success, otherwise False
	 * 
	 */
	private boolean setRemoteMode(boolean enabled) {
		// Enters remote mode with 21 when useAltFocus is set, else 1; 0 leaves it.
		return session.sendCommand(37140, enabled ? (useAltFocus ? 21 : 1) : 0) >= 0;
	}
	
	/**
	 * Class-wide synchronized, so transfers from different instances still get distinct ids.
	 */
	private static synchronized long nextTransactionId() {
		sessionCounter++;
		return sessionCounter;
	}
	
	private boolean checkDeviceReady() {
		// Ready when custom function group 3, index 0x060f has a non-zero first value, or when
		// property 53562 equals 1; the lookup through getProperty adds 53562 to the cache if
		// absent.
		ValueList values = getPropertyValues(3, 0x060f);
		return
				(
						(
								(values != null) &&
								(values.values.length > 0) &&
								(values.values[0] != 0)
						) || (
								getProperty(53562L).value == 1
						)
				);
					
	}

	private void beginCommandBatch() {
		// Cleared here so the flag only reflects commands of the current batch.
		this.commandFailed = false;
		
		if (this.clearMode == 0) {
			this.pendingObjects.clear();
		}

		// The output property 53673 is set to 0 for the batch and restored in endCommandBatch's
		// finally block.
		if (!this.persistentMode) {
			if (this.savedOutputMode != -1) {
				setPropertyChecked(53673, 0, 0);
			}
		}
		
		// Recorded after any clearing, so endCommandBatch waits for a change relative to this
		// count.
		this.lastEventCount = this.pendingObjects.size();
	}
	
	private void endCommandBatch() {
		try {
			this.focusState = FocusState.None;
		
			if (this.commandFailed) {
				return;
			}
			
			// In persistent mode nothing more is waited for unless checkDeviceReady holds.
			if (this.persistentMode && !this.checkDeviceReady()) {
				return;
			} 
			
			// wait for the new object to show up
			while (pendingObjects.size() == this.lastEventCount) {
				pollEvents();
				if (session.failed) {
					break;
				}
			}
			
			boolean ovf = false;
			
			// Repeats until a test frame arrives or the session fails, keeping the paused state in
			// step with whether frames can be fetched.
			do {
				// restore liveview - but only if it works!
				if (liveViewOff) {
					setPaused(false);
					ovf = false;
				} else {
					Frame f = startFrameTransfer(null);
					if (f != null) {
						// The test frame is released at once; only whether one arrived matters.
						f.release();
					}
					ovf = (f == null);
					setPaused(ovf);
				}
				
				if (!ovf) {
					return;
				}
				
				boolean af = this.hasAfControl;
				// getProperty never returns null here, so af follows whether 53673 is non-zero.
				CameraProperty p = getProperty(53673L);
				
				if (p != null) {
					af = p.value != 0;
				}

				// Sends a release stage with hold, then the release-off command, before the next
				// attempt.
				if (af && this.hasAfControl) {
					setAfMode(false, false, true);
					setAfMode(false, true, true);
				}
				
				// Polls when the 300 ms poll spacing has passed, otherwise waits 16 ms and retries
				// the frame.
				if (getRemainingPollDelay() == 0) {
					pollEvents();
				} else {
					try {
						Thread.sleep(16);
					} catch (Exception e) {
						PtpDeviceFinder.logException(e);
					}
				}
				
				if (session.failed) {
					return;
				}
			} while (true);
		} finally {
			// restore the output device
			if (!this.persistentMode) {
				if (this.savedOutputMode != -1) {
					setPropertyChecked(53673, this.savedOutputMode, 0);
				}
			}
			
			this.sendAfLockCommand(false);
		}
	}

	/**
	 * Obtain an unused object buffer.
	 * 
	 * @return A long array, null upon failure (no free buffers available).
	 */
	final long[] acquireObjectBuffer() {
		int index = -1;
		synchronized(objectBufferLock) {
			if (objectBuffers == null) {
				objectBuffers = new long[16][256];
			}
			
			if (objectBufferFree == null) {
				objectBufferFree = new boolean[16];
				for (int i = 0; i < objectBufferFree.length; i++) {
					objectBufferFree[i] = true;
				}
			}
			
			// Hands out the lowest free slot; null once all sixteen are in use.
			for (int i = 0; i < objectBufferFree.length; i++) {
				if (objectBufferFree[i]) {
					objectBufferFree[i] = false;
					
					index = i;
					break;
				}
			}
		
			if (index == -1) {
				return null;
			}
			
			return objectBuffers[index];
		}
	}
	
	private byte[] acquireFrameBuffer() {
		int index = -1;
		synchronized(frameBufferLock) {
			if (frameBuffers == null) {
				// The buffer size is fixed on first use; a later connection type change does not
				// resize the pool.
				if (this.session.getConnectionType() == ConnectionType.WIFI_SMARTPHONE) {
					frameBuffers = new byte[4][2 * 1024 * 1024];
				} else {
					frameBuffers = new byte[4][1 * 1024 * 1024];
				}
			}
			
			if (frameBufferFree == null) {
				frameBufferFree = new boolean[4];
				for (int i = 0; i < frameBufferFree.length; i++) {
					frameBufferFree[i] = true;
				}
			}
			
			for (int i = 0; i < frameBufferFree.length; i++) {
				if (frameBufferFree[i]) {
					frameBufferFree[i] = false;
					
					index = i;
					break;
				}
			}
		
			if (index == -1) {
				return null;
			}
			
			return frameBuffers[index];
		}
	}
	
	private int nextBitmapIndex() {
		synchronized(bitmapPoolLock) {
			// Created lazily; after releaseBitmaps clears it, numbering restarts at slot 0.
			if (bitmapPool == null) {
				bitmapPool = new Bitmap[6];
				nextBitmapSlot = 0;
			}
			
			int bi = nextBitmapSlot;
			// Six slots: the sequence runs 0, 1, 2, 3, 4, 5, 0 and so on.
			nextBitmapSlot = ((nextBitmapSlot + 1) % bitmapPool.length);
			
			return bi;
		}
	}
	
	
	// ------------------------------------------------------------------------
	// -- Public API
	// ------------------------------------------------------------------------

	/**
	 * Transfer an encoded live view frame from the attached, opened camera
	 * 
	 * @param callback An optional FrameCallback; if set, the frame is parsed on a new thread
	 * 
	 * @return A valid Frame on success or null upon failure
	 */
	public final synchronized Frame startFrameTransfer(FrameCallback callback) {
		// The method is synchronized, so one instance runs one transfer at a time.
		final long transactionId = nextTransactionId();
		final long startTime = System.nanoTime();
        
        // With resolution support and a resolution other than HIGH the second settings array is
        // used, otherwise the first.
        if (this.supportsResolutions && (this.resolution != LiveViewMode.HIGH)) {
        	this.currentSettings = this.highSettings;
        } else {
        	this.currentSettings = this.standardSettings;
        }
		
        final byte[] buffer = acquireFrameBuffer();
        // Without a free frame buffer it returns null before starting a command or touching
        // commandLock.
        if (buffer == null) {
            return null;
        }
        
		// The command runs from here; its input stream is what FrameParser reads.
		final AsyncOperation op = new SyncCommand(this, transactionId).start(buffer, this.currentSettings);
		
		final InputStream is = op.getInput();
		
        final Frame[] result = new Frame[1];
		final Runnable fn = new FrameParser(this, transactionId, buffer, is, callback, result);
		
	    try {
			this.commandLock.acquire();
		} catch (InterruptedException e) {
		}
	    
	    // Without a callback the frame is parsed on this thread and result[0] is filled before
	    // return; with one, parsing runs on a new thread and the slot is read without waiting for
	    // it.
	    if (callback == null) {
	    	fn.run();
	    } else {
			new Thread(fn).start();
		}

	    if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log("[SYNC] command return wait [" + String.valueOf(transactionId) + "]"); }
	    // Waits for the command to finish before recording the timing and returning.
	    op.getResult();
	    if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log("[SYNC] command return [" + String.valueOf(transactionId) + "]"); }
	    
	    // The start time is stored, so the frame delay is measured from when the request began.
	    this.lastCommandTime = startTime;
	    return result[0];
	}
	
	/**
	 * Retrieve access to an EOS property, creating it in the cache if it does not exist yet.
	 * 
	 * @param key The property code
	 * @return A valid instance of CameraProperty
	 */
	public final CameraProperty getProperty(Long key) {
		// Never returns null: a missing key gets a new CameraProperty stored in the cache.
		CameraProperty prop = properties.get(key);
		if (prop == null) {
			prop = new CameraProperty(this, key);
			properties.put(key, prop);
		}
		
		return(prop);
	}
	
	/**
	 * Initialize EOS settings, and retrieve all available properties.
	 */
	public final void refreshDeviceState() {
		// Starts from an empty cache, so pollEvents below treats the coming events as the first
		// enumeration.
		this.properties.clear();
		
		String model = "";
		if (this.device.getInfo().model != null) {
			model = this.device.getInfo().model.toUpperCase();
		}
		
		// start with some defaults
		if (model.contains(" 40D")) {
			sensorWidth = 3888;
			sensorHeight = 2592;
		} else if (model.contains(" 400D") || model.contains("XTI")) {
			sensorWidth = 3888;
			sensorHeight = 2592;
		} else if (model.contains(" 450D") || model.contains("XSI") || model.contains("X2")) {
			sensorWidth = 4272;
			sensorHeight = 2848;
		} else if (model.contains(" 1000D") || model.contains("XS")) {
			sensorWidth = 3888;
			sensorHeight = 2592;
		} else if (model.contains(" 1DS")) {
			sensorWidth = 5616;
			sensorHeight = 3744;
		} else if (model.contains(" 1D")) {
			sensorWidth = 3888;
			sensorHeight = 2592;
		} else if (model.contains(" 5D")) {
			sensorWidth = 5616;
			sensorHeight = 3744;
		} else if (model.contains(" 50D")) {
			sensorWidth = 4752;
			sensorHeight = 3168;
		} else if (model.contains(" 500D") || model.contains("T1I") || model.contains("X3")) {
			sensorWidth = 4752;
			sensorHeight = 3168;
		} else if (model.contains(" 550D") || model.contains("T2I")) {
			sensorWidth = 5184;
			sensorHeight = 3456;
		} else if (model.contains(" 60D")) {
			sensorWidth = 5184;
			sensorHeight = 3456;
		} else if (model.contains(" 600D") || model.contains("T3I")) {
			sensorWidth = 5184;
			sensorHeight = 3456;
		} else if (model.contains(" 1100D") || model.contains("T3")) {
			sensorWidth = 4272;
			sensorHeight = 2848;
		} else if (model.contains(" 7D")) {
			sensorWidth = 4272;
			sensorHeight = 2848;
		}
		
		// A local enum property created before the first poll; pollEvents sees a cache holding
		// only this key as first enumeration, and 53690 events change its options.
		CameraProperty prop = this.getProperty(4097L);
		prop.type = PropertyType.INT_ENUM;
		prop.value = 1;
		prop.options = new long[] { 
				0x01, 0x05, 0x0A,
			};

		// check some capabilities
		hasAfPoints = this.device.supportsOperation(37204) && this.device.supportsOperation(37216);
		hasAfControl = this.device.supportsOperation(37160) && this.device.supportsOperation(37161);
		hasManualFocus = this.device.supportsOperation(37157) && this.device.supportsOperation(37158);
		hasFocusPoints = hasAfPoints;
		useAltFocus = hasAfPoints;

		// Remote mode and live view have to be on before the poll that fills the properties.
		setRemoteMode(true);
		setLiveViewEnabled(true);
		pollEvents();             // this populates our properties

		refreshFocusState();

		// Locks then unlocks AF, leaving it unlocked.
		sendAfLockCommand(true);
		sendAfLockCommand(false);
		
		// Depends on 53681 having appeared during the poll above.
		hasLiveViewOption = hasProperty(53681L);

		// Leaves live view off, so liveViewOff ends up true.
		setLiveViewMode(LiveViewMode.OFF);

		// Passes only the two low bits of imageQuality; setAfPosition does nothing unless
		// hasFocusPoints is set.
		setAfPosition(this.imageQuality & 3, 0);
		
		savedOutputMode = -1;
		
		// op is never null here, so savedOutputMode takes whatever the cache holds for 53673.
		CameraProperty op = this.getProperty(53673L);
		if (op != null) {
			savedOutputMode = op.value;
		}
		
		pollEvents();
		
		{
			// Synthetic properties 8195 to 8199 publish the capability flags through the same
			// listener as camera properties.
			CameraProperty p = this.getProperty(8198L);
			p.type = PropertyType.INT;
			p.value = this.hasAfPoints ? 1 : 0;
			if (this.propertyListener != null) {
				this.propertyListener.onValueChanged(p.id, p.value);
			}
		}
		
		{
			CameraProperty p = this.getProperty(8197L);
			p.type = PropertyType.INT;
			p.value = this.hasAfControl ? 1 : 0;
			if (this.propertyListener != null) {
				this.propertyListener.onValueChanged(p.id, p.value);
			}
		}
		
		{
			CameraProperty p = this.getProperty(8195L);
			p.type = PropertyType.INT;
			p.value = this.hasLiveViewOption ? 1 : 0;
			if (this.propertyListener != null) {
				this.propertyListener.onValueChanged(p.id, p.value);
			}
		}
		
		{
			CameraProperty lp = this.getProperty(53681L);
			CameraProperty p = this.getProperty(8196L);
			p.type = PropertyType.INT;
			// 1 only when the live view option exists and 53681 is non-zero.
			p.value = (!this.hasLiveViewOption || lp == null || lp.value == 0) ? 0 : 1;
			if (this.propertyListener != null) {
				this.propertyListener.onValueChanged(p.id, p.value);
			}
		}
		
		{
			// Local property 4100 starts at 2000; focusWithTimeout treats it as a wait in
			// milliseconds, and sendProperty keeps it locally.
			CameraProperty p = this.getProperty(4100L);
			p.type = PropertyType.INT;
			p.value = 2000;
			if (this.propertyListener != null) {
				this.propertyListener.onValueChanged(p.id, p.value);
			}
		}
		
		{
			CameraProperty p = this.getProperty(8199L);
			p.type = PropertyType.INT;
			p.value = this.hasFocusPoints ? 1 : 0;
			if (this.propertyListener != null) {
				this.propertyListener.onValueChanged(p.id, p.value);
			}
		}
	}
		
	/**
	 * Restores the output device and leaves remote/live view mode, depending on the connection type.
	 * Waits for a running frame transfer to finish before returning.
	 * 
	 * @param type The connection type
	 */
	public final void setConnectionType(ConnectionType type) {
		// The saved output mode is restored first on both connection paths.
		if (this.savedOutputMode != -1) {
			setPropertyChecked(53673, this.savedOutputMode, 0);
		}
		
		// On the smartphone connection with 53621 known, 53621 is set to 0 instead of leaving
		// remote mode.
		if (
				(type == ConnectionType.WIFI_SMARTPHONE) &&
				hasProperty(53621L)
				) {
			
			if (!this.liveViewOff) {
				this.setLiveViewMode(LiveViewMode.OFF);
			}
			
			sendAfLockCommand(false);
			
			getProperty(53621L);
			setPropertyChecked(53621, 0, 0);

		} else {
			
			// Otherwise AF is unlocked, live view disabled and switched off, then remote mode
			// left.
			sendAfLockCommand(false);
			
			setLiveViewEnabled(false);
			
			if (!this.liveViewOff) {
				this.setLiveViewMode(LiveViewMode.OFF);
			}
			
			// exit remote mode
			setRemoteMode(false);
		}
		
		// wait until no command is running
		try {
			// Taking and returning the permit blocks until a running frame parse has given it up.
			this.commandLock.acquire();
		} catch (InterruptedException e) {}
		this.commandLock.release();
	}
	
	/**
	 * Drive focus forward/backward on an attached camera.
	 * 
	 * @param position An int ranging from -3 to 3, 0 does nothing
	 * @return true upon success, false otherwise
	 */
	public final boolean driveFocus(int position) {
		// Values outside -3 to 3 fail; 0 succeeds without sending anything.
		if (position < -3 || position > 3) return false;
		if (position == 0) return true; 
		
		long param = 0;
		
		switch (position) {
			// Negative steps map to 1 to 3, positive steps to 0x8000 plus the step, so 2 gives
			// 32770.
			case -3: param = 3; break;
			case -2: param = 2; break;
			case -1: param = 1; break;
			case 1: param = 32769; break;
			case 2: param = 32770; break;
			case 3: param = 32771; break;
		}
		
		long st = SystemClock.elapsedRealtime();
		int r = -65535;
		
		// retry while the camera is busy, for up to 300ms
		while (
				(r == -65535 || r == -8217) &&
				(SystemClock.elapsedRealtime() >= st) &&
				((SystemClock.elapsedRealtime() - st) < 300)
				) 
		{			
			r = session.sendCommand(37205, param);
		}

		return (r >= 0);
	}
	
	/**
	 * Set the AF position.
	 * 
	 * @param quality The AF mode to set first, ignored if negative
	 * @param position The AF position
	 * @return true upon success, false otherwise
	 */
	public final boolean setAfPosition(int quality, long position) {
		// Fails at once without focus point support.
		if (!this.hasFocusPoints) return false;
		
		if (quality >= 0) {
			// A non-negative quality is first written to 53532 with up to 5 seconds of busy
			// retries; a failed write ends the call.
			if (setPropertyChecked(53532, quality, 5000)) {
				this.imageQuality = quality;
			} else {
				return false;
			}
		}
				
		// When imageQuality lies in 0 to 3 the position is ignored and fixed arguments are sent;
		// otherwise the first argument is position / 65536, so 0x00030000 sends 3.
		if ((this.imageQuality & 3) == this.imageQuality) {
			return (session.sendCommandBuffered(37146, new long[] { 0L, 65536L, 1L }, null, 0, null, 0) >= 0);
		} else {
			return (session.sendCommandBuffered(37146, new long[] { position / 65536, 65536, 1L }, null, 0, null, 0) >= 0);
		}
	}
	
	/**
	 * Switches live view on the camera side.
	 * 
	 * @param mode The requested live view mode
	 * @return true upon success, false otherwise
	 */
	public final boolean setLiveViewMode(LiveViewMode mode) {
		// Without the live view option nothing is sent and liveViewOff stays as it was.
		if (!this.hasLiveViewOption) return false;
		
		setPaused(false);
		
		PtpDeviceFinder.log(String.format("switchLiveView(mode:%s, smartphone:%d, resolutions:%d, resolution:%s)", mode, (session.getConnectionType() == ConnectionType.WIFI_SMARTPHONE) ? 1 : 0, this.supportsResolutions ? 1 : 0, this.resolution));
		
		long nv = 0;
		
		// Base mapping: OFF gives 0, the plain modes 2, LCD 1 and the LCD plus live view modes 3.
		switch(mode) {
			case OFF:
				nv = 0;
				break;
			case ON:
			case HIGH:
			case MEDIUM:
			case LOW:
				nv = 2;
				break;
			case LCD:
				nv = 1;
				break;
			case LCD_ON:
			case LCD_HIGH:
			case LCD_MEDIUM:
			case LCD_LOW:
				nv = 3;
				break;
		}
			
		if ((session.getConnectionType() == ConnectionType.WIFI_SMARTPHONE) || this.supportsResolutions) {

			// Resolution-aware remap: ON with LOW gives 4, LCD_ON with MEDIUM gives 9; HIGH and
			// LCD_HIGH keep 2 and 3.
			switch (mode) {
				case ON:
					switch (this.resolution) {
						case HIGH:
							nv = 2;
							break;
						case MEDIUM:
							nv = 8;
							break;
						case LOW:
							nv = 4;
							break;
					}
					break;
				case MEDIUM:
					nv = 8;
					break;
				case LOW:
					nv = 4;
					break;
				case LCD_ON:
					switch (this.resolution) {
						case HIGH:
							nv = 3;
							break;
						case MEDIUM:
							nv = 9;
							break;
						case LOW:
							nv = 5;
							break;
					}
					break;
				case LCD_MEDIUM:
					nv = 9;
					break;
				case LCD_LOW:
					nv = 5;
					break;
			}
			
			CameraProperty op = getProperty(53680L);
			if (op != null) {
				// if only two values are offered, use the non-zero one
				if ((nv != 0) && (op.options != null) && (op.options.length == 2)) {
					for (long l : op.options) {
						if (l != 0) {
							nv = l;
							break;
						}
					}
				}
				// Already current, so it returns true without sending anything and without
				// touching liveViewOff.
				if (op.value == nv) {
					return true;
				}
			}
		
		}
		
		// Mode 3 is approached by first setting 2 and clearing 53683.
		if (nv == 3) {
			setPropertyChecked(53680, 2, 500);
			setPropertyChecked(53683, 0, 500);
		}
		
		if (setPropertyChecked(53680, nv, 500)) {
			if (mode != LiveViewMode.OFF) {
				// 53683 must be cleared too; if that fails, live view is switched off again and
				// the call falls through to return false.
				if (setPropertyChecked(53683, 0, 500)) {
					this.liveViewOff = false;
					session.sendCommandWithData(37182, 0L, null, 0);
					sendAfLockCommand(false);
					return true;
				} else {
					setLiveViewMode(LiveViewMode.OFF);
				}
			}
		}
		
		// An OFF request always ends here, so it returns false even when the property was set.
		this.liveViewOff = true;
		sendAfLockCommand(false);
		return false;
	}
	
	/**
	 * Performs a full autofocus/release sequence.
	 * 
	 * @param forceAF Passed as hold argument to the release commands
	 * @param timeout Time in milliseconds to retry the first command while the camera is busy
	 * @return True upon success, otherwise False
	 */
	public final boolean focusWithTimeout(boolean forceAF, int timeout) {
		// Opens a command batch that endCommandBatch closes below.
		beginCommandBatch();
		
		if (this.hasAfControl) {
			boolean r2 = false;
			long t = SystemClock.elapsedRealtime();
			// Only the first stage is retried, and only while the error is 8217 and the timeout
			// has not run out.
			do {
				r2 = setAfMode(false, false, forceAF);
			} while (!r2 && 
				(timeout > 0) && 
				(lastAfError == 8217) && 
				(SystemClock.elapsedRealtime() >= t) &&
				((SystemClock.elapsedRealtime() - t) < timeout));
			
			// The remaining three stages run in order; the first failure stops the chain and marks
			// the batch failed.
			this.commandFailed = !r2 || !setAfMode(true, false, forceAF) || !setAfMode(true, true, forceAF) || !setAfMode(false, true, forceAF);
			
			// When the device is ready and 53695 reads 2 after a poll, the rest of the 4100 wait
			// is slept and the four-stage sequence repeats; with 2000 ms and 350 ms already spent
			// it sleeps 1650 ms.
			if (checkDeviceReady()) {
				long st = SystemClock.elapsedRealtime();
				CameraProperty p = getProperty(53695L);
				if (p != null && !this.commandFailed) {
					pollEvents();
					if (p.value == 2) {
						long i = getProperty(4100L).value - (SystemClock.elapsedRealtime() - st);
						if (i > 0) {
							try {
								Thread.sleep(i);
							} catch (Exception e) {
							}
						}
						
						// repeat the sequence
						this.commandFailed = !setAfMode(false, false, forceAF) || !setAfMode(true, false, forceAF) || !setAfMode(true, true, forceAF) || !setAfMode(false, true, forceAF);
					}
				}
			}
		} else {
			// Without AF control a single command replaces the whole sequence.
			this.commandFailed = (session.sendSimpleCommand(37135) < 0);
		}

		endCommandBatch();
		
		return !this.commandFailed;
	}
	
	/**
	 * Lock or unlock AF, falling back to the manual focus lock commands.
	 * 
	 * @param lock True (to lock AF), False (to unlock AF)
	 * @param leave_mirror_locked Passed as hold argument to the release commands
	 * @return True upon success, false otherwise
	 */
	public final boolean setAfLock(boolean lock, boolean leave_mirror_locked) {
		boolean r = false;
		
		if (lock) {
			
			// Locking opens a batch that only the unlock call closes, so lock and unlock must come
			// in pairs.
			beginCommandBatch();
			
			if (this.hasAfControl) {
				if (setAfMode(false, false, leave_mirror_locked) && setAfMode(true, false, leave_mirror_locked)) {
					r = true;
				}
			} else if (hasManualFocus && session.sendSimpleCommand(37157) >= 0) {
				r = true;
			}
			
			if (!r) {
				this.commandFailed = true;
			}
			
		} else {
			
			if (this.hasAfControl) {
				if (setAfMode(true, true, leave_mirror_locked) && setAfMode(false, true, leave_mirror_locked)) {
					r = true;
				}
			} else if (hasManualFocus && session.sendSimpleCommand(37158) >= 0) {
				r = true;
			}
			
			if (!r) {
				this.commandFailed = true;
			}

			endCommandBatch();			
		}
		
		return r;
	}
	
	/**
	 * Milliseconds to wait before the next frame may be requested.
	 */
	public final int getFrameDelayRemaining() {
		// Example: with highRateDelay 66 and 20 ms since the last transfer start, 46 is returned.
		long ts = (System.nanoTime() - lastCommandTime) / 1000000;
		if (preferHighFrameRate && ts < highRateDelay) {
			return (int)(highRateDelay - ts);
		}
		if (!preferHighFrameRate && ts < lowRateDelay) {
			return (int)(lowRateDelay - ts);
		}
		return 0;
	}
	
	/**
	 * Lock or unlock AF using the release commands only.
	 * 
	 * @param lock True (to lock AF), False (to unlock AF)
	 * @param leave_mirror_locked Passed as hold argument to the release commands
	 * @return True upon success, false otherwise
	 */
	public final boolean lockAfFast(boolean lock, boolean leave_mirror_locked) {
		// Same pairing as setAfLock (lock opens the batch, unlock closes it) but with no manual
		// fallback.
		boolean r = false;
		
		if (lock) {

			beginCommandBatch();
			
			if (this.hasAfControl && setAfMode(false, false, leave_mirror_locked) && setAfMode(true, false, leave_mirror_locked)) {
				r = true;
			}
			
			if (!r) {
				this.commandFailed = true;
			}
			
		} else {
			if (this.hasAfControl && setAfMode(true, true, leave_mirror_locked) && setAfMode(false, true, leave_mirror_locked)) {
				r = true;
			}
			
			if (!r) {
				this.commandFailed = true;
			}

			endCommandBatch();
		}
		
		return r;
	}

	/**
	 * Check if there are free buffers remaining
	 * 
	 * @return True if both an object buffer and a frame buffer are available, False otherwise.
	 */
	public final boolean hasFreeBuffers() {
		boolean objectFree;
		
		synchronized(objectBufferLock) {
			// A pool not created yet counts as free, since the first acquire will create it.
			if (objectBuffers == null || objectBufferFree == null) {
				objectFree = true;
			} else {
				objectFree = false;
				for (int i = 0; i < objectBufferFree.length; i++) {
					if (objectBufferFree[i]) {
						objectFree = true;
						break;
					}
				}
			}
		}
		
		boolean frameFree;
		
		synchronized(frameBufferLock) {
			if (frameBuffers == null || frameBufferFree == null) {
				frameFree = true;
			} else {
				frameFree = false;
				for (int i = 0; i < frameBufferFree.length; i++) {
					if (frameBufferFree[i]) {
						frameFree = true;
						break;
					}
				}
			}
		}
		
		boolean f = objectFree && frameFree;

		if (!f && PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log("BUF_ NO BUFFERS AVAILABLE! [" + (objectFree ? 1 : 0) + "/" + (frameFree ? 1 : 0) + "]"); }
		
		return f;
	}
		
	public final void releaseBitmaps() {
		try {
			// Held while the pool is emptied, so no frame is decoded into a Bitmap being recycled.
			this.commandLock.acquire();
		} catch (InterruptedException e) {}
		synchronized(bitmapPoolLock) {
			if (bitmapPool != null) {
				for (int i = 0; i < bitmapPool.length; i++) {
					if (bitmapPool[i] != null) {
						bitmapPool[i].recycle();
						bitmapPool[i] = null;
					}
				}
				// Dropping the array makes nextBitmapIndex build a new pool on next use.
				bitmapPool = null;
				System.gc();
			}
		}
		this.commandLock.release();
	}
	
	public final int getRemainingSettleTime() {
		long t = SystemClock.elapsedRealtime() - lastAfRefreshTime;
		// Example: 1200 ms after refreshFocusState, 3800 is returned.
		if (t < 5000) {
			return (int)(5000 - t);
		}
		return 0;
	}
	
	/**
	 * Sends the two refresh commands and restarts the settle timer.
	 * 
	 * @return true if either command succeeded, false otherwise
	 */
	public final boolean refreshFocusState() {
		// Restarts the settle timer even when both commands fail; both are always sent.
		lastAfRefreshTime = SystemClock.elapsedRealtime();
		boolean r1 = false;
		boolean r2 = false;
		r1 = (session.sendSimpleCommand(37149) >= 0);
		r2 = (session.sendSimpleCommand(36911) >= 0);
		return (r1 || r2);
	}
	
	public final int getRemainingPollDelay() {
		long t = SystemClock.elapsedRealtime() - lastStatusTime;
		// Example: 120 ms after the last poll, 180 is returned.
		if (t < 300) {
			return (int)(300 - t);
		}
		return 0;
	}
	
	/**
	 * Poll an attached, opened camera for new events (property changes, focus info, metering info, new objects)
	 * and update the internal property cache.
	 * 
	 * @return true if any event record carried more than one parameter, false otherwise
	 */
	public final boolean pollEvents() {
		// Sleeps out the 300 ms poll spacing, so callers may poll in a loop without their own
		// delay.
		int t = getRemainingPollDelay();
		if (t > 0) {
			try {
				Thread.sleep(t);
			} catch (Exception e) {
				PtpDeviceFinder.logException(e);
			}
		}
		
		// no listener events while the cache is filled for the first time (refreshDeviceState has only set up 4097 then)
		boolean useProps = false;
		if ((properties.size() == 0) || ((properties.size() == 1) && properties.containsKey(4097L))) {
			useProps = true;
		}
		
		byte[] r = eventBuffer;
		// rs is the byte count received; on zero or a negative result nothing is parsed and false
		// is returned.
		int rs = session.sendCommandBuffered(37142, null, r, 524288, null, 0);
		lastStatusTime = SystemClock.elapsedRealtime();
		
		boolean result = false;
		
		if (rs > 0) {
			PtpInputStream s = new PtpInputStream(r, (byte) 0);
			int nparm = 0;
			// Each record starts with its 32-bit size, which counts itself; rs drops by that size
			// before parsing, and parsing stops with fewer than 4 bytes left. A 20-byte record has
			// 4 parameter words.
			while (rs >= 4) {
			
				long size = s.readUInt32();
				rs -= size;
				int parms = (int)((size >> 2) - 1);
				if (PtpDeviceFinder.DEBUG) {
					PtpDeviceFinder.log(String.format("EOS Event Parse: [record==%d][size==%d][params==%d][left==%d]", nparm, size, parms, rs));
					nparm++;
				}

				// A record below 8 bytes is skipped after its size word; its other bytes are not
				// consumed.
				if (parms <= 0) continue;
				
				result = result || (parms > 1);
				
				// Short records: a delete pair with a non-zero handle removes that object, a
				// single zero word is ignored, and anything else goes to operationListener as code
				// plus remaining words.
				if (parms < 3) {
					long[] parml = new long[parms];
					for (int i = 0; i < parms; i++) {
						parml[i] = s.readUInt32();
					}
					
					if (
							(parml.length >= 2) &&
							(parml[0] == 49538L) && 
							(parml[1] != 0)
						) {
						if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log(String.format("EOS Event Parse [ObjectDeleted]: %08x", parml[1])); }
						removeObjectHandle(parml[1]);
					} else if (
							(parms != 1) ||
							(parml[0] != 0)
							) {
						if (PtpDeviceFinder.DEBUG) {
							PtpDeviceFinder.log(String.format("EOS Event Parse: Weird number of parameters [%d]", parms));
							for (int i = 0; i < parms; i++) {
								PtpDeviceFinder.log(String.format("- Parse [%d] %04x", i + 1, parml[i]));
							}
						}

						if ((this.operationListener != null) && (parms > 0)) {
							long[] parms2 = new long[parms - 1];
							System.arraycopy(parml, 1, parms2, 0, parms - 1);
							this.operationListener.onPropertyChanged((int)parml[0], parms2);
						}
					}
					
					// skip to next record
					for (int i = 0; i < size - 4 - (parms * 4); i++) {
						s.readUInt8();
					}
				} else {
					// Longer records carry an event code and a property code or object handle.
					long event = s.readUInt32();
					long prop = s.readUInt32();

					if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log(String.format("EOS Event Parse: [eventCode==%04x][propertyCode==%04x]", event, prop)); }

					if (event == 49545L) {
						// property value changed
						long value = s.readUInt32();
						String str = null;
						byte[] rawData = null;
						
						// Focus block layout in 16-bit fields: one skipped, focusValue, count,
						// three skipped, sensor width and height, then count widths, heights, x
						// centers and y centers, a bitmask section and one final word.
						if ((prop == 53715L) && (size >= 32)) {
							// focus info
							if (PtpDeviceFinder.DEBUG) {
								s.mark(16384);
								String dump = "";
								for (int i = 0; i < size - 4 - 12; i++) {
									int ch = s.readUInt8();
									dump += String.format("%02x ", ch);
								}
								PtpDeviceFinder.log(String.format("EOS Event Parse [focus][%d]: %s", size, dump));
								s.reset();
							}
							
							// The raw bytes are copied with the value prefixed little-endian, then
							// the stream is rewound to parse the fields.
							s.mark(16384);
							int extra = (int)(size - 4 - 12);
							if (extra > 0) {
								rawData = new byte[extra + 4];
								rawData[0] = (byte)(value & 0xFFL);
								rawData[1] = (byte)((value >> 8) & 0xFFL);
								rawData[2] = (byte)((value >> 16) & 0xFFL);
								rawData[3] = (byte)((value >> 24) & 0xFFL);
								str = null;
								for (int i = 0; i < extra; i++) {
									byte b = (byte)s.readUInt8();
									rawData[i + 4] = b;
									if (PtpDeviceFinder.DEBUG) { str = String.format("%s%02x ", str, b); }
								}
							} else {
								rawData = null;
								str = null;
							}
							s.reset();
							
							int remaining = (int)value;
							s.readUInt16();
							int focusValue = s.readUInt16();
							int count = s.readUInt16();
							s.readUInt16();
							s.readUInt16();
							s.readUInt16();
							sensorWidth = s.readUInt16();
							sensorHeight = s.readUInt16();
							
							// Reallocated only when the count changes, so FocusArea objects
							// persist between polls.
							if ((afPoints == null) || (afPoints.length != count)) {
								afPoints = new FocusArea[count];
								for (int i = 0; i < count; i++) {
									afPoints[i] = new FocusArea();
									afPoints[i].type = FocusType.Phase;
								}
							}
							
							// widths, heights, x and y centers
							for (int i = 0; i < count; i++) {
								afPoints[i].rect.right = s.readUInt16();
							}
							for (int i = 0; i < count; i++) {
								afPoints[i].rect.bottom = s.readUInt16();
							}
							for (int i = 0; i < count; i++) {
								afPoints[i].rect.left = s.readUInt16();
							}
							for (int i = 0; i < count; i++) {
								afPoints[i].rect.top = s.readUInt16();
							}
							
							// convert signed centers to sensor coordinates
							for (int i = 0; i < count; i++) {
								// Example: raw x 0xFFF6 is -10; with width 100 and sensorWidth
								// 5184, left = -10 - 50 + 2592 = 2532 and right = 2632. y is
								// negated, so larger raw y values land higher up.
								if (afPoints[i].rect.left >= 32768) {
									afPoints[i].rect.left = -(65536 - afPoints[i].rect.left);
								}
								if (afPoints[i].rect.top >= 32768) {
									afPoints[i].rect.top = -(65536 - afPoints[i].rect.top);
								}
								afPoints[i].rect.top = 0 - afPoints[i].rect.top;
								afPoints[i].rect.left = afPoints[i].rect.left - afPoints[i].rect.right / 2;
								afPoints[i].rect.top = afPoints[i].rect.top - afPoints[i].rect.bottom / 2;
								afPoints[i].rect.left = afPoints[i].rect.left + sensorWidth / 2;
								afPoints[i].rect.top = afPoints[i].rect.top + sensorHeight / 2;
								afPoints[i].rect.right = afPoints[i].rect.left + afPoints[i].rect.right;
								afPoints[i].rect.bottom = afPoints[i].rect.top + afPoints[i].rect.bottom;
							}
							
							long visibleBits = 0;
							long focusBits = 0;
							// bitBytes is the block length minus the fixed 20 bytes and the
							// coordinate tables; count 19 with value 180 gives 180 - 20 - 152 = 8,
							// so 16-bit masks.
							afDataSize = count * 4 * 2 + 20;
							remaining -= 20;
							int bitBytes = remaining - count * 4 * 2;
							// Each branch reads three fields of the matching width, and the
							// trailing word makes 5, 8, 14, 20 or 26 bytes; any other length is
							// skipped whole, so bitBytes bytes are always consumed.
							if (bitBytes == 5) {
								focusBits = s.readUInt8();
								visibleBits = s.readUInt8();
								s.readUInt8();
								afCoordBits = 8;
							} else if (bitBytes == 8) {
								focusBits = s.readUInt16();
								visibleBits = s.readUInt16();
								s.readUInt16();
								afCoordBits = 16;
							} else if (bitBytes == 14) {
								focusBits = s.readUInt32();
								visibleBits = s.readUInt32();
								s.readUInt32();
								afCoordBits = 32;
							} else if (bitBytes == 20) {
								focusBits = s.readUInt48();
								visibleBits = s.readUInt48();
								s.readUInt48();
								afCoordBits = 48;
							} else if (bitBytes == 26) {
								focusBits = s.readUInt64();
								visibleBits = s.readUInt64();
								s.readUInt64();
								afCoordBits = 64;
							} else {
								for (int i = 0; i < bitBytes - 2; i++) {
									s.readUInt8();
								}
							}
							s.readUInt16();
							
							for (int i = 0; i < count; i++) {
								// A focus bit wins over a visible bit; a point with neither is
								// None.
								if ((int)((focusBits >> i) & 1L) == 1) {
									afPoints[i].state = FocusState.Focus;
								} else if ((int)((visibleBits >> i) & 1L) == 1) {
									afPoints[i].state = FocusState.Visible;
								} else {
									afPoints[i].state = FocusState.None;
								}
							}
							
							if (this.propertyListener != null) {
								// Reports focusValue, not the raw record value.
								this.propertyListener.onValueChanged(prop, focusValue);
							}
							
							// skip to next record
							for (int i = 0; i < size - 4 - 12 - 20 - count * 4 * 2 - bitBytes; i++) {
								s.readUInt8();
							}
						} else if (prop == 53664L) {
							// custom functions
							int groups = (int)s.readUInt32();
							int words = 1;
							for (int g = 0; g < groups; g++) {
								int group = (int)s.readUInt32();
								s.readUInt32();
								int entries = (int)s.readUInt32();
								words = words + 1 + 1 + 1;
								for (int e = 0; e < entries; e++) {
									int func = (int)s.readUInt32();
									int count = (int)s.readUInt32();
									words = words + 1 + 1;
									String line = null;
									if (PtpDeviceFinder.DEBUG) {
										line = String.format("EOS Event Parse: C.Fn [%d.%04x::%04d] ", group, func, count);
									}
									long[] vals = new long[count];
									for (int v = 0; v < count; v++) {
										vals[v] = s.readUInt32();
										words++;
										if (PtpDeviceFinder.DEBUG) { line += String.format("%04x ", vals[v]); }
									}
									if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log(line); }
									
									ValueList vl = getPropertyValues(group, func);
									// Existing lists are updated in place, so holders of a
									// ValueList see new values.
									if (vl != null) {
										vl.setValues(vals);
									} else {
										ValueList nvl = new ValueList(this, group, func, vals);
										propertyValuesByKey.put(packPropertyKey(group, func), nvl);
									}
									
									// Three group and index pairs are mirrored into properties
									// 4099, 4102 and 4103.
									updatePropertyFromEvent(PropertyFormatter.PAIR_A, 4099, group, func, vals);
									updatePropertyFromEvent(PropertyFormatter.PAIR_B, 4102, group, func, vals);
									updatePropertyFromEvent(PropertyFormatter.PAIR_C, 4103, group, func, vals);
								}
							}
							
							// skip to next record
							for (int i = 0; i < size - 4 - 12 - words * 4; i++) {
								s.readUInt8();
							}
						} else {
							// Bytes beyond the value word are kept as raw data with the value
							// prefixed.
							int extra = (int)(size - 4 - 12);
							if (extra > 0) {
								rawData = new byte[extra + 4];
								rawData[0] = (byte)(value & 0xFFL);
								rawData[1] = (byte)((value >> 8) & 0xFFL);
								rawData[2] = (byte)((value >> 16) & 0xFFL);
								rawData[3] = (byte)((value >> 24) & 0xFFL);
								str = "";
								for (int i = 0; i < extra; i++) {
									byte b = (byte)s.readUInt8();
									rawData[i + 4] = b;
									if (PtpDeviceFinder.DEBUG) { str = String.format("%s%02x ", str, b); }
								}
							} else {
								str = "";
							}
						}
						
						if (prop == 53680L) {
							// Keeps only the low 28 bits of 53680's value.
							value = 0xFFFFFFFL & value;
						}

						CameraProperty p = this.getProperty(prop);
							
						// The value is stored even during first enumeration; a property first met
						// here becomes INT and hidden, which isPropertyReady rejects.
						p.value = value;
						if (p.type == PropertyType.UNKNOWN) {
							p.type = PropertyType.INT;
							p.visible = false;
						}

						if (rawData != null) {
							p.raw = new ByteData(this, rawData);
						}
						// A value of 0 for 53505 or 53506 clears its option list.
						if ((value == 0) && ((prop == 53505L) || (prop == 53506L))) {
							p.options = new long[0];
						}

						// report the change, unless we're enumerating the properties for the first time
						if (
								!useProps &&
								(this.propertyListener != null) &&
								(
									(p.type == PropertyType.INT) 
										|| 
									(p.type == PropertyType.INT_ENUM) 
										|| 
									(p.type == PropertyType.RAW_ENUM)
								)
							) {
							
							// These trackers only update when a report is made, so first
							// enumeration leaves them as they were.
							if (p.id == 53509L) {
								lastExposureMode = p.value;
							}
							
							if (p.id == 53697L) {
								lastApertureValue = p.value;
								// Small values are widened before reporting; 2 is reported as
								// 0x0202.
								if ((this.legacyResolutionFix) && (p.value < 0x0100)) {
									p.value = p.value * 0x0101;
								}
							}
							
							this.propertyListener.onValueChanged(p.id, p.value);

							// After reporting, a wide value is stored as its low nibble (0x0202
							// becomes 2), options are cleared and the widening mode is switched
							// on.
							if ((p.id == 53697L) && (p.value >= 0x0100)) {
								p.value = p.value & 0x0F;
								p.options = new long[0];
								this.legacyResolutionFix = true;
							}
						}
						
						// A 53690 value of 2 empties the options of local property 4097; any other
						// value restores 1, 5 and 10.
						if (prop == 53690L) {
							CameraProperty mp = getProperty(4097L);
							if (mp != null) {
								if (value == 2) {
									mp.options = new long[0];
								} else {
									mp.options = new long[] { 0x1, 0x5, 0xA };
								}
								
								if (!useProps && (this.propertyListener != null)) {
									this.propertyListener.onValueChanged(4097L, mp.value);
								}
							}
						}

						// Mirrors 53681 into synthetic property 8196 as 0 or 1.
						if ((prop == 53681L) && (this.propertyListener != null) && this.hasLiveViewOption) {
							this.propertyListener.onValueChanged(8196L, (value != 0) ? 1 : 0);
						}

						if (prop == 53532L) {
							this.imageQuality = (int)value;
						}
						
						if (PtpDeviceFinder.DEBUG) {
							PtpDeviceFinder.log(String.format("EOS Event Parse: %04x [%d] --> %d", prop, size - 12, value));
							if ((str != null) && (str.length() > 1)) {
								PtpDeviceFinder.log(String.format("EOS Event Parse: %04x [MORE] --> %s", prop, str));
							}
						}
						
					} else if (event == 49546L) {
						// property type / allowed values
						long dtype = s.readUInt32();
						
						// 53523 is always treated as a plain integer type, whatever the record
						// says.
						if (prop == 53523L) {
							dtype = 1;
						}
						
						if (dtype == 3) {
							// The enum body is an entry count followed by the entries; the header
							// after the size word takes 16 bytes.
							int count = (int)s.readUInt32();
							if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log(String.format("EOS Event Parse: %04x (%d entries)", prop, count)); }
							
							CameraProperty pv = getProperty(prop);
							if (
									(prop == 53536L) ||
									(prop == 53537L) ||
									(prop == 53538L) ||
									(prop == 53539L)
								) {
								int readCount = 0;									
								pv.rawOptions = new ByteData[count];
								
								for (int i = 0; i < count; i++) {
									s.mark(16384);
									// Entries of these four properties are sized from their two
									// leading words, peeked and rewound, as lw * lh + 4 bytes; lw
									// 2 and lh 8 give 20 bytes.
									long lw = s.readUInt32();
									long lh = s.readUInt32();
									s.reset();

									byte[] ploadb = new byte[(int)(lw * lh + 4)];
									String str = "";
									for (int j = 0; j < ploadb.length; j++) {
										ploadb[j] = (byte)s.readUInt8();
										readCount++;
										if (PtpDeviceFinder.DEBUG) { str += String.format("%02x ", ploadb[j]); }
									}
									if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log(String.format("- [%04x] %s", prop, str)); }
									
									pv.rawOptions[i] = new ByteData(this, ploadb);
								}
								
								pv.type = PropertyType.RAW_ENUM;
								
								for (int i = 0; i < size - 4 - 16 - readCount; i++) {
									s.readUInt8();
								}
							} else if (
									(prop == 53694L) ||
									(prop == 53708L) ||
									(prop == 53709L)
								) {
								
								if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log(String.format("EOS Event Parse: Raw enum type [%04x]", prop)); }
								
								int readCount = 0;									
								pv.rawOptions = new ByteData[count];
								for (int i = 0; i < count; i++) {
									s.mark(16384);
									// Here each entry's first word is its length in bytes, itself
									// included, so 12 means a 12-byte entry.
									long ploadl = s.readUInt32();
									s.reset();

									byte[] ploadb = new byte[(int)ploadl];
									String str = "";
									for (int j = 0; j < ploadb.length; j++) {
										ploadb[j] = (byte)s.readUInt8();
										readCount++;
										if (PtpDeviceFinder.DEBUG) { str += String.format("%02x ", ploadb[j]); }
									}
									if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log(String.format("- [%04x] %s", prop, str)); }
									
									pv.rawOptions[i] = new ByteData(this, ploadb);
								}
								
								pv.type = PropertyType.RAW_ENUM;
								
								for (int i = 0; i < size - 4 - 16 - readCount; i++) {
									s.readUInt8();
								}
							} else {
								// Other enums share the body evenly: e = (size - 20) / count; size
								// 52 and count 8 give 4, meaning integer options. 0 means empty,
								// and any other size gives raw entries of e bytes.
								long total = size - 20;
								long e;
								if (count > 0) {
									e = total / count;
								} else {
									e = 0;
								}

								if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log(String.format("EOS Event Parse: %s enum type [%04x] (%d,%d,%d)", e == 0 ? "Empty" : e == 4 ? "Int" : "Raw" , prop, count, total, e)); }

								if (e == 0) {
									if (pv.type == PropertyType.UNKNOWN) {
										pv.type = PropertyType.INT_ENUM;
									}
									// Existing option arrays are replaced by empty ones; null
									// arrays stay null.
									if (pv.options != null) {
										pv.options = new long[0];
									}
									if (pv.rawOptions != null) {
										pv.rawOptions = new ByteData[0];
									}
								} else if (e == 4) {
									pv.type = PropertyType.INT_ENUM;
									pv.options = new long[count];

									for (int i = 0; i < count; i++) {
										pv.options[i] = s.readUInt32();
										if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log(String.format("- [%04x] %d", prop, pv.options[i])); }
									}
								} else {
									pv.type = PropertyType.RAW_ENUM;
									pv.rawOptions = new ByteData[count];

									for (int i = 0; i < count; i++) {
										byte[] ploadb = new byte[(int)e];
										String str = "";
										for (int j = 0; j < ploadb.length; j++) {
											ploadb[j] = (byte)s.readUInt8();
											if (PtpDeviceFinder.DEBUG) { str += String.format("%02x ", ploadb[j]); }
										}
										if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log(String.format("- [%04x] %s", prop, str)); }
										
										pv.rawOptions[i] = new ByteData(this, ploadb);
									}
								}

								// 53697 options are emptied in widening mode, and exactly four
								// options are replaced by the fixed order 3, 1, 0, 2.
								if ((pv.options.length > 0) && (pv.id == 53697L)) {
									if (pv.owner.legacyResolutionFix) {
										pv.options = new long[0];
									} else if (pv.options.length == 4) {
										pv.options = new long[] { 3, 1, 0, 2 };
									}
								}
								
								// detect resolution support
								if ((pv.id == 53680L) && (!this.supportsResolutions)) {
									for (long v : pv.options) {
										if (v == 8) {
											this.supportsResolutions = true;
											break;
										}
									}
								}
								
								for (int i = 0; i < size - 20 - (count * e); i++) {
									s.readUInt8();
								}
							}
							
							// A type or option change is reported with the current value so
							// listeners can refresh.
							if (!useProps && (this.propertyListener != null)) {
								if (
										(pv.type == PropertyType.INT) ||
										(pv.type == PropertyType.INT_ENUM) ||
										(pv.type == PropertyType.RAW_ENUM)
									) {
									this.propertyListener.onValueChanged(pv.id, pv.value);
								}
							}
							
						} else if (dtype == 0x01) {
							// One word is read and the rest skipped; size - 4 - 16 covers the
							// 12-byte header plus that word.
							s.readUInt32();
							if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log(String.format("EOS Event Parse: Integer type [%04x]", prop)); }
							getProperty(prop).type = PropertyType.INT;
															
							for (int i = 0; i < size - 4 - 16; i++) {
								s.readUInt8();
							}
							
						} else if (dtype == 0x07) {
							s.readUInt32();
							if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log(String.format("EOS Event Parse: String type [%04x]", prop)); }
							getProperty(prop).type = PropertyType.STRING;

							for (int i = 0; i < size - 4 - 16; i++) {
								s.readUInt8();
							}
							
						} else {
							if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log(String.format("EOS Event Parse: Unknown enum type [%04x,%d,%d]", prop, dtype, parms)); }
							getProperty(prop).type = PropertyType.UNKNOWN;

							for (int i = 0; i < size - 4 - 12; i++) {
								s.readUInt8();
							}
						}
						
					} else if (event == 49573L) {
						// metering info
						if (PtpDeviceFinder.DEBUG) {
							s.mark(16384);
							String str = String.format("%02x %02x %02x %02x ", prop & 0xFFL, (prop >> 8) & 0xFFL, (prop >> 16) & 0xFFL, (prop >> 24) & 0xFFL);
							for (int i = 0; i < size - 4 - 8; i++) {
								int ch = s.readUInt8();
								str += String.format("%02x ", ch);
							}
							PtpDeviceFinder.log(String.format("EOS Event Parse: MeteringInfo [%04x] %s", event, str));
							s.reset();
						}
						
						long flags = s.readUInt32();
						int used = 4;
						long unknownFlags = ~0x35FL & flags;
						if (unknownFlags != 0) {
							if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log(String.format("EOS Event Parse: MeteringInfo: Unknown flags [%04x]", unknownFlags)); }
						} else {
							if ((flags & 0x1L) != 0) {
								int u1 = s.readUInt8();
								int u2 = s.readUInt8();
								if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log(String.format("EOS Event Parse: MeteringInfo: U1 --> [%02x %02x]", u1, u2)); }
								used = 6;
							} else {
								used = 4;
							}
							
							if ((flags & 0x2L) != 0) {
								for (int i = 0; i < 5; i++) {
									s.readUInt8();
								}
								long tv = s.readUInt8();
								if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log(String.format("EOS Event Parse: MeteringInfo: Tv --> [%02x] %s", tv, PropertyFormatter.formatPropertyValue(53506L, tv))); }
								used += 6;
								if (!useProps) {
									// The last byte of each of these three sections is written to
									// 53506, 53505 or 53507 and reported, except during first
									// enumeration.
									getProperty(53506L).value = tv;
									if (this.propertyListener != null) {
										this.propertyListener.onValueChanged(53506L, tv);
									}
								}
							}
							
							if ((flags & 0x4L) != 0) {
								for (int i = 0; i < 4; i++) {
									s.readUInt8();
								}
								long av = s.readUInt8();
								if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log(String.format("EOS Event Parse: MeteringInfo: Av --> [%02x] %s", av, PropertyFormatter.formatPropertyValue(53505L, av))); }
								used += 5;
								if (!useProps) {
									getProperty(53505L).value = av;
									if (this.propertyListener != null) {
										this.propertyListener.onValueChanged(53505L, av);
									}
								}
							}
							
							if ((flags & 0x8L) != 0) {
								for (int i = 0; i < 3; i++) {
									s.readUInt8();
								}
								long iso = s.readUInt8();
								if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log(String.format("EOS Event Parse: MeteringInfo: ISO --> [%02x] %s", iso, PropertyFormatter.formatPropertyValue(53507L, iso))); }
								used += 4;
								if (!useProps) {
									getProperty(53507L).value = iso;
									if (this.propertyListener != null) {
										this.propertyListener.onValueChanged(53507L, iso);
									}
								}
							}
							
							if ((flags & 0x10L) != 0) {
								int u1 = s.readUInt8();
								int u2 = s.readUInt8();
								int u3 = s.readUInt8();
								int u4 = s.readUInt8();
								if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log(String.format("EOS Event Parse: MeteringInfo: U2 --> [%02x %02x %02x %02x]", u1, u2, u3, u4)); }
								used += 4;
							}
							
							if ((flags & 0x40L) != 0) {
								s.readUInt8();
								int ecValid = s.readUInt8();
								int ec = s.readUInt8();
								for (int i = 0; i < 4; i++) {
									s.readUInt8();
								}
								if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log(String.format("EOS Event Parse: MeteringInfo: EC --> [%02x:%02x] %s", ecValid, ec, PropertyFormatter.decodeExposureStep(ec))); }
								used += 7;
								if (!useProps && (this.propertyListener != null)) {
									// A zero validity byte reports 4096 on 4104 instead of the
									// read value.
									if (ecValid <= 0) {
										ec = 4096;
									}
									this.propertyListener.onValueChanged(4104L, ec);
								}
							}
							
							if ((flags & 0x100L) != 0) {
								int u1 = s.readUInt8();
								int u2 = s.readUInt8();
								int u3 = s.readUInt8();
								int u4 = s.readUInt8();
								if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log(String.format("EOS Event Parse: MeteringInfo: U3 --> [%02x %02x %02x %02x]", u1, u2, u3, u4)); }
								used += 4;
							}
							
							if ((flags & 0x200L) != 0) {
								int u1 = s.readUInt8();
								int u2 = s.readUInt8();
								int u3 = s.readUInt8();
								int u4 = s.readUInt8();
								if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log(String.format("EOS Event Parse: MeteringInfo: U4 --> [%02x %02x %02x %02x]", u1, u2, u3, u4)); }
								used += 4;
							}
						}
						
						// skip to next record
						for (int i = 0; i < size - 4 - 8 - used; i++) {
							s.readUInt8();
						}
						
					} else if ((event == 49537L) || (event == 49575L)) {
						// The handle comes first, followed by parms - 2 more words; addObject
						// ignores a null ObjectInfo.
						long[] parml = new long[parms - 1];
						parml[0] = prop;
						for (int i = 0; i < parms - 2; i++) {
							parml[i + 1] = s.readUInt32();
						}
						
						ObjectInfo oi = this.device.getObjectInfo(parml[0]);
						if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log(String.format("EOS Event Parse [ObjectCreated]: %08x :: %s", parml[0], oi.filename)); }
						addObject(oi);
						
						// skip to next record
						for (int i = 0; i < size - 4 - (parms * 4); i++) {
							s.readUInt8();
						}
						
					} else if (event == 49542L) {
						// object transfer request
						s.skip(8);
						long value = s.readUInt32();
						s.skip(4);
						String str = "";
						while (true) {
							int c = s.readUInt8();
							if (c == 0) {
								break;
							}
							str += (char)c;
						}
						
						if (str.equals("")) {
							str = null;
						}
						
						if (PtpDeviceFinder.DEBUG) { PtpDeviceFinder.log(String.format("EOS Event Parse [RequestObjectTransfer]: %08x :: %s", prop, str)); }
						// With a listener the listener decides; without one 37144 is sent for the
						// handle right away.
						if (this.transferListener != null) {
							this.transferListener.onTransferRequest(prop, value, str);
						} else {
							session.sendCommand(37144, prop);
						}
						
						// The handle is also added as a pending object, so a batch waiting in
						// endCommandBatch sees it.
						addObject(this.device.getObjectInfo(prop));
						
						// skip to next record
						for (int i = 0; i < size - 4 - 8 - 16 - (str == null ? 0 : str.length()) - 1; i++) {
							s.readUInt8();
						}
					
					} else {
						if (PtpDeviceFinder.DEBUG) {
							s.mark(16384);
							String str = String.format("%02x %02x %02x %02x ", prop & 0xFFL, (prop >> 8) & 0xFFL, (prop >> 16) & 0xFFL, (prop >> 24) & 0xFFL);
							for (int i = 0; i < size - 4 - 8; i++) {
								int ch = s.readUInt8();
								str += String.format("%02x ", ch);
							}
							PtpDeviceFinder.log(String.format("EOS Event Parse: Unhandled event code [%04x] %s", event, str));
							s.reset();
						}

						// Unhandled events are forwarded with the event as code and the handle or
						// property plus the remaining words.
						long[] parml = new long[parms - 1];
						parml[0] = prop;
						for (int i = 0; i < parms - 2; i++) {
							parml[i + 1] = s.readUInt32();
						}

						if (this.operationListener != null) {
							this.operationListener.onPropertyChanged((int)event, parml);
						}
						
						// skip to next record
						for (int i = 0; i < size - 4 - (parms * 4); i++) {
							s.readUInt8();
						}
					}
				}
			}
		}
		
		return result;
	}
		
	public final long[] getPropertyCodes() {
		// Keys come back in HashMap iteration order, which has no defined sequence.
		Set<Long> ks = properties.keySet();
		if (ks != null) {
			long[] codes = new long[ks.size()];
			int i = 0;
			for (Long k : ks) {
				codes[i++] = k;
			}
			return codes;
		}
		return new long[0];
	}
	
}
