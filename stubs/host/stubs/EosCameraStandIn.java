// Stand-in for a Canon EOS camera, a device that can't be had here: a simulated body that answers
// PTP operations (the standard ones and Canon's EOS extension that EosCamera uses) from its own state.
// Used by tests and by the Robolectric launcher; UsbPtpEndpoint puts it behind USB bulk framing.
package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.LongSupplier;

import javax.imageio.ImageIO;

public class EosCameraStandIn {
	public static final int OK = 0x2001, GENERAL_ERROR = 0x2002, SESSION_NOT_OPEN = 0x2003, NOT_SUPPORTED = 0x2005,
			INVALID_HANDLE = 0x2009, PROP_NOT_SUPPORTED = 0x200A, DEVICE_BUSY = 0x2019, INVALID_PROP_VALUE = 0x201C,
			SESSION_ALREADY_OPEN = 0x201E, NOT_READY = 0xA102;
	public static final int APERTURE = 0xD101, SHUTTER = 0xD102, ISO = 0xD103, DRIVE = 0xD106, BULB = 0x0C;
	static final int STORAGE = 0x00020001, FOLDER = 0x00100000, JPEG = 0x3801, THUMB_W = 160, THUMB_H = 120;

	/** The answer to one operation: response code and parameters, and the data phase to the host (null if none). */
	public static final class Reply {
		public final int code;
		public final int[] params;
		public final byte[] data;

		Reply(int code, byte[] data, int... params) {
			this.code = code;
			this.data = data;
			this.params = params;
		}
	}

	/** A picture on the card. */
	public static final class Shot {
		public final int handle, width, height;
		public final String name, date;
		public final byte[] data, thumb;

		Shot(int handle, String name, int width, int height) {
			this.handle = handle;
			this.name = name;
			this.width = width;
			this.height = height;
			this.date = new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date());
			this.data = jpeg(width, height, handle);
			this.thumb = jpeg(THUMB_W, THUMB_H, handle);
		}
	}

	// identity and abilities, as GetDeviceInfo reports them (set before the host connects)
	public String manufacturer = "Canon Inc.", model = "Canon EOS 60D", deviceVersion = "3-1.1.1", serialNumber = "1780600123";
	public int[] operations = {
		0x1001, 0x1002, 0x1003, 0x1008, 0x1009, 0x100A, 0x101B,
		0x902F, 0x9107, 0x910F, 0x9110, 0x9114, 0x9115, 0x9116, 0x9117, 0x9118, 0x911A, 0x911B, 0x911C, 0x911D,
		0x9125, 0x9126, 0x9128, 0x9129, 0x913D, 0x913E, 0x9153, 0x9154, 0x9155, 0x9160,
	};
	public int[] events = { 0x4002, 0xC181, 0xC189, 0xC18A, 0xC194 };
	public int imageWidth = 1024, imageHeight = 768, fileNumber = 1;
	public int liveViewWidth = 320, liveViewHeight = 212;	// the view finder's frames (0x9153)
	public int burstIntervalMs = 200, maxBurst = 30;	// continuous drive: one shot per interval while held, at most maxBurst
	public int refuseCode = DEVICE_BUSY;				// what a refused release answers
	public volatile boolean refuseReleases = false;		// shutter presses answer refuseCode
	public volatile boolean stopAnswering = false;		// the transport gets no answer at all
	public LongSupplier clock = () -> System.nanoTime() / 1000000L;

	private final Map<Integer, Integer> values = new TreeMap<Integer, Integer>();
	private final Map<Integer, int[]> allowed = new TreeMap<Integer, int[]>();
	private final Set<Integer> changed = new LinkedHashSet<Integer>();
	private final Map<Integer, Shot> shots = new LinkedHashMap<Integer, Shot>();
	private final List<Shot> unreported = new ArrayList<Shot>();
	private boolean session, remoteMode, eventMode, uiLocked, halfPressed;
	private Boolean lastReleaseAutoFocus = null;
	private long pressedAt = -1, bulbAt = -1;
	private int burstShots, bulbReported, viewFrames, sessionId;

	public EosCameraStandIn() {
		setProperty(APERTURE, 0x30, thirds(0x28, 0x50));
		setProperty(SHUTTER, 0x70, thirds(0x10, 0xA0, BULB));
		setProperty(ISO, 0x48, thirds(0x48, 0x78, 0x00));
		setProperty(DRIVE, 0x00, 0x00, 0x01, 0x04, 0x05, 0x07, 0x10, 0x11);
	}

	/** Canon's 1/3-stop codes from first to last, after the extra values. */
	static int[] thirds(int first, int last, int... extra) {
		int[] r = Arrays.copyOf(extra, extra.length + last - first + 1);
		int n = extra.length;
		for (int v = first; v <= last; v++) {
			if ((v & 7) == 0 || (v & 7) == 3 || (v & 7) == 5) r[n++] = v;
		}
		return Arrays.copyOf(r, n);
	}

	// ------------------------------------------------------------------ state, for tests and launcher

	/** Sets a property's value, and its allowed values if given; reported to the host at its next GetEvent. */
	public synchronized void setProperty(int code, int value, int... allowedValues) {
		if (allowedValues.length > 0) allowed.put(code, allowedValues.clone());
		values.put(code, value);
		changed.add(code);
	}

	public synchronized int getProperty(int code) { return values.containsKey(code) ? values.get(code) : -1; }
	public synchronized int[] getAllowed(int code) { return allowed.containsKey(code) ? allowed.get(code).clone() : new int[0]; }
	public synchronized boolean isSessionOpen() { return session; }
	public synchronized boolean isRemoteMode() { return remoteMode; }
	public synchronized boolean isEventMode() { return eventMode; }
	public synchronized boolean isUiLocked() { return uiLocked; }
	public synchronized boolean isHalfPressed() { return halfPressed; }
	public synchronized boolean isShutterHeld() { return pressedAt >= 0; }
	public synchronized boolean isBulbRunning() { return bulbAt >= 0; }
	/** Whether the last release focused first (null before the first release). */
	public synchronized Boolean lastReleaseAutoFocus() { return lastReleaseAutoFocus; }
	public synchronized List<Shot> getShots() { tick(); return new ArrayList<Shot>(shots.values()); }

	/** The cable is pulled: the session ends and a held shutter is let go. */
	public synchronized void unplug() {
		releaseFull();
		session = remoteMode = eventMode = uiLocked = halfPressed = false;
	}

	// ------------------------------------------------------------------ PTP

	/** Runs one operation; null when the camera does not answer (stopAnswering). */
	public synchronized Reply transact(int code, int[] params, byte[] data) {
		if (stopAnswering) return null;
		tick();
		int p0 = params.length > 0 ? params[0] : 0, p1 = params.length > 1 ? params[1] : 0;
		if (Arrays.stream(operations).noneMatch(op -> op == code)) return new Reply(NOT_SUPPORTED, null);
		if (code == 0x1001) return new Reply(OK, deviceInfo());
		if (code == 0x1002) {
			if (session && (p0 != sessionId)) return new Reply(SESSION_ALREADY_OPEN, null, sessionId);	// the open session's own id opens it again
			session = true;
			sessionId = p0;
			changed.addAll(values.keySet());	// the first GetEvent reports every property
			unreported.clear();
			return new Reply(OK, null);
		}
		if (!session) return new Reply(SESSION_NOT_OPEN, null);
		Shot shot = shots.get(p0);
		switch (code) {
			case 0x1003:
				unplug();
				return new Reply(OK, null);
			case 0x1008:
				return shot == null ? new Reply(INVALID_HANDLE, null) : new Reply(OK, objectInfo(shot));
			case 0x1009:
			case 0x100A:
				return shot == null ? new Reply(INVALID_HANDLE, null) : new Reply(OK, code == 0x1009 ? shot.data : shot.thumb);
			case 0x101B:	// GetPartialObject (handle, offset, max bytes)
			case 0x9107:	// EOS GetPartialObject (handle, offset, bytes, 0)
				if (shot == null) return new Reply(INVALID_HANDLE, null);
				int from = Math.min(p1 & 0x7FFFFFFF, shot.data.length);
				int to = (int)Math.min((long)from + (params.length > 2 ? params[2] & 0xFFFFFFFFL : 0), shot.data.length);
				byte[] part = Arrays.copyOfRange(shot.data, from, to);
				return code == 0x101B ? new Reply(OK, part, part.length) : new Reply(OK, part);
			case 0x9110:
				return setPropertyEx(data);
			case 0x9114:
				remoteMode = p0 != 0;
				return new Reply(OK, null);
			case 0x9115:
				eventMode = p0 != 0;
				return new Reply(OK, null);
			case 0x9116:
				return new Reply(OK, events());
			case 0x911B:
			case 0x911C:
				uiLocked = code == 0x911B;
				return new Reply(OK, null);
			case 0x910F:	// RemoteRelease: one full press and let go
				Reply r = press(2, true);
				releaseFull();
				return r;
			case 0x9125:	// BulbStart
				if (refuseReleases) return new Reply(refuseCode, null);
				lastReleaseAutoFocus = false;
				pressedAt = bulbAt = now();
				bulbReported = -1;
				return new Reply(OK, null);
			case 0x9126:	// BulbEnd
				releaseFull();
				return new Reply(OK, null);
			case 0x9128:	// RemoteReleaseOn (1 = half press, 2 = full press; 3 = full press without AF), second param 1 = AF off
				return press(p0, p0 != 3 && p1 == 0);
			case 0x9129:	// RemoteReleaseOff (phase)
				if (p0 == 1) halfPressed = false; else releaseFull();
				return new Reply(OK, null);
			case 0x9153:	// GetViewFinderData: one record (uint32 size, uint32 type 1, JPEG), a new frame each time
				byte[] frame = jpeg(liveViewWidth, liveViewHeight, ++viewFrames);
				Buf f = new Buf().u32(8 + frame.length).u32(1);
				f.write(frame, 0, frame.length);
				return new Reply(OK, f.toByteArray());
			default:		// listed operations this body takes no action for (0x902F, 0x911A, 0x911D, 0x913D, ...)
				return new Reply(OK, null);
		}
	}

	private long now() { return clock.getAsLong(); }

	private boolean continuous() {
		int d = values.get(DRIVE);
		return d == 0x01 || d == 0x04 || d == 0x05 || d == 0x07;
	}

	private Reply press(int phase, boolean af) {
		if (refuseReleases) return new Reply(refuseCode, null);
		if (phase == 1) {
			halfPressed = true;
		} else if (pressedAt < 0) {
			lastReleaseAutoFocus = af;
			pressedAt = now();
			burstShots = 0;
			if (values.get(SHUTTER) == BULB) {
				bulbAt = pressedAt;
				bulbReported = -1;
			} else {
				tick();
			}
		}
		return new Reply(OK, null);
	}

	/** Shots due while the shutter is held: one at once, more per burstIntervalMs in continuous drive. */
	private void tick() {
		if (pressedAt < 0 || bulbAt >= 0) return;
		long due = continuous() ? Math.min(maxBurst, 1 + (now() - pressedAt) / burstIntervalMs) : 1;
		for (; burstShots < due; burstShots++) shoot();
	}

	private void releaseFull() {
		tick();
		if (bulbAt >= 0) shoot();
		pressedAt = bulbAt = -1;
	}

	private void shoot() {
		Shot s = new Shot(FOLDER + shots.size() + 1, String.format("IMG_%04d.JPG", fileNumber), imageWidth, imageHeight);
		fileNumber = fileNumber % 9999 + 1;
		shots.put(s.handle, s);
		unreported.add(s);
	}

	private Reply setPropertyEx(byte[] d) {	// data: size, property, value
		if (d == null || d.length < 12) return new Reply(GENERAL_ERROR, null);
		int code = le32(d, 4), value = le32(d, 8);
		if (!values.containsKey(code)) return new Reply(PROP_NOT_SUPPORTED, null);
		if (allowed.containsKey(code) && Arrays.stream(allowed.get(code)).noneMatch(v -> v == value)) return new Reply(INVALID_PROP_VALUE, null);
		values.put(code, value);
		changed.add(code);
		return new Reply(OK, null);
	}

	/** New shots are offered to the host (0xC186 RequestObjectTransfer: handle, format, size, name) instead of reported as added (0xC181). */
	public volatile boolean requestTransfers = false;

	/** GetEvent data: records of uint32 size, uint32 type, ...; ends with the record {8, 0}. */
	private byte[] events() {
		Buf b = new Buf();
		for (int code : changed) {
			b.u32(16).u32(0xC189).u32(code).u32(values.get(code));
			int[] a = allowed.get(code);
			if (a != null) {
				b.u32(20 + 4 * a.length).u32(0xC18A).u32(code).u32(3).u32(a.length);
				for (int v : a) b.u32(v);
			}
		}
		changed.clear();
		for (Shot s : unreported) {
			byte[] name = Arrays.copyOf(s.name.getBytes(), (s.name.length() + 4) & ~3);	// ASCII, NUL-terminated, padded
			if (requestTransfers) b.u32(28 + name.length).u32(0xC186).u32(s.handle).u32(JPEG).u32(0).u32(s.data.length).u32(0);
			else b.u32(40 + name.length).u32(0xC181).u32(s.handle).u32(STORAGE).u32(JPEG).u32(0).u32(0).u32(s.data.length).u32(FOLDER).u32(0);
			b.write(name, 0, name.length);
		}
		unreported.clear();
		if (bulbAt >= 0) {
			int seconds = (int)((now() - bulbAt) / 1000);
			if (seconds != bulbReported) b.u32(12).u32(0xC194).u32(bulbReported = seconds);
		}
		return b.u32(8).u32(0).toByteArray();
	}

	private byte[] deviceInfo() {
		return new Buf().u16(100).u32(0x0B).u16(100).str("").u16(0).u16s(operations).u16s(events).u16s(0xD402, 0xD406, 0xD407)
				.u16s(JPEG).u16s(0x3001, JPEG).str(manufacturer).str(model).str(deviceVersion).str(serialNumber).toByteArray();
	}

	private byte[] objectInfo(Shot s) {
		return new Buf().u32(STORAGE).u16(JPEG).u16(0).u32(s.data.length).u16(0x3808).u32(s.thumb.length).u32(THUMB_W).u32(THUMB_H)
				.u32(s.width).u32(s.height).u32(24).u32(FOLDER).u16(0).u32(0).u32(0).str(s.name).str(s.date).str(s.date).str("").toByteArray();
	}

	/** A real JPEG, made here: a gradient tinted by the seed. */
	static byte[] jpeg(int w, int h, int seed) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) img.setRGB(x, y, ((x * 255 / w) << 16) | ((y * 255 / h) << 8) | ((seed * 67) & 0xFF));
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		try {
			ImageIO.setUseCache(false);
			if (!ImageIO.write(img, "jpg", o)) throw new IOException("no JPEG writer");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return o.toByteArray();
	}

	static int le32(byte[] b, int o) { return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8 | (b[o + 2] & 0xFF) << 16 | (b[o + 3] & 0xFF) << 24; }

	/** Little-endian PTP data writer. */
	static final class Buf extends ByteArrayOutputStream {
		Buf u16(int v) { write(v); write(v >> 8); return this; }
		Buf u32(long v) { u16((int)v); return u16((int)(v >> 16)); }
		Buf u16s(int... a) { u32(a.length); for (int v : a) u16(v); return this; }

		/** PTP string: count of UTF-16 units including the NUL, then the units; "" is a single 0. */
		Buf str(String s) {
			write(s.isEmpty() ? 0 : s.length() + 1);
			if (s.isEmpty()) return this;
			for (char c : s.toCharArray()) u16(c);
			return u16(0);
		}
	}
}
