package com.jaltenex.fs1r;

import com.jaltenex.fs1r.control.KnobControl;
import com.jaltenex.fs1r.midi.MIDI;
import com.jaltenex.fs1r.midi.ParameterSender;
import com.jaltenex.fs1r.model.AbstractPatch;
import com.jaltenex.fs1r.model.PatchInitException;
import com.jaltenex.fs1r.service.PreferencesService;

import java.io.File;
import java.io.IOException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.springframework.beans.factory.annotation.Autowired;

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

    /**
     * Field-injected by Spring before FXML loading, so initialize can use them.
     */
    @Autowired
    protected MIDI midi;

    @Autowired
    protected PreferencesService preferencesService;

    /** Performance and voice categories (FS1R data list). */
    static final String[] CATEGORIES = {"--", "Pf", "Cp", "Or", "Gt", "Ba", "St", "En", "Br", "Rd", "Pi",
        "Ld", "Pd", "Fx", "Et", "Pc", "Se", "Dr", "Sc", "Vo", "Co", "Wv", "Sq"};

    /**
     * Reads the synth's current data into the patch.
     */
    interface CurrentReader {
        void read() throws PatchInitException;
    }
    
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
    
    /**
     * Runs the init task once the controls are built: GET_CURRENT reads the synth, LOAD_FILE the
     * file. MIDI sending, off while the controls were built, is on again before the request. A
     * failure sets LOADING_ERROR and initException, which MainController reads right after load.
     */
    void runInitTask(CurrentReader aGetCurrent) {
        midi.setMidiSentEnabled(true);
        try {
            if (initTask == ControllerTask.GET_CURRENT) {
                aGetCurrent.read();
            } else if (initTask == ControllerTask.LOAD_FILE) {
                open(file);
            }
        } catch (PatchInitException | IOException e) {
            status = Status.LOADING_ERROR;
            initException = e;
        }
    }

    /**
     * Gives the sender the MIDI bean.
     */
    <T extends ParameterSender> T midiSender(T aSender) {
        aSender.setMidi(midi);
        return aSender;
    }

    /**
     * Builds the knob, turned by the mouse wheel when the preference says so.
     */
    KnobControl buildKnob(KnobControl aKnob) {
        aKnob.setUseMouseWheel(preferencesService.getKnobOnMouseWheel());
        return aKnob.build();
    }

    @SafeVarargs
    static <T> ObservableList<T> items(T... aItems) {
        return FXCollections.observableArrayList(aItems);
    }

    /**
     * A control with its title above it.
     */
    static Node titled(String aTitle, Node aControl) {
        return new VBox(2, new Label(aTitle), aControl);
    }

    boolean isStatusOk() {
        return status==Status.OK;
    }
    
    Exception getInitException() {
        return initException;
    }
}
