package com.jaltenex.fs1r.model;

/**
 * A Long Parameter which is an effect
 * 
 * 
 */
public class LongEffectParameterModel extends LongParameterModel {
    
    /**
     * Constructor.
     *
     * @param aPatch
     *            The linked patch
     * @param aIndex
     *            The parameter index
     */
    public LongEffectParameterModel(AbstractPatch aPatch, int aIndex) {
        // Same packing as the one-byte effect parameter. The result addresses the first of two
        // bytes, so index + 1 must also be in range.
        super(aPatch, (aIndex & 0x7F) + ((aIndex >> 1) & 0x3F80));
    }

}
