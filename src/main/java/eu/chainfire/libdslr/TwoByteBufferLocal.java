/*
 * Gives each thread one reusable two-byte scratch array for PtpInputStream's 16-bit reads.
 */
package eu.chainfire.libdslr;

final class TwoByteBufferLocal extends ThreadLocal {
	@Override
	protected final Object initialValue() {
		return new byte[2];
	}
}
