package com.jaltenex.fs1r.model;

/**
 * Model for manipulating a single bit in a parameter.
 * 
 * 
 */
public class BitParameterModel extends ParameterModel {
    
    /** The bit index. */
    protected final int bitIndex;
    
    /**
     * Instantiates a new bit parameter model.
     *
     * @param aPatch the patch this parameter belongs to
     * @param aIndex the parameter index
     * @param aBitIndex the bit index
     */
    public BitParameterModel(AbstractPatch aPatch, int aIndex, int aBitIndex) {
        super(aPatch, aIndex);
        bitIndex = aBitIndex;
    }

    /**
     * Sets the value of the parameter in the patch.
     *
     * @param aValue the value
     */
    @Override
    public void set(int aValue) {
        // Values other than 0 or 1 make the patch throw IllegalArgumentException. A bitIndex of 8
        // to 15 writes to the byte after index.
        patch.setBitValueAtIndex(bitIndex, aValue, index);
    }

    /**
     * Gets the value of the parameter in internal patch in [0, 1].
     *
     * @return the value
     */
    @Override
    public int get() {
        // A bitIndex of 8 to 15 reads from the byte after index.
        return patch.getBitValueAtIndex(bitIndex, index);
    }

}
