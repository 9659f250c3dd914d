package com.jaltenex.fs1r.model;

/**
 * The most abstract parameter model
 * 
 */
public abstract class AbstractParameterModel {
    
    /** The linked patch. */
    protected final AbstractPatch patch;

    /** The index. */
    protected final int index;
    
    /**
     * Constructor.
     *
     * @param aPatch the patch this parameter belongs to
     * @param aIndex the index of this parameter
     */
    public AbstractParameterModel(AbstractPatch aPatch, int aIndex) {
        // The index is relative to the payload, because the patch adds SYSEX_PATCH_OFFSET on every
        // access. Index 0 is therefore data[9], the first byte after the header.
        this.patch = aPatch;
        this.index = aIndex;
    }

    /**
     * Adds an update listener to the linked patch.
     *
     * @param aPatchUpdateListener the listener
     */
    public void addPatchUpdateListener(PatchUpdateListener aPatchUpdateListener) {
        // The listener is registered on the shared patch. It fires on any notification from that
        // patch, not only on changes to this parameter.
        patch.addPatchUpdateListener(aPatchUpdateListener);
    }

    /**
     * Gets the index of the parameter model
     *
     * @return the index of the parameter
     */
    public int getIndex() {
        return index;
    }

}
