package com.jaltenex.fs1r.model;

/**
 * Listener to print the patch values in the GUI
 * 
 */
public interface PatchUpdateListener {

    /**
     * Indicates that the internal data has changed, update the GUI values.
     */
    void mustUpdate();
}
