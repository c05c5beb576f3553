/*
 * Kinds of focus area that FrameParser assigns from record codes.
 */
package eu.chainfire.libdslr;

public enum FocusType {

    None,
    Area,
    Face,
    Phase

}
