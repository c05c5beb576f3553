package eu.chainfire.libdslr;

import android.os.Handler;

final class HandlerPostTask implements Runnable {
    private final int family;
    final DslrController controller;
    private final Handler handler;
    private final Object payload;

    HandlerPostTask(DslrController controller, int type, Handler handler, Object payload) {
        this.controller = controller;
        this.family = type;
        this.handler = handler;
        this.payload = payload;
    }

    public final void run() {
        controller.register(family, handler, payload);
    }
}
