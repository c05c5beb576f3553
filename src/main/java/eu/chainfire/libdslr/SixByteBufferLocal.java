/*
 * Gives each thread one reusable six-byte scratch array for PtpInputStream's 48-bit reads.
 */
package eu.chainfire.libdslr;

final class SixByteBufferLocal extends ThreadLocal {
	@Override
	protected final Object initialValue() {
		return new byte[6];
	}
}
