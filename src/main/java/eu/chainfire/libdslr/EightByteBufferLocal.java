/*
 * Gives each thread one reusable eight-byte scratch array for PtpInputStream's 64-bit reads.
 */
package eu.chainfire.libdslr;

final class EightByteBufferLocal extends ThreadLocal {
	@Override
	protected final Object initialValue() {
		return new byte[8];
	}
}
