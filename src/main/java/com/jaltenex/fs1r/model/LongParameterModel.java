package com.jaltenex.fs1r.model;

/**
 * Model for a parameter that is long and stored in 2 bytes.
 * 
 * 
 */
public class LongParameterModel extends ParameterModel {
    
    /**
     * Instantiates a new long parameter model.
     *
     * @param aPatch the patch this parameter belongs to
     * @param aIndex the parameter index
     */
    public LongParameterModel(AbstractPatch aPatch, int aIndex) {
        super(aPatch, aIndex);
    }

    /**
     * Sets the value of the parameter in the patch.
     *
     * @param aValue the value
     */
    @Override
    public void set(int aValue) {
        // Stored as two 7-bit bytes at index and index + 1, high byte first. This gives the range
        // 0 to 16383, and higher bits are dropped.
        patch.setLongValueAtIndex(aValue, index);
    }

    /**
     * Gets the value of the parameter in internal patch.
     *
     * @return the value
     */
    @Override
    public int get() {
        // Reassembles high * 128 + low from index and index + 1.
        return patch.getLongValueAtIndex(index);
    }

}
