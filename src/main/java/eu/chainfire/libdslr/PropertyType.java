package eu.chainfire.libdslr;

/**
 * UNKNOWN is the default type of a new CameraProperty.
 */
public enum PropertyType {

    INT,
    INT_ENUM,
    STRING,
    RAW_ENUM,
    UNKNOWN

}
