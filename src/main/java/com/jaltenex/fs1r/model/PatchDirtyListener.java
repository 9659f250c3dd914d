package com.jaltenex.fs1r.model;

/**
 * Listener to check data modification in a patch.
 * 
 */
public interface PatchDirtyListener {

    /**
     * Indicates that the dirty flag of the patch has changed.
     *
     * @param aIsDirty True if the dirty flag has been set
     */
    void dirtyChange(boolean aIsDirty);
}
