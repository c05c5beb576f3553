/*
 * Turns property events into capture countdown notices: event 0xC194 with at least one value
 * passes its first value, cast to int, to the controller.
 */
package eu.chainfire.libdslr;

final class CountdownEventListener implements PropertyListener {
    final DslrController controller;

    CountdownEventListener(DslrController controller) {
        this.controller = controller;
    }

    public final void onPropertyChanged(int event, long[] data) {
        if (event == 0xC194 && data.length > 0) {
            DslrController.notifyCaptureCountdown(controller, (int) data[0]);
        }
    }
}
