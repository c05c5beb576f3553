package eu.chainfire.libdslr;

public final class Constants {
    /** Android resource id */
    public static final int VALUE = 2130903040;
}
