/*
 * Routes property changes from the camera: property 4098 becomes focus notifications through
 * DslrController.notifyFocusChange, and every other property goes unchanged to
 * dispatchPropertyChange.
 */
package eu.chainfire.libdslr;

final class PropertyChangeListener implements ValueChangeListener {
    final DslrController controller;

    PropertyChangeListener(DslrController controller) {
        this.controller = controller;
    }

    public final void onValueChanged(long property, long value) {
        if (property == 4098) {
            // Values 0, 1 and 3 map to Fail, Focus and None, each with false as the flag; any
            // other value of 4098 is dropped.
            if (value == 0) {
                DslrController.notifyFocusChange(controller, false, FocusState.Fail);
            } else if (value == 1) {
                DslrController.notifyFocusChange(controller, false, FocusState.Focus);
            } else if (value == 2) {
                // Value 2 is reported, with true as the flag, only while focusStatus is None; in
                // every other state it is ignored.
                if (controller.focusStatus == FocusState.None) {
                    DslrController.notifyFocusChange(controller, true, FocusState.None);
                }
            } else if (value == 3) {
                DslrController.notifyFocusChange(controller, false, FocusState.None);
            }
        } else {
            DslrController.dispatchPropertyChange(controller, property, value);
        }
    }
}
