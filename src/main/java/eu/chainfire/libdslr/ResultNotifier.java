/*
 * Runs an AsyncOperation's background work with the stored arguments, saves the result, notifies
 * its listeners, then wakes every thread waiting on its monitor, which by then can see the result.
 */
package eu.chainfire.libdslr;

final class ResultNotifier implements Runnable {
    final AsyncOperation owner;
    private final Object[] args;

    ResultNotifier(AsyncOperation owner, Object[] args) {
        this.owner = owner;
        this.args = args;
    }

    @Override
    public final void run() {
        owner.result = owner.runInBackground(args);
        owner.notifyListeners();
        synchronized (owner.monitor) {
            owner.monitor.notifyAll();
        }
    }
}
