package eu.chainfire.libdslr;

final class SignalRunnable implements Runnable  {
	  private final DslrController camera;
	  private final int cameraId;
	  private final Object lock;
	  private final boolean []done;
	  private final boolean forced;
	  final DslrBinder owner;

	  SignalRunnable(DslrBinder owner, DslrController camera, int cameraId, boolean forced, Object lock, boolean[] done) {
		  this.owner = owner;
		  this.camera = camera;
		  this.cameraId = cameraId;
		  this.forced = forced;
		  this.lock = lock;
		  this.done = done;
	  }

	public final void run() {
		try {
			this.camera.connect(false, this.cameraId, this.forced);
		}
		catch (Exception e) {
		}
		synchronized (this.lock) {
			this.done[0] = true;
		}
	}
}
