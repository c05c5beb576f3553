/*
 * Runnable that defers a listener registration: it captures the type, handler and payload, and
 * passes them to controller.register on whichever thread later runs it.
 */
package eu.chainfire.libdslr;

import android.os.Handler;

final class RegisterListenerTask implements Runnable {
    private final int type;
    final DslrController controller;
    private final Handler handler;
    private final Object payload;

    RegisterListenerTask(DslrController controller, int type, Handler handler, Object payload) {
        this.controller = controller;
        this.type = type;
        this.handler = handler;
        this.payload = payload;
    }

    public final void run() {
        controller.register(type, handler, payload);
    }
}
