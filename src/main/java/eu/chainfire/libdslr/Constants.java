package eu.chainfire.libdslr;

/**
 * Resource ids are fixed at build time, so this value must match the generated id.
 */
public final class Constants {
    /** Resource id of the message layout (layout/message, a TextView) */
    public static final int MESSAGE_LAYOUT = 2130903040;
}
