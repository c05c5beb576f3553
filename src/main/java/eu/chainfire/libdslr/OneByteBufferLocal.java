/*
 * Gives each thread one reusable one-byte scratch array for PtpInputStream's 8-bit and
 * string-length reads.
 */
package eu.chainfire.libdslr;

final class OneByteBufferLocal extends ThreadLocal {
	@Override
	protected final Object initialValue() {
		return new byte[1];
	}
}
