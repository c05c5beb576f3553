/*
 * Runnable that calls DslrController.setPtpIpServerRunning with false and with zero for both
 * ptpTimeout and flags; the only constructor fixes all three values.
 */
package eu.chainfire.libdslr;

final class ResetTask implements Runnable {
    private final boolean enabled;
    final DslrController controller;
    private final long ptpTimeout, flags;

    ResetTask(DslrController controller) {
        this.controller = controller;
        this.enabled = false;
        this.ptpTimeout = 0;
        this.flags = 0;
    }

    public final void run() {
        DslrController.setPtpIpServerRunning(controller, enabled, ptpTimeout, flags);
    }
}
