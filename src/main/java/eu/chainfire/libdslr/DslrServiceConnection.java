/*
 * Android ServiceConnection that holds the bound service, cast to DslrBinder, in the public binder
 * field and clears it on disconnect. Each event posts its Runnable to the handler only when both
 * are non-null.
 */
package eu.chainfire.libdslr;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

public final class DslrServiceConnection implements ServiceConnection {
	private Handler handler = null;
	private Runnable onConnected = null;
	private Runnable onDisconnected = null;
	public DslrBinder binder = null;

	public DslrServiceConnection(Handler handler, Runnable whenConnected) {
		this.handler = handler;
		onConnected = whenConnected;
		// With no disconnect Runnable, disconnects only clear binder.
		onDisconnected = null;
	}

	public final void onServiceConnected(ComponentName name,
			IBinder service) {
		binder = (DslrBinder) service;
		if ((handler != null) && (onConnected != null))
			handler.post(onConnected);
	}

	public final void onServiceDisconnected(ComponentName name) {
		binder = null;
		if ((handler != null) && (onDisconnected != null))
			handler.post(onDisconnected);
	}
}
