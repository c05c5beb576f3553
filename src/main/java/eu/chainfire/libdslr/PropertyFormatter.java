/*
 * Turns raw camera property codes into short display strings, and exposure step codes into floats.
 * decodeExposureStep reads a byte-sized code as whole eighths plus an optional third, half or
 * two-thirds, with codes of 128 and up taken as negative. formatPropertyValue starts from the
 * decimal text of the value and then lets a run of property checks overwrite it. Some checks form
 * if/else chains and others stand alone further down, so a later block can replace a label that an
 * earlier one set. Both methods are static and keep no state.
 */
package eu.chainfire.libdslr;

public final class PropertyFormatter {
    public static final int PAIR_A[] = { 3, 1551 };
    public static final int PAIR_B[] = { 1, 262 };
    public static final int PAIR_C[] = { 1, 261 };

    /**
     * Converts an exposure step code (eighths, values of 128 and above are
     * negative) to a float.
     */
    public static float decodeExposureStep(long stepCode) {
        // The long is narrowed to its low 32 bits. The code is only range-checked through the 128
        // split, so inputs meant for this method lie in 0 to 255.
        int code = (int)stepCode;
        boolean isPos = (code < 128);
        // Codes of 128 and up are mirrored around 256 so the remaining steps can use positive
        // arithmetic, e.g. 0xFB (251) becomes 5 and is negated at the end.
        if (!isPos) code = 256 - code;
        // The low three bits hold the fraction and the rest holds whole stops, e.g. 11 gives rest
        // 3 and integer 1.
        int rest = code % 8;
        int integer = code / 8;
        float fraction = 0.000f;
        // Only remainders 3, 4 and 5 add a fraction. Any other remainder (1, 2, 6 or 7) adds
        // nothing, so the value is rounded down to the whole stop.
        switch (rest) {
            case 0x03: fraction = 0.33333334f; break;
            case 0x04: fraction = 0.5f; break;
            case 0x05: fraction = 0.6666667f; break;
        }
        float value = (float)integer + fraction;
        // Traced examples: 0x0B gives 1 + 0.33333334 = 1.3333334, and 0xFB gives 0 + 0.6666667,
        // negated to -0.6666667.
        if (!isPos) value = 0.0f - value;
        return value;
    }

    /**
     * Both arguments are unboxed for the comparisons and for Long.toString, so a null property or
     * value throws NullPointerException. Comparisons such as property == 0xD105 compare the
     * numeric long against the int literal, not object identity.
     */
    public static String formatPropertyValue(Long property, Long value) {
        // This decimal text is the result for any property that no block below matches. A value of
        // -1 is shown as "?" instead.
        String valueString = Long.toString(value);

        if (value == -1) valueString = "?";

        // The switch keys use the low 32 bits of the value. A long of 0xFFFFFFFF therefore also
        // yields -1 here and reaches the -1 cases, such as the white balance "IMG-C".
        int iValue = value.intValue();

        // Start of a chain covering the mode, drive mode, ISO, metering and AF mode properties.
        // Inside it, an unknown code becomes "?" followed by the decimal value, e.g. mode 0x11
        // gives "?17".
        if (property == 0xD105) { // mode
            // 0x09 and 0x16 both map to "AUTO", so the label alone does not reveal which code was
            // sent.
            switch (iValue) {
                case 0x00: valueString = "P"; break;
                case 0x01: valueString = "Tv"; break;
                case 0x02: valueString = "Av"; break;
                case 0x03: valueString = "M"; break;
                case 0x04: valueString = "B"; break;
                case 0x05: valueString = "ADEP"; break;
                case 0x06: valueString = "DEP"; break;
                case 0x07: valueString = "REG"; break;
                case 0x08: valueString = "LOCK"; break;
                case 0x09: valueString = "AUTO"; break;
                case 0x0A: valueString = "NPORT"; break;
                case 0x0B: valueString = "SPRT"; break;
                case 0x0C: valueString = "PORT"; break;
                case 0x0D: valueString = "LAND"; break;
                case 0x0E: valueString = "CLOSE"; break;
                case 0x0F: valueString = "NFLSH"; break;
                case 0x13: valueString = "CREAT"; break;
                case 0x14: valueString = "VIDEO"; break;
                case 0x16: valueString = "AUTO"; break;
                default: valueString = "?" + Long.toString(value); break;
            }
        } else if (property == 0xD106) { // drive mode
            // 0x01 and 0x05 both give "C", and 0x06 and 0x13 both give "1S".
            switch (iValue) {
                case 0x00: valueString = "1"; break;
                case 0x01: valueString = "C"; break;
                case 0x02: valueString = "V"; break;
                case 0x04: valueString = "CHS"; break;
                case 0x05: valueString = "C"; break;
                case 0x06: valueString = "1S"; break;
                case 0x07: valueString = "T10C"; break;
                case 0x10: valueString = "T10"; break;
                case 0x11: valueString = "T2"; break;
                case 0x13: valueString = "1S"; break;
                case 0x14: valueString = "SC"; break;
                default: valueString = "?" + Long.toString(value); break;
            }
        } else if (property == 0xD103) { // ISO
            // The ISO label is built separately so that every outcome, including the unknown one,
            // gets the "ISO " prefix, e.g. 0x48 gives "ISO 100" and 0x99 gives "ISO ?153".
            String isoString;
            switch (iValue) {
                case 0x00: isoString = "AUTO"; break;
                case 0x28: isoString = "6"; break;
                case 0x30: isoString = "12"; break;
                case 0x38: isoString = "25"; break;
                case 0x40: isoString = "50"; break;
                case 0x48: isoString = "100"; break;
                case 0x4B: isoString = "125"; break;
                case 0x4D: isoString = "160"; break;
                case 0x50: isoString = "200"; break;
                case 0x53: isoString = "250"; break;
                case 0x55: isoString = "320"; break;
                case 0x58: isoString = "400"; break;
                case 0x5B: isoString = "500"; break;
                case 0x5D: isoString = "640"; break;
                case 0x60: isoString = "800"; break;
                case 0x63: isoString = "1000"; break;
                case 0x65: isoString = "1250"; break;
                case 0x68: isoString = "1600"; break;
                case 0x6B: isoString = "2000"; break;
                case 0x6D: isoString = "2500"; break;
                case 0x70: isoString = "3200"; break;
                case 0x73: isoString = "4000"; break;
                case 0x75: isoString = "5000"; break;
                case 0x78: isoString = "6400"; break;
                case 0x7B: isoString = "8000"; break;
                case 0x7D: isoString = "10000"; break;
                case 0x80: isoString = "12800"; break;
                case 0x83: isoString = "16000"; break;
                case 0x85: isoString = "20000"; break;
                case 0x88: isoString = "25600"; break;
                case 0x8B: isoString = "32000"; break;
                case 0x90: isoString = "51200"; break;
                case 0x98: isoString = "102400"; break;
                default: isoString = "?" + Long.toString(value); break;
            }
            valueString = "ISO " + isoString;
        } else if (property == 0xD107) { // metering
            switch (iValue) {
                case 0x01: valueString = "SPOT"; break;
                case 0x03: valueString = "EVAL"; break;
                case 0x04: valueString = "PART"; break;
                case 0x05: valueString = "CNTR"; break; // centre-weighted average metering
                default: valueString = "?" + Long.toString(value); break;
            }
        } else if (property == 0xD108) { // AF Mode
            // 0x03 and 0x61 both yield "MF".
            switch (iValue) {
                case 0x00: valueString = "ONE"; break;
                case 0x01: valueString = "AI-S"; break;
                case 0x02: valueString = "AI-F"; break;
                case 0x03: valueString = "MF"; break;
                case 0x60: valueString = "R-MF"; break;
                case 0x61: valueString = "MF"; break;
                case 0x62: valueString = "AF"; break;
                case 0x63: valueString = "AF-S"; break;
                default: valueString = "?" + Long.toString(value); break;
            }
        }

        // A separate check, not part of the chain above. Several codes share a label, e.g. 0x0C
        // and 0x0D both give "1.2".
        if (property == 0xD101) { // aperture
            switch (iValue) {
                case 0x08: valueString = "1.0"; break;
                case 0x0B: valueString = "1.1"; break;
                case 0x0C: valueString = "1.2"; break;
                case 0x0D: valueString = "1.2"; break;
                case 0x10: valueString = "1.4"; break;
                case 0x13: valueString = "1.6"; break;
                case 0x14: valueString = "1.8"; break;
                case 0x15: valueString = "1.8"; break;
                case 0x18: valueString = "2.0"; break;
                case 0x1B: valueString = "2.2"; break;
                case 0x1C: valueString = "2.5"; break;
                case 0x1D: valueString = "2.5"; break;
                case 0x20: valueString = "2.8"; break;
                case 0x23: valueString = "3.2"; break;
                case 0x24: valueString = "3.5"; break;
                case 0x25: valueString = "3.5"; break;
                case 0x28: valueString = "4.0"; break;
                case 0x2B: valueString = "4.5"; break;
                case 0x2C: valueString = "4.5"; break;
                case 0x2D: valueString = "5.0"; break;
                case 0x30: valueString = "5.6"; break;
                case 0x33: valueString = "6.3"; break;
                case 0x34: valueString = "6.7"; break;
                case 0x35: valueString = "7.1"; break;
                case 0x38: valueString = "8.0"; break;
                case 0x3B: valueString = "9.0"; break;
                case 0x3C: valueString = "9.5"; break;
                case 0x3D: valueString = "10"; break;
                case 0x40: valueString = "11"; break;
                case 0x43: valueString = "13"; break;
                case 0x44: valueString = "13"; break;
                case 0x45: valueString = "14"; break;
                case 0x48: valueString = "16"; break;
                case 0x4B: valueString = "18"; break;
                case 0x4C: valueString = "19"; break;
                case 0x4D: valueString = "20"; break;
                case 0x50: valueString = "22"; break;
                case 0x53: valueString = "25"; break;
                case 0x54: valueString = "27"; break;
                case 0x55: valueString = "29"; break;
                case 0x58: valueString = "32"; break;
                case 0x5B: valueString = "36"; break;
                case 0x5C: valueString = "38"; break;
                case 0x5D: valueString = "40"; break;
                case 0x60: valueString = "45"; break;
                case 0x63: valueString = "51"; break;
                case 0x64: valueString = "54"; break;
                case 0x65: valueString = "57"; break;
                case 0x68: valueString = "64"; break;
                case 0x6B: valueString = "72"; break;
                case 0x6C: valueString = "76"; break;
                case 0x6D: valueString = "80"; break;
                case 0x70: valueString = "91"; break;
                // A zero code produces an empty string instead of "?0".
                case 0x00: valueString = ""; break;
                default: valueString = "?" + Long.toString(value); break;
            }
        }

        // This check starts a second chain. Shutter codes use this switch; the compensation codes
        // 0xD104, 0xD1DF and 0xD1D9 use the final else; every other property enters the middle
        // branch. The quote mark stands for seconds, so "3\"2" is written as 3"2, and values from
        // 0x48 up are written as fractions.
        if (property == 0xD102) { // shutter
            switch (iValue) {
                case 0x0C: valueString = "BULB"; break;
                case 0x10: valueString = "30\""; break;
                case 0x13: valueString = "25\""; break;
                case 0x14: valueString = "20\""; break;
                case 0x15: valueString = "20\""; break;
                case 0x18: valueString = "15\""; break;
                case 0x1B: valueString = "13\""; break;
                case 0x1C: valueString = "10\""; break;
                case 0x1D: valueString = "10\""; break;
                case 0x20: valueString = "8\""; break;
                case 0x23: valueString = "6\""; break;
                case 0x24: valueString = "6\""; break;
                case 0x25: valueString = "5\""; break;
                case 0x28: valueString = "4\""; break;
                case 0x2B: valueString = "3\"2"; break;
                case 0x2C: valueString = "3\""; break;
                case 0x2D: valueString = "2\"5"; break;
                case 0x30: valueString = "2\""; break;
                case 0x33: valueString = "1\"6"; break;
                case 0x34: valueString = "1\"5"; break;
                case 0x35: valueString = "1\"3"; break;
                case 0x38: valueString = "1\""; break;
                case 0x3B: valueString = "0\"8"; break;
                case 0x3C: valueString = "0\"7"; break;
                case 0x3D: valueString = "0\"6"; break;
                case 0x40: valueString = "0\"5"; break;
                case 0x43: valueString = "0\"4"; break;
                case 0x44: valueString = "0\"3"; break;
                case 0x45: valueString = "0\"3"; break;
                case 0x48: valueString = "1/4"; break;
                case 0x4B: valueString = "1/5"; break;
                case 0x4C: valueString = "1/6"; break;
                case 0x4D: valueString = "1/6"; break;
                case 0x50: valueString = "1/8"; break;
                case 0x53: valueString = "1/10"; break;
                case 0x54: valueString = "1/10"; break;
                case 0x55: valueString = "1/13"; break;
                case 0x58: valueString = "1/15"; break;
                case 0x5B: valueString = "1/20"; break;
                case 0x5C: valueString = "1/20"; break;
                case 0x5D: valueString = "1/25"; break;
                case 0x60: valueString = "1/30"; break;
                case 0x63: valueString = "1/40"; break;
                case 0x64: valueString = "1/45"; break;
                case 0x65: valueString = "1/50"; break;
                case 0x68: valueString = "1/60"; break;
                case 0x6B: valueString = "1/80"; break;
                case 0x6C: valueString = "1/90"; break;
                case 0x6D: valueString = "1/100"; break;
                case 0x70: valueString = "1/125"; break;
                case 0x73: valueString = "1/160"; break;
                case 0x74: valueString = "1/180"; break;
                case 0x75: valueString = "1/200"; break;
                case 0x78: valueString = "1/250"; break;
                case 0x7B: valueString = "1/320"; break;
                case 0x7C: valueString = "1/350"; break;
                case 0x7D: valueString = "1/400"; break;
                case 0x80: valueString = "1/500"; break;
                case 0x83: valueString = "1/640"; break;
                case 0x84: valueString = "1/750"; break;
                case 0x85: valueString = "1/800"; break;
                case 0x88: valueString = "1/1000"; break;
                case 0x8B: valueString = "1/1250"; break;
                case 0x8C: valueString = "1/1500"; break;
                case 0x8D: valueString = "1/1600"; break;
                case 0x90: valueString = "1/2000"; break;
                case 0x93: valueString = "1/2500"; break;
                case 0x94: valueString = "1/3000"; break;
                case 0x95: valueString = "1/3200"; break;
                case 0x98: valueString = "1/4000"; break;
                case 0x9B: valueString = "1/5000"; break;
                case 0x9C: valueString = "1/6000"; break;
                case 0x9D: valueString = "1/6400"; break;
                case 0xA0: valueString = "1/8000"; break;
                // As with aperture, a zero shutter code gives an empty string.
                case 0x00: valueString = ""; break;
                default: valueString = "?" + Long.toString(value); break;
            }
        } else if (
                property != 0xD104 &&
                property != 0xD1DF &&
                property != 0xD1D9
        ) {
            // A property not matched inside this middle branch keeps the decimal or "?" text set
            // at the start.
            if (property == 0xD109) { // white balance
                switch (iValue) {
                    // These negative cases are reached through the 32-bit narrowing, so a value of
                    // -1 shows "IMG-C" rather than the "?" set at the start.
                    case -1: valueString = "IMG-C"; break;
                    case -2: valueString = "IMG-S"; break;
                    case 0x01: valueString = "DAY"; break;
                    case 0x04: valueString = "FLUOR"; break;
                    case 0x03: valueString = "TUNG"; break;
                    case 0x02: valueString = "CLOUD"; break;
                    case 0x05: valueString = "FLASH"; break;
                    case 0x06: valueString = "M1"; break;
                    case 0x0F: valueString = "M2"; break;
                    case 0x10: valueString = "M3"; break;
                    case 0x12: valueString = "M4"; break;
                    case 0x13: valueString = "M5"; break;
                    case 0x08: valueString = "SHADE"; break;
                    case 0x09: valueString = "K"; break;
                    case 0x0A: valueString = "PC1"; break;
                    case 0x0B: valueString = "PC2"; break;
                    case 0x0C: valueString = "PC3"; break;
                    case 0x14: valueString = "PC4"; break;
                    case 0x15: valueString = "PC5"; break;
                    case 0x00: valueString = "AWB"; break;
                    case 0x17: valueString = "AWBW"; break;
                    // Unlike the other tables, an unknown white balance code is shown as the bare
                    // decimal value with no "?" prefix.
                    default: valueString = Long.toString(value); break;
                }
            } else if (property == 0xD110) {
                // Codes fall into groups with the 0x20, 0x40 and 0x80 bits set. The same digit
                // label repeats across the 0x2_ and 0x4_ groups, e.g. 0x21 and 0x41 both give "1".
                switch (iValue) {
                    case 0x21: valueString = "1"; break;
                    case 0x22: valueString = "2"; break;
                    case 0x23: valueString = "3"; break;
                    case 0x41: valueString = "1"; break;
                    case 0x42: valueString = "2"; break;
                    case 0x43: valueString = "3"; break;
                    case 0x81: valueString = "S"; break;
                    case 0x82: valueString = "P"; break;
                    case 0x83: valueString = "L"; break;
                    case 0x84: valueString = "N"; break;
                    case 0x85: valueString = "F"; break;
                    case 0x86: valueString = "M"; break;
                    case 0x87: valueString = "A"; break;
                    case 0x88: valueString = "D"; break;
                    default: valueString = "?" + Long.toString(value); break;
                }
            } else if (property == 0xD1BA) {
                switch (iValue) {
                    case 0x00: valueString = "Quick"; break;
                    case 0x01: valueString = "Live"; break;
                    case 0x02: valueString = ":-)"; break;
                    case 0x03: valueString = "Zone"; break;
                    default: valueString = "?" + Long.toString(value); break;
                }
            } else if (property == 0xD111) { // battery level
                switch (iValue) {
                    case 0x00: valueString = "LOW"; break;
                    case 0x01: valueString = "HALF"; break;
                    case 0x02: valueString = "HIGH"; break;
                    case 0x03: valueString = "FULL"; break;
                    case 0x04: valueString = "THREEQ"; break;
                    default: valueString = "?" + Long.toString(value); break;
                }
            } else if (property == 0x1001) {
                // Only the codes 1, 5 and 10 have labels; anything else gives "?" plus the decimal
                // value.
                switch (iValue) {
                    case 0x01: valueString = "1x"; break;
                    case 0x05: valueString = "5x"; break;
                    case 0x0A: valueString = "10x"; break;
                    default: valueString = "?" + Long.toString(value); break;
                }
            }
        } else { // compensation values in eighths of a stop
            // Table entries carry an explicit sign, e.g. 0x0B gives "+1 1/3" and 0xF5 gives "-1
            // 1/3". Zero is shown as "0" without a sign.
            switch (iValue) {
                case 0x000: valueString = "0"; break;
                case 0x003: valueString = "+1/3"; break;
                case 0x004: valueString = "+1/2"; break;
                case 0x005: valueString = "+2/3"; break;
                case 0x008: valueString = "+1"; break;
                case 0x00B: valueString = "+1 1/3"; break;
                case 0x00C: valueString = "+1 1/2"; break;
                case 0x00D: valueString = "+1 2/3"; break;
                case 0x010: valueString = "+2"; break;
                case 0x013: valueString = "+2 1/3"; break;
                case 0x014: valueString = "+2 1/2"; break;
                case 0x015: valueString = "+2 2/3"; break;
                case 0x018: valueString = "+3"; break;
                case 0x0E8: valueString = "-3"; break;
                case 0x0EB: valueString = "-2 2/3"; break;
                case 0x0EC: valueString = "-2 1/2"; break;
                case 0x0ED: valueString = "-2 1/3"; break;
                case 0x0F0: valueString = "-2"; break;
                case 0x0F3: valueString = "-1 2/3"; break;
                case 0x0F4: valueString = "-1 1/2"; break;
                case 0x0F5: valueString = "-1 1/3"; break;
                case 0x0F8: valueString = "-1"; break;
                case 0x0FB: valueString = "-2/3"; break;
                case 0x0FC: valueString = "-1/2"; break;
                case 0x0FD: valueString = "-1/3"; break;
                default: {
                    // Codes missing from the table are computed instead, with the same 128 split
                    // used by decodeExposureStep. The computed text has no "+" sign, e.g. 0x1B
                    // (27) gives "3 1/3" and 0xE5 (229) gives "-3 1/3".
                    boolean negative = (iValue >= 0x80);
                    // A value of -1 has an int form below 0x80, so it stays -1 here. Then -1 / 8
                    // is 0 and -1 % 8 is -1, which matches no case, so the result is "0" rather
                    // than "?".
                    int steps = negative ? 256 - iValue : iValue;
                    valueString = String.valueOf(steps / 8);
                    if (negative) valueString = "-" + valueString;
                    // Only remainders 3, 4 and 5 get a fraction suffix; other remainders are
                    // dropped without any marker.
                    switch (steps % 8) {
                        case 0x03: valueString = valueString + " 1/3"; break;
                        case 0x04: valueString = valueString + " 1/2"; break;
                        case 0x05: valueString = valueString + " 2/3"; break;
                    }
                    break;
                }
            }
        }

        // This check runs after the chains, so it overwrites the decimal text left by the middle
        // branch. Only the low four bits are examined, e.g. 0x12 gives diff 2 and "strong". The
        // unknown case still prints the full value.
        if (property == 0xD1C1) {
            int diff = iValue & 0x000F;
            switch (diff) {
                case 0x00: valueString = "standard"; break;
                case 0x01: valueString = "low"; break;
                case 0x02: valueString = "strong"; break;
                case 0x03: valueString = "disabled"; break;
                default: valueString = "?" + Long.toString(value); break;
            }
        }

        // For this property, 0 and -1 are blanked; any other value keeps the text set earlier,
        // which is plain decimal because the middle branch has no case for it.
        if (property == 0xD10A && ((iValue == 0) || (iValue == -1))) valueString = "";

        // Another standalone override, applied after the middle branch left the decimal text.
        if (property == 0xD1DC) {
            switch (iValue) {
                case 0x00: valueString = "ON"; break;
                case 0x01: valueString = "OFF"; break;
                case 0x02: valueString = "AUTO"; break;
                default: valueString = "?" + Long.toString(value); break;
            }
        }

        // The result is never null. It may be an empty string for the zero aperture and shutter
        // codes and for the blanked 0xD10A values.
        return valueString;
    }
}
