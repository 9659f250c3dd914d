package com.jaltenex.fs1r.model;

/**
 * Model for parameters.
 * 
 * 
 */
public class ParameterModel extends AbstractParameterModel {
    
    /**
     * Instantiates a new parameter model.
     *
     * @param aPatch the patch this parameter belongs to
     * @param aIndex the parameter index
     */
    public ParameterModel(AbstractPatch aPatch, int aIndex) {
        super(aPatch, aIndex);
    }

    /**
     * Sets the value of the parameter in the patch.
     *
     * @param aValue the value
     */
    public void set(int aValue) {
        // Stores one byte at payload offset index, truncated to 8 bits, and marks the patch dirty.
        patch.setValueAtIndex(aValue, index);
    }

    /**
     * Gets the value of the parameter in internal patch.
     *
     * @return the value
     */
    public int get() {
        // Returns the signed byte, so values above 0x7F come back negative.
        return patch.getValueAtIndex(index);
    }

}
