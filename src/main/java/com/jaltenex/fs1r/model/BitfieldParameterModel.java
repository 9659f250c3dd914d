package com.jaltenex.fs1r.model;

/**
 * Model for manipulating a bit field parameter.
 * 
 * 
 */
public class BitfieldParameterModel extends ParameterModel {

    /** The bitmask. */
    private final int mask;
    
    /** The shift. */
    private final int shift;

    /**
     * Instantiates a new bit field parameter model.
     *
     * @param aPatch the patch this parameter belongs to
     * @param aIndex the parameter index
     * @param aMask the bit mask
     * @param aShift the shift
     */
    public BitfieldParameterModel(AbstractPatch aPatch, int aIndex, int aMask, int aShift) {
        super(aPatch, aIndex);
        this.mask = aMask;
        this.shift = aShift;
    }

    /**
     * Sets the value of the parameter in the patch.
     *
     * @param aValue the value
     */
    @Override
    public void set(int aValue) {
        // The value is shifted into place and merged under the mask. It is not clipped, so bits
        // outside the mask can leak into neighbouring fields.
        patch.setBitfieldWithMask(mask, shift, aValue, index);
    }

    /**
     * Gets the value of the bit field in internal patch.
     *
     * @return the value
     */
    @Override
    public int get() {
        // Returns the masked bits shifted down, in the range 0 to mask >> shift.
        return patch.getBitfieldWithMask(mask, shift, index);
    }

}
