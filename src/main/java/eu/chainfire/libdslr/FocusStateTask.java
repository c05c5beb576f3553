/*
 * Runnable that reports focus to a FocusStateCallback: focused is true only when the captured
 * FocusState is Focus (Fail or None give false), and the stored boolean goes through as the second
 * argument.
 */
package eu.chainfire.libdslr;

final class FocusStateTask implements Runnable {
    private final FocusState focusState;
    private final FocusStateCallback callback;
    private final boolean flag;
    final DslrController controller;

    FocusStateTask(DslrController ctrl, FocusStateCallback cb, boolean value, FocusState fs) {
        controller = ctrl;
        callback = cb;
        flag = value;
        focusState = fs;
    }

    public final void run() {
        callback.onFocusChanged(focusState == FocusState.Focus, flag);
    }
}
