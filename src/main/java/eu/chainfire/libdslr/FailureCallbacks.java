/*
 * Turns a device initialization failure into a communication-error notice, posted on each handler,
 * for every type-7 listener registered on the controller.
 */
package eu.chainfire.libdslr;

@SuppressWarnings("deprecation")
final class FailureCallbacks implements InitFailureListener {
    final DslrController owner;

    FailureCallbacks(DslrController owner) {
        this.owner = owner;
    }

    @Override
    public final void onInitFailed() {
        for (PendingMessage pendingMessage : owner.listeners) {
            if (pendingMessage.type == 7) {
                owner.notifyCommunicationError(pendingMessage);
            }
        }
    }
}
