/*
 * States of a focus area, ranked by FocusArea.getPriority.
 */
package eu.chainfire.libdslr;

public enum FocusState {

    None,
    Visible,
    Fail,
    Focus

}
