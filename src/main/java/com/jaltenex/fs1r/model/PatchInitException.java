package com.jaltenex.fs1r.model;

/**
 * An exception to be risen when there is a problem to initialize the patch.
 * 
 * 
 */
public class PatchInitException extends Exception {

    /**
     * Instantiates a new patch init exception.
     */
    public PatchInitException() {
        super("Unable to receive the patch.");
    }

    /**
     * Returns the message of the exception.
     *
     * @return the string value of the exception
     */
    @Override
    public String toString() {
        // Printing the exception shows only its message, without the class name.
        return getMessage();
    }
}
