/*
 * Gives each thread one reusable four-byte scratch array for PtpInputStream's 32-bit reads.
 */
package eu.chainfire.libdslr;

final class FourByteBufferLocal extends ThreadLocal {
	@Override
	protected final Object initialValue() {
		return new byte[4];
	}
}
