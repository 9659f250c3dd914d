package com.jaltenex.fs1r;

import com.jaltenex.fs1r.model.AbstractPatch;

import java.io.File;
import java.io.IOException;

import javafx.stage.FileChooser;

/**
 * Base for every tab controller. It holds one patch and the file that patch was read from or set
 * for it.
 */
public abstract class AbstractController {
    
    protected AbstractPatch patch;
    protected File file;
    protected ControllerTask initTask;
    /**
     * Starts as OK. MainController adds a get-current tab only while this is OK and shows
     * initException otherwise.
     */
    protected Status status = Status.OK;
    protected Exception initException;
    
    enum Status {
        OK,
        LOADING_ERROR
    }
    
    abstract String getTitle();
    
    void save(File aFile) throws IOException {
        patch.save(aFile);
    }

    void open(File aFile) throws IOException  {
        patch.initFromFile(aFile);
    }
    
    void setFile(File aFile) {
        file = aFile;
    }
    
    void setInitTask(ControllerTask aTask) {
        initTask = aTask;
    }
    
    void send() {
        patch.sendToEditBuffer();
    }
    
    public abstract FileChooser.ExtensionFilter getExtensionFilter();
    
    boolean isStatusOk() {
        return status==Status.OK;
    }
    
    Exception getInitException() {
        return initException;
    }
}
