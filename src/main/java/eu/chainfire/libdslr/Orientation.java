package eu.chainfire.libdslr;

/**
 * Set by FrameParser from the orientation record. Landscape is also the fallback for unknown
 * codes.
 */
public enum Orientation {

    Landscape,
    LandscapeUpsideDown,
    PortraitLeft,
    PortraitRight

}
