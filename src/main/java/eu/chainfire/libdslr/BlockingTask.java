/*
 * Holds camera work that one thread runs while runAndWait blocks another thread until the result
 * is published.
 */
package eu.chainfire.libdslr;

abstract class BlockingTask implements Runnable {
    final StreamServer owner;
    public DslrController camera = null;
    public Object result = null;
    public boolean done = false;
    
    public BlockingTask(StreamServer o, DslrController d) {
        super();
        owner = o;
        camera = d;
    }
    
    public abstract Object execute(DslrController camera);
    
    @Override
    public void run() {
        Object ret = execute(camera);
        // Setting result and done together under the task's monitor means a waiter that sees done
        // also sees result.
        synchronized (this) {
            result = ret;
            done = true;
            notifyAll();
        }
    }
}
