/*
 * A public class with only a no-argument constructor and no state.
 */
package eu.chainfire.libdslr;

public final class EmptyHolder {
    /**
     * Constructor
     */
    public EmptyHolder() {
    }
}
