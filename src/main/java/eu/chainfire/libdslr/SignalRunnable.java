/*
 * Runnable run on the main camera thread that attempts connect with the given searches and flag,
 * ignoring any exception, then sets done[0] under the shared lock so a polling thread can stop
 * waiting.
 */
package eu.chainfire.libdslr;

final class SignalRunnable implements Runnable  {
	  private final DslrController camera;
	  private final int searches;
	  private final Object lock;
	  private final boolean []done;
	  private final boolean useForSelf;
	  final DslrBinder owner;

	  SignalRunnable(DslrBinder owner, DslrController camera, int searches, boolean useForSelf, Object lock, boolean[] done) {
		  this.owner = owner;
		  this.camera = camera;
		  this.searches = searches;
		  this.useForSelf = useForSelf;
		  this.lock = lock;
		  this.done = done;
	  }

	public final void run() {
		try {
			this.camera.connect(false, this.searches, this.useForSelf);
		}
		catch (Exception e) {
		}
		synchronized (this.lock) {
			this.done[0] = true;
		}
	}
}
