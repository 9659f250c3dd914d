/*
 * Builds the sysex change for one bit of a patch value. It reads the patch's current value at
 * patchIndex, replaces the single bit at bitOffset and hands the merged value to the
 * ParameterSender encoding, so the other bits stored in the patch go out unchanged.
 */
package com.jaltenex.fs1r.midi;

import com.jaltenex.fs1r.model.AbstractPatch;

public class BitParameterSender extends ParameterSender {
    public final AbstractPatch patch;
    public final int patchIndex;
    public final int bitOffset;

    public BitParameterSender(AbstractPatch aPatch, int aPatchIndex, int param, int aBitOffset) {
        super(param);
        patch = aPatch;
        patchIndex = aPatchIndex;
        bitOffset = aBitOffset;
        if (bitOffset < 0) {
            throw new IllegalArgumentException("Bit offset must be >= 0");
        }
    }
    
    /**
     * Overridden only so a chained call such as new BitParameterSender(...).sendEnable(false)
     * still yields this type.
     */
    @Override
    public BitParameterSender sendEnable(boolean aBool) {
        super.sendEnable(aBool);
        return this;
    }

    @Override
    public byte[] generate(int aValue) {
        // Example: stored value 6 (0b110), bitOffset 1 and aValue 0 clear bit 1 and send 4. Stored
        // 6, bitOffset 0 and aValue 1 send 7.
        if (aValue >= 0 && aValue <= 1) {
            int oVal = patch.getLongValueAtIndex(patchIndex);
            oVal &= ~(1 << bitOffset);
            oVal |= aValue << bitOffset;
            return super.generate(oVal);
        } else {
            throw new IllegalArgumentException("Bit value must be 0 or 1");
        }
    }

}
