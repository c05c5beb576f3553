package eu.chainfire.libdslr;

final class ObjectPropertyListener implements PropertyListener {
    final DslrController controller;

    ObjectPropertyListener(DslrController controller) {
        this.controller = controller;
    }

    public final void onPropertyChanged(int asset, long[] data) {
        if (asset == 0xC194 && data.length > 0) {
            DslrController.notifyPropertyApplied(controller, (int) data[0]);
        }
    }
}
