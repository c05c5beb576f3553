/*
 * Base for fire-and-forget work on a camera: run passes the stored camera to applyToCamera,
 * printing and swallowing any NullPointerException it throws.
 */
package eu.chainfire.libdslr;

abstract class CameraTask implements Runnable {
	DslrController camera = null;
    final DslrBinder owner;

	/**
	 * Constructor
	 * 
	 * @param camera Camera the task is run on
	 */
	public CameraTask(DslrBinder owner, DslrController camera) {
        this.owner = owner;
		this.camera = camera;
	}

	public abstract void applyToCamera(DslrController camera);

	@Override
	public void run() {
		try {
			this.applyToCamera(this.camera);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
};
