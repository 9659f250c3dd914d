/*
 * Builds the voice editor for one part: a common panel, an algorithm image with a chooser dialog,
 * and eight operator panels. Each control is tied to a patch byte, or to a bit field within one,
 * and to a parameter address of that part. partNumber is read while initialize builds the panes
 * and loads the voice, so setPartNumber has to run before the FXML load. The algorithm model and
 * sender are kept as fields so that selectAlgorithm, called back by the chooser dialog, can store
 * and send the choice and redraw the image.
 */
package com.jaltenex.fs1r;

import com.jaltenex.fs1r.control.CheckControl;
import com.jaltenex.fs1r.control.ChoiceControl;
import com.jaltenex.fs1r.control.KnobControl;
import com.jaltenex.fs1r.control.MuteCheckBox;
import com.jaltenex.fs1r.control.NameControl;
import com.jaltenex.fs1r.midi.BitParameterSender;
import com.jaltenex.fs1r.midi.BitfieldParameterSender;
import com.jaltenex.fs1r.midi.ParameterSender;
import com.jaltenex.fs1r.model.BitParameterModel;
import com.jaltenex.fs1r.model.BitfieldParameterModel;
import com.jaltenex.fs1r.model.ParameterModel;
import com.jaltenex.fs1r.model.PatchUpdateListener;
import com.jaltenex.fs1r.model.VoicePatch;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Controller of a voice tab. The voice belongs to the part it was opened for: its edits go to that
 * part's voice common and operator addresses.
 */
public class VoiceController extends AbstractController implements Initializable, AlgorithmListener {

    private static final Logger LOG = Logger.getLogger(VoiceController.class.getName());

    /**
     * Returned by getExtensionFilter; it matches file names ending in .syx.
     */
    public static final FileChooser.ExtensionFilter EXTENSION_FILTER = new FileChooser.ExtensionFilter("Voice", "*.syx");

    /** Parameter address of the voice common of part 1, 40 00 ll. */
    private static final int COMMON_ADDRESS = 0x400000;
    /** Parameter address of operator 1 of part 1, 60 00 ll; operator o is at 60 (o-1) ll. */
    private static final int OPERATOR_ADDRESS = 0x600000;

    // Offsets in the voice common block (FS1R data list).
    private static final int CATEGORY = 0x0E;
    private static final int LFO1_WAVEFORM = 0x10;
    private static final int LFO1_SPEED = 0x11;
    private static final int LFO1_DELAY = 0x12;
    private static final int LFO1_PITCH_DEPTH = 0x15;
    private static final int NOTE_SHIFT = 0x1E;
    private static final int ALGORITHM = 0x28;
    /** Two-byte values: bit o-1 switches the Fseq of operator o (bits 0-6 low byte, bit 7 high). */
    private static final int VOICED_FSEQ_SWITCH = 0x29;
    private static final int UNVOICED_FSEQ_SWITCH = 0x2B;

    // Offsets in the voiced part of an operator.
    private static final int KEY_SYNC_TRANSPOSE = 0x00;
    private static final int COARSE = 0x01;
    private static final int FINE = 0x02;
    private static final int SPECTRAL_FORM = 0x04;
    private static final int VOICED_LEVEL = 0x0B;
    // Offsets in the unvoiced part, which follows the voiced one.
    private static final int UNVOICED_LEVEL = 0x0B;

    /**
     * Used only in chooseAlgorithm, to get the AlgorithmesController each time the dialog opens.
     */
    private final SpringConfig springConfig;
    /**
     * Every address computation reads this value. It stays 0 until setPartNumber sets it.
     */
    private int partNumber;

    @FXML
    private FlowPane mainPane;

    /**
     * Set by newAlgorithmPane and used later by the dialog callback selectAlgorithm, which has no
     * other way to reach the model.
     */
    private ParameterModel algorithmModel;
    private ParameterSender algorithmSender;
    /**
     * A single view that both the patch listener and selectAlgorithm update.
     */
    private final ImageView algorithmView = new ImageView();

    public VoiceController(SpringConfig aConfig) {
        springConfig = aConfig;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        VoicePatch oPatch = new VoicePatch();
        patch = oPatch;
        patch.setMidi(midi);
        // Nothing reaches the synth while the controls are built on the empty patch.
        midi.setMidiSentEnabled(false);
        mainPane.getChildren().addAll(newCommonPane(), newAlgorithmPane());
        for (int oOperator = 1; oOperator <= 8; oOperator++) {
            mainPane.getChildren().add(newOperatorPane(oOperator));
        }
        // The part number chooses which part's voice initFromCurrent reads.
        runInitTask(() -> oPatch.initFromCurrent(partNumber));
    }

    private int commonAddress() {
        // Part 1's voice common is at 0x400000, part 2's at 0x410000 and part 4's at 0x430000.
        return COMMON_ADDRESS + (partNumber - 1) * 0x10000;
    }

    /**
     * The caller builds the sender here, so bitfield senders can be passed as well as plain ones.
     */
    private KnobControl newKnob(String aTitle, int aMin, int aMax, ParameterModel aModel, ParameterSender aSender) {
        return new KnobControl(aTitle, aMin, aMax, aModel, midiSender(aSender));
    }

    private Node newCommonPane() {
        // Common offsets serve as both patch index and address offset. Note shift, for instance,
        // is read from byte 0x1E and sent to commonAddress() + 0x1E.
        int oAddress = commonAddress();
        return GUIBuilder.newTitlePane("Common", -1, -1,
                titled("Name", new NameControl(patch)),
                titled("Category", new ChoiceControl<>(items(CATEGORIES), new ParameterModel(patch, CATEGORY),
                        midiSender(new ParameterSender(oAddress + CATEGORY)))),
                buildKnob(newKnob("Note shift", 0, 48, new ParameterModel(patch, NOTE_SHIFT),
                        new ParameterSender(oAddress + NOTE_SHIFT)).centered(true).displayOffset(-24)),
                titled("LFO 1", new ChoiceControl<>(items("Triangle", "Saw down", "Saw up", "Square", "Sine", "S/H"),
                        new ParameterModel(patch, LFO1_WAVEFORM), midiSender(new ParameterSender(oAddress + LFO1_WAVEFORM)))),
                buildKnob(newKnob("Speed", 0, 99, new ParameterModel(patch, LFO1_SPEED), new ParameterSender(oAddress + LFO1_SPEED))),
                buildKnob(newKnob("Delay", 0, 99, new ParameterModel(patch, LFO1_DELAY), new ParameterSender(oAddress + LFO1_DELAY))),
                buildKnob(newKnob("Pitch mod", 0, 99, new ParameterModel(patch, LFO1_PITCH_DEPTH),
                        new ParameterSender(oAddress + LFO1_PITCH_DEPTH))));
    }

    private Node newAlgorithmPane() {
        // The model and sender must exist before the listener below runs, because the listener
        // reads algorithmModel.
        algorithmModel = new ParameterModel(patch, ALGORITHM);
        algorithmSender = midiSender(new ParameterSender(commonAddress() + ALGORITHM));
        // The parameter holds 0-87 for algorithms 1-88.
        PatchUpdateListener oShowAlgorithm = () -> AlgorithmesController.updateImageView(algorithmView, algorithmModel.get() + 1);
        // Run once right away so the image shows the algorithm of the empty patch before any
        // update arrives.
        oShowAlgorithm.mustUpdate();
        patch.addPatchUpdateListener(oShowAlgorithm);
        Button oButton = new Button("Algorithm...");
        oButton.setOnAction(event -> chooseAlgorithm());
        return GUIBuilder.newTitlePane("Algorithm", -1, -1, algorithmView, oButton);
    }

    private void chooseAlgorithm() {
        try {
            // A new loader, controller and stage are made each time the button is pressed. If the
            // load throws, the exception is logged and no dialog appears.
            FXMLLoader oLoader = new FXMLLoader(getClass().getResource("/fxml/Algorithmes.fxml"));
            AlgorithmesController oController = springConfig.algorithmesController();
            // The model must be set before load, which marks the current algorithm.
            oController.setParameterModel(algorithmModel);
            oController.setListener(this);
            oLoader.setController(oController);
            Parent oRoot = oLoader.load();
            Stage oStage = new Stage();
            // The dialog is modal over the whole application, so the other tabs cannot be edited
            // while an algorithm is being chosen.
            oStage.initModality(Modality.APPLICATION_MODAL);
            oStage.setTitle("Algorithm");
            Scene oScene = new Scene(oRoot);
            oScene.getStylesheets().add("/styles/Styles.css");
            oStage.setScene(oScene);
            oController.setStage(oStage);
            oStage.show();
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void selectAlgorithm(int aAlgorithm) {
        // The dialog reports algorithms 1 to 88, but the patch and the synth take 0 to 87.
        // Choosing 5 stores and sends 4, while the image is drawn for 5.
        algorithmModel.set(aAlgorithm - 1);
        algorithmSender.send(aAlgorithm - 1);
        AlgorithmesController.updateImageView(algorithmView, aAlgorithm);
    }

    private Node newOperatorPane(int aOperator) {
        // Operator blocks follow the voice common block in the patch, so operator 3 starts at
        // COMMON_SIZE + 2 * OPERATOR_SIZE. Its unvoiced part begins VOICED_SIZE later.
        int oIndex = VoicePatch.COMMON_SIZE + (aOperator - 1) * VoicePatch.OPERATOR_SIZE;
        int oUnvoicedIndex = oIndex + VoicePatch.VOICED_SIZE;
        // For part 2, operator 3, the address is 0x600000 + 0x10000 + 0x200 = 0x610200. The
        // unvoiced address adds VOICED_SIZE, just as the patch index does.
        int oAddress = OPERATOR_ADDRESS + (partNumber - 1) * 0x10000 + (aOperator - 1) * 0x100;
        int oUnvoicedAddress = oAddress + VoicePatch.VOICED_SIZE;

        // Both level knobs are kept in variables because MuteCheckBox is built on them as well as
        // the pane that shows them.
        KnobControl oVoicedLevel = buildKnob(newKnob("Level", 0, 99, new ParameterModel(patch, oIndex + VOICED_LEVEL),
                new ParameterSender(oAddress + VOICED_LEVEL)));
        KnobControl oUnvoicedLevel = buildKnob(newKnob("Unv. level", 0, 99, new ParameterModel(patch, oUnvoicedIndex + UNVOICED_LEVEL),
                new ParameterSender(oUnvoicedAddress + UNVOICED_LEVEL)));
        ObservableList<String> oForms = items("sine", "all1", "all2", "odd1", "odd2", "res1", "res2", "frmt");

        // Some controls share bytes. Coarse is the low 5 bits of byte 0x01. Byte 0x00 holds
        // transpose in bits 0-5 (mask 0x3F) and key sync in bit 6 (mask 0x40, shift 6). Form is
        // bits 0-2 of byte 0x04, which is enough for its 8 choices. Each bitfield sender gets the
        // patch and the byte's index as well as the address.
        return GUIBuilder.newTitlePane("Operator " + aOperator, -1, -1,
                oVoicedLevel,
                buildKnob(newKnob("Coarse", 0, 31, new BitfieldParameterModel(patch, oIndex + COARSE, 0x1F, 0),
                        new BitfieldParameterSender(patch, oIndex + COARSE, oAddress + COARSE, 0x1F, 0))),
                buildKnob(newKnob("Fine", 0, 127, new ParameterModel(patch, oIndex + FINE), new ParameterSender(oAddress + FINE))),
                buildKnob(newKnob("Transpose", 0, 48, new BitfieldParameterModel(patch, oIndex + KEY_SYNC_TRANSPOSE, 0x3F, 0),
                        new BitfieldParameterSender(patch, oIndex + KEY_SYNC_TRANSPOSE, oAddress + KEY_SYNC_TRANSPOSE, 0x3F, 0))
                        .centered(true).displayOffset(-24)),
                titled("Key sync", new ChoiceControl<>(items("Off", "On"),
                        new BitfieldParameterModel(patch, oIndex + KEY_SYNC_TRANSPOSE, 0x40, 6),
                        midiSender(new BitfieldParameterSender(patch, oIndex + KEY_SYNC_TRANSPOSE, oAddress + KEY_SYNC_TRANSPOSE, 0x40, 6)))),
                titled("Form", new ChoiceControl<>(oForms, new BitfieldParameterModel(patch, oIndex + SPECTRAL_FORM, 0x07, 0),
                        midiSender(new BitfieldParameterSender(patch, oIndex + SPECTRAL_FORM, oAddress + SPECTRAL_FORM, 0x07, 0)))),
                oUnvoicedLevel,
                newFseqSwitch("Fseq", VOICED_FSEQ_SWITCH, aOperator),
                newFseqSwitch("Unv. Fseq", UNVOICED_FSEQ_SWITCH, aOperator),
                new MuteCheckBox("Mute", oVoicedLevel, oUnvoicedLevel));
    }

    /**
     * The operator's bit of a two-byte switch value. The model addresses the bit within its own
     * byte; the sender sets it in the whole value and sends that.
     */
    private Node newFseqSwitch(String aTitle, int aSwitchIndex, int aOperator) {
        // Operator 3 gives bit 2 of the byte at aSwitchIndex + 1. Operator 8 gives bit 0 of the
        // byte at aSwitchIndex, since bit 7 of the value lives in that byte.
        int oBit = aOperator - 1;
        BitParameterModel oModel = oBit < 7
                ? new BitParameterModel(patch, aSwitchIndex + 1, oBit)
                : new BitParameterModel(patch, aSwitchIndex, oBit - 7);
        // The sender is addressed at the start of the two-byte value, not at the byte the model
        // reads.
        return new CheckControl(aTitle, oModel,
                midiSender(new BitParameterSender(patch, aSwitchIndex, commonAddress() + aSwitchIndex, oBit)));
    }

    /**
     * Addresses are fixed when the panes are built, so a change made after initialize does not
     * move them.
     */
    void setPartNumber(int aPartNumber) {
        partNumber = aPartNumber;
    }

    /**
     * Sends the voice to the voice of part aPart (1 to 4).
     */
    void send(int aPart) {
        ((VoicePatch) patch).send(aPart);
    }

    @Override
    String getTitle() {
        return "Voice";
    }

    @Override
    public FileChooser.ExtensionFilter getExtensionFilter() {
        return EXTENSION_FILTER;
    }
}
