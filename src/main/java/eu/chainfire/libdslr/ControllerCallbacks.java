/*
 * Adapts camera object events to the controller's object listeners (type 6). A removal is posted
 * to each such listener's handler as a LongArgTask carrying the handle, and an addition goes
 * through notifyObjectAdded; listeners of other types are skipped.
 */
package eu.chainfire.libdslr;

final class ControllerCallbacks implements CameraEventListener {
    final DslrController owner;

    ControllerCallbacks(DslrController owner) {
        this.owner = owner;
    }

    @Override
    public final void onObjectRemoved(long handle) {
        for (PendingMessage pendingMessage : owner.listeners) {
            if (pendingMessage.type == 6) {
                ObjectAddedCallback cb = ((ObjectAddedCallback)pendingMessage.payload);
                pendingMessage.handler.post(new LongArgTask(owner, cb, handle));
            }
        }
    }

    @Override
    public final void onObjectAdded(ObjectInfo info) {
        for (PendingMessage pendingMessage : owner.listeners) {
            if (pendingMessage.type == 6) {
                owner.notifyObjectAdded(pendingMessage, info);
            }
        }
    }
}
