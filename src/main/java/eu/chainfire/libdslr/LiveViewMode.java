package eu.chainfire.libdslr;

/**
 * Live view output modes: off, to the host (at a resolution), to the camera's LCD, or both
 */
public enum LiveViewMode {
    OFF,
    ON,
    HIGH,
    MEDIUM,
    LOW,
    /**
     * The LCD constants repeat the host constants above, in the same order.
     */
    LCD,
    LCD_ON,
    LCD_HIGH,
    LCD_MEDIUM,
    LCD_LOW
}
