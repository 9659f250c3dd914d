package com.jaltenex.fs1r.model;

/**
 * A parameter which is an effect
 * 
 * 
 */
public class EffectParameterModel extends ParameterModel {
    
    /**
     * Constructor.
     *
     * @param aPatch
     *            The linked patch
     * @param aIndex
     *            The parameter index
     */
    public EffectParameterModel(AbstractPatch aPatch, int aIndex) {
        // Packs a two-byte address by dropping bit 7. For example, 0x0105 becomes 0x05 + 0x80 =
        // 0x85.
        super(aPatch, (aIndex & 0x7F) + ((aIndex >> 1) & 0x3F80));
    }

}
