/*
 * Base for requests that return a value from a camera: run computes queryCamera's result, then
 * stores it and sets done under the query's own monitor, waking any waiters.
 */
package eu.chainfire.libdslr;

abstract class CameraQuery implements Runnable {
	public Object result = null;
	public boolean done = false;
	DslrController camera = null;
	final DslrBinder owner;

	/**
	 * Constructor
	 * 
	 * @param camera Camera the query is run on
	 */
	public CameraQuery(DslrBinder owner, DslrController camera) {
		this.owner = owner;
		this.camera = camera;
	}

	public abstract Object queryCamera(DslrController camera);

	@Override
	public void run() {
		Object o = queryCamera(camera);
		synchronized (this) {
			result = o;
			done = true;
			this.notifyAll();
		}
	}
};
