/*
 * One listener registration held in DslrController.listeners: EventDispatcher filters these by
 * type, posts tasks to the handler and casts the payload to the listener interface.
 */
package eu.chainfire.libdslr;

import android.os.Handler;

final class PendingMessage {
    public Handler handler = null;
    public int type = 0;
    public Object payload = null;
    final DslrController controller;

    public PendingMessage(DslrController controller, int type, Handler handler, Object payload) {
        this.controller = controller;
        this.handler = handler;
        this.type = type;
        this.payload = payload;
    }
}
