/*
 * Runnable that calls startMainThread on the given PTPService, on whatever thread runs it.
 */
package eu.chainfire.libdslr;

final class ServiceRunnable implements Runnable {
    final PTPService service;
    
    ServiceRunnable(PTPService service) {
        this.service = service;
    }
    
    @Override
    public final void run() {
        service.startMainThread();
    }
}
