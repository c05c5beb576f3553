package eu.chainfire.libdslr;

@SuppressWarnings("deprecation")
final class IdleCallbacks implements InitFailureListener {
    final DslrController owner;

    IdleCallbacks(DslrController owner) {
        this.owner = owner;
    }

    @Override
    public final void onInitFailed() {
        for (PendingMessage pendingMessage : owner.listeners) {
            if (pendingMessage.type == 7) {
                owner.notifyBattery(pendingMessage);
            }
        }
    }
}
