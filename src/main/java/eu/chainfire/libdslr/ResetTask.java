package eu.chainfire.libdslr;

final class ResetTask implements Runnable {
    private final boolean status;
    final DslrController controller;
    private final long property, value;

    ResetTask(DslrController controller) {
        this.controller = controller;
        this.status = false;
        this.property = 0;
        this.value = 0;
    }

    public final void run() {
        DslrController.setLiveViewRunning(controller, status, property, value);
    }
}
