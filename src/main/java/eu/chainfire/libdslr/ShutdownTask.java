/*
 * Queued task that makes the controller's run() loop exit the next time it checks stopRequested.
 */
package eu.chainfire.libdslr;

final class ShutdownTask implements Runnable {
    final DslrController owner;

    ShutdownTask(DslrController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.stopRequested = true;
    }
}
