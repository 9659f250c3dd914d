package com.jaltenex.fs1r;

/**
 * Operation to perform on a controller just after construction.
 */
public enum ControllerTask {
    /**
     * Reads the current data instead of a file, so no file is set.
     */
    GET_CURRENT,
    /**
     * Reads the file passed to setFile before loading.
     */
    LOAD_FILE
}
