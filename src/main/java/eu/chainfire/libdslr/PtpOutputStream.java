package eu.chainfire.libdslr;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * PtpOutputStream - Output stream wrapper for writing PTP data types
 */
public final class PtpOutputStream extends ByteArrayOutputStream {

	public PtpOutputStream() {
		super();
	}
	
	public PtpOutputStream(int size) {
		super(size);
	}

	// STREAM BASICS ************************************************************************************************
	
	public static boolean writeStreamUInt32(final OutputStream out, long n) {
		// Little-endian, low byte first: 0x12345678 is written as 78 56 34 12. Bits above 32 are
		// dropped.
		byte[] tmp = new byte[4];
		
		for (int i = 0; i < 4; i++) {
			tmp[i] = (byte)(n & 0xff);
			n >>= 8;
		}
		try {
			out.write(tmp);
		} catch (Exception e) {
			PtpDeviceFinder.logException(e);
			return false;
		}
		return true;
	}
	
	// Functions ***************************************************************************************************
	
	/**
	 * Appends a UInt16 value to the data buffer
	 * 
	 * @param n The value to add
	 * @return Success
	 */
	public final boolean writeUInt16(int n) {
		byte[] tmp = new byte[2];
		
		tmp[0] = (byte)(n & 0xff);
		// Only the low 16 bits are written.
		n >>= 8;
		tmp[1] = (byte)(n & 0xff);
		
		try {
			this.write(tmp);
		} catch (Exception e) {
			PtpDeviceFinder.logException(e);
			return false;
		}
		return true;
	}

	/**
	 * Appends a UInt32 value to the data buffer
	 * 
	 * @param n The value to add
	 * @return Success
	 */
	public final boolean writeUInt32(long n) {
		byte[] tmp = new byte[4];
		
		for (int i = 0; i < 4; i++) {
			tmp[i] = (byte)(n & 0xff);
			n >>= 8;
		}
		
		try {
			this.write(tmp);
		} catch (Exception e) {
			PtpDeviceFinder.logException(e);
			return false;
		}
		return true;
	}

	/**
	 * Appends a string (length byte followed by UTF-16LE characters) to the data buffer
	 * @return Success
	 */
	public final boolean writeString(String s) {
		try {
			// write(int) keeps only the low 8 bits of the character count. The UTF-16LE bytes
			// follow with no terminator appended.
			this.write(s.length());
			this.write(s.getBytes("UTF-16LE"));
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	public final boolean writeUInt16Array(int[] a) {
		try {
			// The element count is written as UInt32, then each element as UInt16.
			writeUInt32(a.length);
			for (int i = 0; i < a.length; i++) {
				writeUInt16(a[i]);
			}
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	public final byte[] getBytes() {
		// Returns the backing array, which may be longer than the data written. size() gives the
		// valid length.
		return buf;
	}
}
