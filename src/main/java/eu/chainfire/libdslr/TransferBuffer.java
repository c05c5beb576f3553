package eu.chainfire.libdslr;

import java.nio.ByteBuffer;

/**
 * Contains data related to an USB transfer Request
 */
final class TransferBuffer {
	/**
	 * offset and length stay -1 until obtainBuffer() assigns them.
	 */
	final UsbPtpSession owner;
	public ByteBuffer data = null;
	public int offset = -1;
	public int length = -1;
	public boolean inUse = false;
	public boolean pooled = false;
	
	/**
	 * Constructor of a pooled <code>TransferBuffer</code>
	 */
	public TransferBuffer(UsbPtpSession session) {
		super();
		owner = session;
		// Pooled buffers always hold bufferSize bytes. length says how many of them the current
		// request uses.
		data = ByteBuffer.allocate(session.bufferSize);
		pooled = true;
	}
	
	/**
	 * Constructor of a temporary <code>TransferBuffer</code>
	 */
	public TransferBuffer(UsbPtpSession session, int offset, int length) {
		super();
		owner = session;
		// A temporary buffer is sized exactly to the request. Its pooled flag stays false, so
		// recycleBuffer() leaves it alone.
		data = ByteBuffer.allocate(length);
		this.offset = offset;
		this.length = length;
		inUse = true;
	}	
}
