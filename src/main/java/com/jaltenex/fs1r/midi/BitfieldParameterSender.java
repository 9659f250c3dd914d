/*
 * Builds the sysex change for a multi-bit field packed into a patch value. The mask bits of the
 * stored value are cleared, aValue is shifted into place and OR-ed in, and the merged value goes
 * through the ParameterSender encoding.
 */
package com.jaltenex.fs1r.midi;

import com.jaltenex.fs1r.model.AbstractPatch;

public class BitfieldParameterSender extends ParameterSender {
    private final AbstractPatch patch;
    private final int patchIndex;
    private final int mask;
    private final int shift;

    public BitfieldParameterSender(AbstractPatch aPatch, int aPatchIndex, int param, int aMask, int aShift) {
        super(param);
        patch = aPatch;
        patchIndex = aPatchIndex;
        mask = aMask;
        shift = aShift;
    }
    
    @Override
    public byte[] generate(int aValue) {
        // Example: stored 0x35, mask 0x0c, shift 2 and aValue 2 give 0x35 & ~0x0c = 0x31, then
        // 0x31 | 0x08 = 0x39.
        int oVal = patch.getValueAtIndex(patchIndex);
        oVal &= ~mask;
        oVal |= aValue << shift;
        return super.generate(oVal);
    }
}
