/*
 * Backs the preferences dialog: it lists the MIDI devices the injected MIDI service offers,
 * preselects the current ones and shows each stored preference from PreferencesService in its
 * control. The user can edit freely, because nothing is written until ok(). ok() swaps any device
 * whose name changed, saves every setting, pushes a changed throttle period to the MIDI service
 * and closes the window. folderChoice() only records a picked folder in a field, which ok() later
 * saves. Both injected services must be set before initialize() runs, and setStage() must be
 * called before ok() or folderChoice().
 */
package com.jaltenex.fs1r;

import com.jaltenex.fs1r.midi.MIDI;
import com.jaltenex.fs1r.service.PreferencesService;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiUnavailableException;

import org.springframework.beans.factory.annotation.Autowired;

public class PreferencesController implements Initializable {

    @FXML
    private ChoiceBox<MidiDevice> midiInputChoice;
    @FXML
    private ChoiceBox<MidiDevice> midiOutputChoice;
    @FXML
    private CheckBox knobOnMouseWheel;
    @FXML
    private CheckBox midiDebug;
    @FXML
    private Label folderLabel;
    @FXML
    private Slider midiThrottleSlider;
    @FXML
    private CheckBox memAllocation64voices;

    /**
     * Stays null until a folder is picked in folderChoice(), so ok() keeps the stored folder when
     * the user never picks one.
     */
    private File patchesFolder;
    /**
     * Owner of the folder dialog and the window that ok() closes; it is set only through
     * setStage().
     */
    private Stage stage;

    @Autowired
    private PreferencesService preferencesService;
    @Autowired
    private MIDI midi;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The input box lists receiver devices and the output box lists transmitter devices, as
        // the MIDI service fills them.
        midi.fillWithReceiverDevices(midiInputChoice.getItems());
        midi.fillWithTransmitterDevices(midiOutputChoice.getItems());

        if (midi.getCurrentReceiverDevice() != null) {
            midiInputChoice.getSelectionModel().select(midi.getCurrentReceiverDevice());
        }
        if (midi.getCurrentTransmitterDevice() != null) {
            midiOutputChoice.getSelectionModel().select(midi.getCurrentTransmitterDevice());
        }
        // Both boxes share one converter that labels each device by its device info, and a null
        // device shows as an empty string; converting text back is not supported and throws.
        StringConverter<MidiDevice> oConverter = new StringConverter<MidiDevice>() {
            @Override
            public String toString(MidiDevice object) {
                return object == null ? "" : object.getDeviceInfo().toString();
            }

            @Override
            public MidiDevice fromString(String string) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
        midiInputChoice.setConverter(oConverter);
        midiOutputChoice.setConverter(oConverter);

        knobOnMouseWheel.setSelected(preferencesService.getKnobOnMouseWheel());
        knobOnMouseWheel.setTooltip(new Tooltip("The scroll action is a little bit more precise than the drag action"));
        midiDebug.setSelected(preferencesService.getMidiDebug());
        midiDebug.setTooltip(new Tooltip("The debug information are put in the console System.out."));
        // The stored path may be relative; getAbsolutePath resolves it against the working
        // directory for the tooltip, while the label shows only the last name.
        File oFile = new File(preferencesService.getPatchesFolder());
        setPatchesFolderLabel(oFile.getAbsolutePath(), oFile.getName());
        midiThrottleSlider.setValue(preferencesService.getMidiThrottle());
        midiThrottleSlider.setTooltip(new Tooltip("This value is the minimum interval between two SYSEX sent to the synth.\n"
                + "This prevents the synth of being overloaded with messages.\n"
                + "A value of 50ms is a good starting point."));

        memAllocation64voices.setSelected(preferencesService.is64Voices());
    }

    @FXML
    public void ok(ActionEvent event) throws MidiUnavailableException {
        // A box with no item selected, as when no device exists, leaves its device and name as they
        // are. The device is replaced only when none is current or the chosen name differs from the
        // current one's.
        MidiDevice oInputChoice = midiInputChoice.getSelectionModel().getSelectedItem();
        MidiDevice oOutputChoice = midiOutputChoice.getSelectionModel().getSelectedItem();
        MidiDevice oInput = midi.getCurrentReceiverDevice();
        if (oInputChoice != null && (oInput == null || !oInputChoice.getDeviceInfo().getName().equals(oInput.getDeviceInfo().getName()))) {
            midi.setCurrentReceiverDevice(oInputChoice);
        }
        MidiDevice oOutput = midi.getCurrentTransmitterDevice();
        if (oOutputChoice != null && (oOutput == null || !oOutputChoice.getDeviceInfo().getName().equals(oOutput.getDeviceInfo().getName()))) {
            midi.setCurrentTransmitterDevice(oOutputChoice);
        }

        // Names are saved for every selected device, even when the device itself was left in
        // place.
        if (oInputChoice != null) {
            preferencesService.setMidiInputName(oInputChoice.getDeviceInfo().getName());
        }
        if (oOutputChoice != null) {
            preferencesService.setMidiOutputName(oOutputChoice.getDeviceInfo().getName());
        }
        preferencesService.setKnobOnMouseWheel(knobOnMouseWheel.isSelected());
        preferencesService.setMidiDebug(midiDebug.isSelected());
        if (patchesFolder != null) {
            preferencesService.setPatchesFolder(patchesFolder.getAbsolutePath());
        }
        // The slider's double value is cut to an int, so 49.8 is stored as 49; the MIDI service is
        // told only when that int differs from its current period.
        preferencesService.setMidiThrottle((int) midiThrottleSlider.getValue());
        if ((int) midiThrottleSlider.getValue() != midi.getThrottlePeriod()) {
            midi.setThrottlePeriod((int) midiThrottleSlider.getValue());
        }
        preferencesService.set64Voices(memAllocation64voices.isSelected());

        // Throws a NullPointerException if setStage() was never called.
        stage.close();
    }

    @FXML
    public void folderChoice(ActionEvent event) {
        DirectoryChooser oDirectoryChooser = new DirectoryChooser();
        oDirectoryChooser.setTitle("Choose patches folder");
        // showDialog blocks until the user picks a folder or cancels.
        File oFolder = oDirectoryChooser.showDialog(stage);
        // the dialog returns null when cancelled
        if (oFolder != null) {
            patchesFolder = oFolder;
            setPatchesFolderLabel(patchesFolder.getAbsolutePath(), patchesFolder.getName());
        }
    }

    /**
     * Shows only the folder's last name, with the full path in the tooltip: for /data/patches the
     * label reads "Patches folder: patches".
     */
    private void setPatchesFolderLabel(String aFolderPath, String aFolderName) {
        folderLabel.setText("Patches folder: " + aFolderName);
        folderLabel.setTooltip(new Tooltip(aFolderPath));
    }

    ////////////////////////////////////////////////////////////
    // Getter and setter                                      //
    ////////////////////////////////////////////////////////////
    public void setStage(Stage aStage) {
        // Each call also sets the window title, so any stage passed in is renamed.
        stage = aStage;
        stage.setTitle("Preferences");
    }
}
