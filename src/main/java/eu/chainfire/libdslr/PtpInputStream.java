package eu.chainfire.libdslr;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * PtpInputStream - Wrapper for read-oriented byte[] buffer
 *
 * As some basic data types are read many times during PTP session, e.g.
 * UWORD or UDWORD, these are read into per-thread temporary buffers
 * to avoid having to constantly allocate them during read time
 */
public final class PtpInputStream extends ByteArrayInputStream {
	
	/**
	 * The buffers are shared per thread, so the next read of the same size on that thread
	 * overwrites a returned buffer. Decode it before reading again.
	 */
	private static ThreadLocal oneByteBuffers = new OneByteBufferLocal();
	private static ThreadLocal twoByteBuffers = new TwoByteBufferLocal();
	private static ThreadLocal fourByteBuffers = new FourByteBufferLocal();
	private static ThreadLocal sixByteBuffers = new SixByteBufferLocal();
	private static ThreadLocal eightByteBuffers = new EightByteBufferLocal();

	/**
	 * This constructor exposes only the first 32 bytes, or fewer if the array is shorter.
	 */
	public PtpInputStream(byte[] data) {
		super(data, 0, 32);
	}

	/**
	 * The zero parameter is ignored; it only selects this overload, which exposes the whole array.
	 */
	public PtpInputStream(byte[] data, byte zero) {
		super(data);
	}
	
	// STREAM BASICS ************************************************************************************************

	public static int readStreamUInt16(final InputStream in) {
		final byte[] tmp = getBuffer(2);
		if (!readFully(in, tmp)) return 0;
		// Little-endian: bytes 0x34 0x12 give 0x1234. A short read returns 0.
		return ((int)tmp[0] & 0xff) | (((int)tmp[1] & 0xff) << 8);
	}
	
	public static boolean readFully(final InputStream in, byte[] buffer) {
		return readFullyRange(in, buffer, 0, buffer.length);
	}
	
	public static boolean readFullyRange(final InputStream in, byte[] buffer, int offset, int length) {
		// read may return fewer bytes than asked, so this loops. An IOException is treated like
		// end of stream.
		while (length > 0) {
			int r = -1;
			try {
				r = in.read(buffer, offset, length);
			} catch (IOException e) {
			}
			if (r == -1) return false;
			
			length -= r;
			offset += r;
		}
		return true;
	}

	private static byte[] getBuffer(int size) {
		byte[] tmp;
		switch (size) {
			case 1:
				tmp = (byte[])oneByteBuffers.get();
				break;
			case 2:
				tmp = (byte[])twoByteBuffers.get();
				break;
			case 4:
				tmp = (byte[])fourByteBuffers.get();
				break;
			case 6:
				tmp = (byte[])sixByteBuffers.get();
				break;
			case 8:
				tmp = (byte[])eightByteBuffers.get();
				break;
			// Sizes without a thread-local buffer get a fresh array each call.
			default:
				tmp = new byte[size];
		}
		return tmp;
	}
	
	public static long readStreamUInt32(final InputStream in) {
		final byte[] tmp = getBuffer(4);
		long n = 0;
		if (readFully(in, tmp)) {
			// Little-endian, built from the highest byte down: 78 56 34 12 gives 0x12345678. A
			// long holds it, so values above 2^31 stay positive.
			for (int i = 3; i >= 0; i--) {
				n = (n << 8) | ((int)tmp[i] & 0xff);
			}
		}
		return n;
	}
	
	
	// FUNCTIONS ************************************************************************************************
	
	/**
	 * Reads a UInt8 type from the data at the next location(s), and increments
	 * the data pointer to the next location.
	 * 
	 * @return The read value
	 */
	public final int readUInt8() {
		final byte[] tmp = getBuffer(1);
		if (!readFully(this, tmp)) return 0;
		return (int)tmp[0] & 0xff;
	}

	/**
	 * Reads a UInt16 type from the data at the next location(s), and increments
	 * the data pointer to the next location.
	 * 
	 * @return The read value
	 */
	public final int readUInt16() {
		return readStreamUInt16(this);
	}
	
	/**
	 * Reads a UInt32 type from the data at the next location(s), and increments
	 * the data pointer to the next location.
	 * 
	 * @return The read value
	 */
	public final long readUInt32() {
		return readStreamUInt32(this);
	}

	/**
	 * Reads a UInt48 type from the data at the next location(s), and increments
	 * the data pointer to the next location.
	 * 
	 * @return The read value
	 */
	public final long readUInt48() {
		final byte[] tmp = getBuffer(6);
		long n = 0;
		if (readFully(this, tmp)) {
			for (int i = 5; i >= 0; i--)
			{
				n = (n << 8) | (((int)tmp[i] & 0xff));
			}
		}
		return n;
	}

	/**
	 * Reads a UInt64 type from the data at the next location(s), and increments
	 * the data pointer to the next location.
	 * 
	 * @return The read value
	 */
	public final long readUInt64() {
		final byte[] tmp = getBuffer(8);
		long n = 0;
		if (readFully(this, tmp)) {
			for (int i = 7; i >= 0; i--)
			{
				n = (n << 8) | (((int)tmp[i] & 0xff));
			}			
		}
		return n;
	}
	
	private int[] intArrayCache = null;
	private long[] longArrayCache = null;
	
	public final int[] readUInt16Array() {
		int[] data;
		
		// Empty arrays share one cached zero-length array per stream; non-empty results are always
		// new arrays.
		if (this.intArrayCache == null) this.intArrayCache = new int[0];
		data = this.intArrayCache;

		// The element count is a UInt32 read as int. A count of 0 returns the cached empty array.
		final int len = (int)readUInt32();
		if (len > 0) {
			data = new int[len];
			
			for (int i = 0; i < len; i++) {
				data[i] = readUInt16();
			}
		}
		
		return data;
	}
	
	/** 
	 * Get a string from the current position in the data array
	 * @return The string
	 */
	public final String readString() {
		// The length byte counts UTF-16 units including the terminator. Length 3 reads 6 bytes and
		// decodes the first 4 as 2 characters; length 0 gives "".
		final int len = readUInt8();
		if (len > 0) {
			final byte[] data = new byte[len * 2];
			try {
				readFully(this, data);
				// length includes the terminating null character
				return new String(data, 0, (len - 1) * 2, "UTF-16LE");
			} catch (Exception e) {
				PtpDeviceFinder.logException(e);
			}
		}
		return "";
	}
	
}
