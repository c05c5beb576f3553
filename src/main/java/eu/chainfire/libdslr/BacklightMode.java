package eu.chainfire.libdslr;

/**
 * Backlight modes
 */
public enum BacklightMode {
    OFF,
    ON,
    HIGH,
    MEDIUM,
    LOW,
    LCD,
    LCD_ON,
    LCD_HIGH,
    LCD_MEDIUM,
    LCD_LOW
}
