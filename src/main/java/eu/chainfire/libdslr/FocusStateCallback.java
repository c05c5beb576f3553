package eu.chainfire.libdslr;

/**
 * Callback interface receiving the focus state
 */
public interface FocusStateCallback {
    /**
     * Gets called when the focus state has changed
     *
     * @param focused   Focus was achieved
     * @param locked    Focus is locked
     */
    public void onFocusChanged(boolean focused, boolean locked);
}
