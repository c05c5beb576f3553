// Stand-in for the USB side of a Canon EOS camera, a device that can't be had here: PTP-over-USB bulk
// framing in front of an EosCameraStandIn. The host writes OUT transfers (a command container, then a data
// container when the operation sends data) and reads IN transfers (a data container when the operation returns
// data, then the response container), each split over reads of whatever size the host asks for.
// Containers: uint32 length, uint16 type (1 command, 2 data, 3 response, 4 event), uint16 code, uint32
// transaction id, payload; little-endian. The camera sends no interrupt-endpoint events (the app reads none).
package stubs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

public final class UsbPtpEndpoint {
	public final EosCameraStandIn camera;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();	// OUT bytes not yet a whole container
	private final ArrayDeque<byte[]> in = new ArrayDeque<byte[]>();		// IN transfers waiting for the host
	private int inPos = 0;
	private int[] command = null;	// pending command: code, transaction id, parameters...

	public UsbPtpEndpoint(EosCameraStandIn camera) {
		this.camera = camera;
	}

	/** Bulk OUT transfer from the host; returns the bytes taken. */
	public synchronized int write(byte[] b, int off, int len) {
		out.write(b, off, len);
		byte[] a = out.toByteArray();
		int pos = 0;
		while (a.length - pos >= 12) {
			int n = EosCameraStandIn.le32(a, pos), type = le16(a, pos + 4);
			if (n < 12) {	// not a container: drop what came
				pos = a.length;
				break;
			}
			if (a.length - pos < n) break;
			if (type == 1) {
				run(null);
				command = new int[2 + (n - 12) / 4];
				command[0] = le16(a, pos + 6);
				for (int i = 1; i < command.length; i++) command[i] = EosCameraStandIn.le32(a, pos + 4 + 4 * i);
			} else if (type == 2) {
				run(Arrays.copyOfRange(a, pos + 12, pos + n));
			}
			pos += n;
		}
		out.reset();
		out.write(a, pos, a.length - pos);
		return len;
	}

	/** Bulk IN transfer to the host: at most len bytes, never past the end of a container; -1 when there is nothing (a timeout). */
	public synchronized int read(byte[] b, int off, int len) {
		run(null);
		byte[] head = in.peek();
		if (head == null) return -1;
		int n = Math.min(len, head.length - inPos);
		System.arraycopy(head, inPos, b, off, n);
		inPos += n;
		if (inPos == head.length) {
			in.poll();
			inPos = 0;
		}
		return n;
	}

	/** Drops everything in flight (the host reset the device or reopened it). */
	public synchronized void reset() {
		out.reset();
		in.clear();
		inPos = 0;
		command = null;
	}

	/** Runs the pending command, with the data the host sent (null if none), and queues the answer. */
	private void run(byte[] data) {
		if (command == null) return;
		int code = command[0], tid = command[1];
		EosCameraStandIn.Reply r = camera.transact(code, Arrays.copyOfRange(command, 2, command.length), data);
		command = null;
		if (r == null) return;
		if (r.data != null) in.add(container(2, code, tid, r.data));
		EosCameraStandIn.Buf p = new EosCameraStandIn.Buf();
		for (int v : r.params) p.u32(v);
		in.add(container(3, r.code, tid, p.toByteArray()));
	}

	public static byte[] container(int type, int code, int tid, byte[] payload) {
		EosCameraStandIn.Buf b = new EosCameraStandIn.Buf().u32(12 + payload.length).u16(type).u16(code).u32(tid);
		b.write(payload, 0, payload.length);
		return b.toByteArray();
	}

	/** A command container, as the host sends it. */
	public static byte[] command(int code, int tid, int... params) {
		EosCameraStandIn.Buf p = new EosCameraStandIn.Buf();
		for (int v : params) p.u32(v);
		return container(1, code, tid, p.toByteArray());
	}

	private static int le16(byte[] b, int o) {
		return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8;
	}
}
