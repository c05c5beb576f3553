package eu.chainfire.libdslr;

final class ServiceRunnable implements Runnable {
    final PTPService owner0;
    
    ServiceRunnable(PTPService o) {
        owner0 = o;
    }
    
    @Override
    public final void run() {
        owner0.startMainThread();
    }
}
