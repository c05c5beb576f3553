package eu.chainfire.libdslr;

import android.os.Handler;

/**
 * Listener registered on DslrBinder, with the event code and handler it was registered for
 */
final class ListenerEntry {
	public int eventCode = 0;
	public Handler handler = null;
	public Object listener = null;
	final DslrBinder owner;

	public ListenerEntry(DslrBinder owner, int eventCode, Handler handler, Object listener) {
		this.owner = owner;
		this.eventCode = eventCode;
		this.handler = handler;
		this.listener = listener;
	}
}
