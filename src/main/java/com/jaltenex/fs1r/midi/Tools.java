/*
 * Static helpers for the MIDI code. printSysex writes a hex dump of sysex bytes to standard
 * output, and offsetIncrement adds to a value held as two 7-bit bytes, carrying from the low byte
 * into the high one.
 */
package com.jaltenex.fs1r.midi;

/**
 * Set of helper functions for the MIDI part.
 *
 */
public final class Tools {
    private static final int NB_CHARS_BY_LINE = 48;

    private Tools() {
    }
    
    /**
     * Dumps the whole array.
     */
    public static void printSysex(String aMessage, byte[] aData) {
        printSysex(aMessage, aData, aData.length);
    }
    
    public static void printSysex(String aMessage, byte[] aData, int aSize) {
        System.out.print(aMessage);
        int oIndex = 0;
        int oLineCount = 0;
        // The header row holds the column numbers 00 to 2f, or fewer when the data is shorter.
        // Each later row starts with its row number in hex, so the byte offset is row × 48 +
        // column.
        System.out.println("");
        System.out.print("    ");
        for (int i = 0; i < Math.min(NB_CHARS_BY_LINE, aSize); i++) {
            System.out.print(String.format("%02x ", i));
        }
        System.out.println("");
        for (int i = 0; i < aSize; i++) {
            if (oIndex % NB_CHARS_BY_LINE == 0) {
                System.out.print(String.format("%02x: ", oLineCount));
            }
            // A negative byte prints as two hex digits, for example f0, because the Formatter
            // treats a Byte value as unsigned for %x.
            System.out.print(String.format("%02x ", aData[i]));
            oIndex++;
            if (oIndex % NB_CHARS_BY_LINE == 0) {
                System.out.println("");
                oLineCount++;
            }
        }
        System.out.println("");
    }
    
    public static int offsetIncrement(int aValue, int aInc) {
        // Turns the two 7-bit bytes into one 14-bit number by moving the high byte's bits 8 to 14
        // down to bits 7 to 13. Example: 0x017f becomes 0x7f + 0x80 = 255.
        int oValue = (aValue & 0x7f) + ((aValue >> 1) & 0x3f80);
        oValue += aInc;
        // Splits the sum back into two 7-bit bytes. Example: 255 + 1 = 256 becomes 0x0200, high
        // byte 2 and low byte 0. Bits above 13 are dropped.
        return (oValue & 0x7f) + ((oValue & 0x3f80) << 1);
    }
}
