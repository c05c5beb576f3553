package eu.chainfire.libdslr;

final class PropertyChangeListener implements ValueChangeListener {
    final DslrController controller;

    PropertyChangeListener(DslrController controller) {
        this.controller = controller;
    }

    public final void onValueChanged(long property, long value) {
        if (property == 4098) {
            if (value == 0) {
                controller.notifyFocusAll(false, FocusState.Fail);
            } else if (value == 1) {
                controller.notifyFocusAll(false, FocusState.Focus);
            } else if (value == 2) {
                if (controller.focusStatus == FocusState.None) {
                    controller.notifyFocusAll(true, FocusState.None);
                }
            } else if (value == 3) {
                controller.notifyFocusAll(false, FocusState.None);
            }
        } else {
            controller.dispatchProperty(property, value);
        }
    }
}
