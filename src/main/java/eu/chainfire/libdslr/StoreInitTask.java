/*
 * Background step started by the Controller constructor: it opens the StorageDatabase singleton
 * and only then sets ready, which scheduleScan checks.
 */
package eu.chainfire.libdslr;

final class StoreInitTask implements Runnable {
    final Controller controller;

    StoreInitTask(Controller controller) {
        this.controller = controller;
    }

    public final void run() {
        controller.database = StorageDatabase.getInstance(controller.context);
        controller.ready = true;
    }
}
