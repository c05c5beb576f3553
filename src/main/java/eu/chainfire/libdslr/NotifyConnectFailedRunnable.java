/*
 * Runnable that calls the listener's onConnectFailed on the Handler it is posted to; that callback
 * takes no id.
 */
package eu.chainfire.libdslr;

final class NotifyConnectFailedRunnable implements Runnable {
    private final DslrListener listener;
    private final int eventCode;
	final DslrBinder owner;

	NotifyConnectFailedRunnable(DslrBinder owner, DslrListener listener, int eventCode) {
        this.owner = owner;
        this.listener = listener;
        this.eventCode = eventCode;
	}

	public final void run() {
		this.listener.onConnectFailed();
	}
}
