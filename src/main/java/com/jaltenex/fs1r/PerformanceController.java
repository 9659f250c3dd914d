/*
 * Builds the editing panels of a performance and ties each control to a byte of the
 * PerformancePatch, through a model, and to a parameter address on the synth, through a sender
 * wrapped by midiSender. initialize switches MIDI sending off, then builds the common, Fseq, three
 * effect and four part panes, and finally runs the init task that loads the current performance. A
 * parameter's address is its block address plus its offset. Its patch index is the same offset for
 * common data, but for a part it is shifted past the common and effect blocks. Each part's bank
 * list refills its program list, and ProgramListControl gets the bank's model and sender so both
 * can go out together.
 */
package com.jaltenex.fs1r;

import com.jaltenex.fs1r.control.ChoiceControl;
import com.jaltenex.fs1r.control.KnobControl;
import com.jaltenex.fs1r.control.ListControl;
import com.jaltenex.fs1r.control.NameControl;
import com.jaltenex.fs1r.control.ProgramListControl;
import com.jaltenex.fs1r.control.SliderControl;
import com.jaltenex.fs1r.midi.ParameterSender;
import com.jaltenex.fs1r.midi.SelectParameterSender;
import com.jaltenex.fs1r.midi.Tools;
import com.jaltenex.fs1r.model.EffectParameterModel;
import com.jaltenex.fs1r.model.LongEffectParameterModel;
import com.jaltenex.fs1r.model.LongParameterModel;
import com.jaltenex.fs1r.model.ParameterModel;
import com.jaltenex.fs1r.model.PerformancePatch;
import com.jaltenex.fs1r.model.ValueMapper;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.layout.FlowPane;
import javafx.stage.FileChooser;

/**
 * Controller of a performance tab: the common, Fseq, effect and part panels, each edit sent to the
 * synth as a parameter change.
 */
public class PerformanceController extends AbstractController implements Initializable {

    /**
     * Returned by getExtensionFilter; it matches file names ending in .pfm.
     */
    public static final FileChooser.ExtensionFilter EXTENSION_FILTER = new FileChooser.ExtensionFilter("Performance", "*.pfm");

    /** Parameter address of the performance common and effects, 10 mm ll. */
    private static final int COMMON_ADDRESS = 0x100000;
    /** Parameter address of part 1, 30 00 ll; part p is at 3(p-1) 00 ll. */
    private static final int PART_ADDRESS = 0x300000;

    // Offsets in the performance common block (FS1R data list).
    private static final int CATEGORY = 0x0E;
    private static final int VOLUME = 0x10;
    private static final int PAN = 0x11;
    private static final int NOTE_SHIFT = 0x12;
    private static final int FSEQ_PART = 0x15;
    private static final int FSEQ_BANK = 0x16;
    private static final int FSEQ_NUMBER = 0x17;
    private static final int FSEQ_SPEED_RATIO = 0x18;

    // Effect addresses, mm ll: the type and the first of the two-byte parameters of each block.
    private static final int REVERB_PARAMETERS = 0x0050;
    private static final int VARIATION_PARAMETERS = 0x0068;
    private static final int INSERTION_PARAMETERS = 0x0108;
    private static final int REVERB_TYPE = 0x0128;
    private static final int VARIATION_TYPE = 0x012B;
    private static final int INSERTION_TYPE = 0x012F;

    // Offsets in a part block.
    private static final int PART_BANK = 0x01;
    private static final int PART_PROGRAM = 0x02;
    private static final int PART_CHANNEL = 0x04;
    private static final int PART_MONO = 0x05;
    private static final int PART_NOTE_SHIFT = 0x08;
    private static final int PART_DETUNE = 0x09;
    private static final int PART_VOLUME = 0x0B;
    private static final int PART_PAN = 0x0E;

    /** Receive channel values that are not list positions: "Pfm" and "Off". */
    private static final int CHANNEL_PFM = 0x10;
    private static final int CHANNEL_OFF = 0x7F;

    /** The part banks as the bank list shows them; a part's bank value is the position here. */
    private static final String[] BANKS = {"--", "Int", "PrA", "PrB", "PrC", "PrD", "PrE", "PrF", "PrG", "PrH",
        "PrI", "PrJ", "PrK"};

    /**
     * The type choices use list positions as the stored type values, so the entries have to keep
     * this order; inserting or dropping one shifts every later type.
     */
    private static final String[] REVERB_TYPES = {"No effect", "Hall 1", "Hall 2", "Room 1", "Room 2", "Room 3",
        "Stage 1", "Stage 2", "Plate", "White room", "Tunnel", "Basement", "Canyon", "Delay LCR", "Delay L,R",
        "Echo", "Cross delay"};
    private static final String[] VARIATION_TYPES = {"No effect", "Chorus", "Celeste", "Flanger", "Symphonic",
        "Phaser 1", "Phaser 2", "Ens detune", "Rotary SP", "Tremolo", "Auto pan", "Auto wah", "Touch wah",
        "3-band EQ", "HM enhancer", "Noise gate", "Compressor", "Distortion", "Overdrive", "Amp sim",
        "Delay LCR", "Delay L,R", "Echo", "Cross delay", "Karaoke", "Hall", "Room", "Stage", "Plate"};
    private static final String[] INSERTION_TYPES = {"Thru", "Chorus", "Celeste", "Flanger", "Symphonic",
        "Phaser 1", "Phaser 2", "Pitch change", "Ens detune", "Rotary SP", "2 way rotary", "Tremolo", "Auto pan",
        "Ambience", "A-wah+dist", "A-wah+odrv", "T-wah+dist", "T-wah+odrv", "Wah+DS+dly", "Wah+OD+dly", "Lo-fi",
        "3-band EQ", "HM enhancer", "Noise gate", "Compressor", "Comp+dist", "Cmp+DS+dly", "Cmp+OD+dly",
        "Distortion", "Dist+delay", "Overdrive", "Ovdr+delay", "Amp sim", "Amp+delay"};

    @FXML
    private FlowPane mainPane;

    /**
     * A voice of a bank, listed by the part's program list. The bank counts from 0 for the
     * internal bank.
     */
    public static class Program {
        public final int bank;
        public final int index;

        Program(int aBank, int aIndex) {
            bank = aBank;
            index = aIndex;
        }

        @Override
        public String toString() {
            // The bank is shifted by one to skip "--". Program(0, 4) prints "Int 005", and
            // Program(2, 127) prints "PrB 128".
            return String.format("%s %03d", BANKS[bank + 1], index + 1);
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        patch = new PerformancePatch();
        patch.setMidi(midi);
        // Nothing reaches the synth while the controls are built on the empty patch.
        midi.setMidiSentEnabled(false);
        // Reverb gets 12 parameter knobs, and variation and insertion get 16 each. Every knob
        // controls a two-byte parameter, so a block spans twice its count in addresses.
        mainPane.getChildren().addAll(newCommonPane(), newFseqPane(),
                newEffectPane("Reverb", REVERB_TYPE, REVERB_TYPES, REVERB_PARAMETERS, 12),
                newEffectPane("Variation", VARIATION_TYPE, VARIATION_TYPES, VARIATION_PARAMETERS, 16),
                newEffectPane("Insertion", INSERTION_TYPE, INSERTION_TYPES, INSERTION_PARAMETERS, 16));
        // Parts 1 to 4. newPartPane derives both the patch index and the synth address from the
        // part number alone.
        for (int oPart = 1; oPart <= 4; oPart++) {
            mainPane.getChildren().add(newPartPane(oPart));
        }
        // patch is the inherited field set at the start of initialize, so the task loads into the
        // same object every control was built on.
        runInitTask(() -> patch.initFromCurrent());
    }

    /**
     * The model and the sender are built separately from an index and an address. For common data
     * both use the same offset; only the address adds COMMON_ADDRESS.
     */
    private KnobControl newKnob(String aTitle, int aMin, int aMax, ParameterModel aModel, int aAddress) {
        return new KnobControl(aTitle, aMin, aMax, aModel, midiSender(new ParameterSender(aAddress)));
    }

    private <T> ChoiceControl<T> newChoice(ObservableList<T> aItems, ParameterModel aModel, int aAddress) {
        return new ChoiceControl<>(aItems, aModel, midiSender(new ParameterSender(aAddress)));
    }

    /**
     * Common offsets are read from that patch byte and sent to 0x100000 plus the offset, so Volume
     * (0x10) goes to 0x100010. Pan stores 1 to 127 and shows value 64 as 0 and 1 as -63. Note
     * shift stores 0 to 48 and shows 24 as 0.
     */
    private Node newCommonPane() {
        return GUIBuilder.newTitlePane("Common", -1, -1,
                titled("Name", new NameControl(patch)),
                titled("Category", newChoice(items(CATEGORIES), new ParameterModel(patch, CATEGORY), COMMON_ADDRESS + CATEGORY)),
                buildKnob(newKnob("Volume", 0, 127, new ParameterModel(patch, VOLUME), COMMON_ADDRESS + VOLUME)),
                buildKnob(newKnob("Pan", 1, 127, new ParameterModel(patch, PAN), COMMON_ADDRESS + PAN).centered(true).displayOffset(-64)),
                buildKnob(newKnob("Note shift", 0, 48, new ParameterModel(patch, NOTE_SHIFT), COMMON_ADDRESS + NOTE_SHIFT).centered(true).displayOffset(-24)));
    }

    /**
     * The Number knob stores 0 to 89 but shows 1 to 90 through displayOffset(1). Speed ratio uses
     * LongParameterModel because its range of 0 to 5000 goes past 127.
     */
    private Node newFseqPane() {
        return GUIBuilder.newTitlePane("Fseq", -1, -1,
                titled("Part", newChoice(items("Off", "1", "2", "3", "4"), new ParameterModel(patch, FSEQ_PART), COMMON_ADDRESS + FSEQ_PART)),
                titled("Bank", newChoice(items("Int", "Pre"), new ParameterModel(patch, FSEQ_BANK), COMMON_ADDRESS + FSEQ_BANK)),
                buildKnob(newKnob("Number", 0, 89, new ParameterModel(patch, FSEQ_NUMBER), COMMON_ADDRESS + FSEQ_NUMBER).displayOffset(1)),
                buildKnob(newKnob("Speed ratio", 0, 5000, new LongParameterModel(patch, FSEQ_SPEED_RATIO), COMMON_ADDRESS + FSEQ_SPEED_RATIO)));
    }

    /**
     * The effect's type, then aCount two-byte parameters from aFirstParameter, addressed 10 mm ll.
     */
    private Node newEffectPane(String aTitle, int aTypeAddress, String[] aTypes, int aFirstParameter, int aCount) {
        // Slot 0 holds the type choice and slots 1 to aCount hold the knobs, so the array is one
        // longer than the parameter count.
        Node[] oControls = new Node[aCount + 1];
        oControls[0] = titled("Type", newChoice(items(aTypes), new EffectParameterModel(patch, aTypeAddress), COMMON_ADDRESS + aTypeAddress));
        for (int i = 0; i < aCount; i++) {
            // Parameter i is placed 2*i after aFirstParameter through Tools.offsetIncrement. The
            // same result is used both as the patch index and as the address offset under
            // COMMON_ADDRESS.
            int oAddress = Tools.offsetIncrement(aFirstParameter, 2 * i);
            // Effect knobs span 0 to 1023 and read their value through LongEffectParameterModel;
            // the type choice uses EffectParameterModel.
            oControls[i + 1] = buildKnob(newKnob("P" + (i + 1), 0, 1023, new LongEffectParameterModel(patch, oAddress), COMMON_ADDRESS + oAddress));
        }
        return GUIBuilder.newTitlePane(aTitle, -1, -1, oControls);
    }

    private Node newPartPane(int aPart) {
        // Part blocks follow the common and effect blocks in the patch, so part 3 starts at
        // COMMON_SIZE + EFFECTS_SIZE + 2 * PART_SIZE.
        int oIndex = PerformancePatch.COMMON_SIZE + PerformancePatch.EFFECTS_SIZE + (aPart - 1) * PerformancePatch.PART_SIZE;
        // On the synth each part lies 0x10000 further on, so part 3's block is at 0x320000.
        int oAddress = PART_ADDRESS + (aPart - 1) * 0x10000;

        // Bank and program go out at once, so the program change cannot replace the bank change
        // in the throttle.
        ParameterModel oBankModel = new ParameterModel(patch, oIndex + PART_BANK);
        // The same sender instance serves the bank list and is also handed to ProgramListControl
        // below.
        ParameterSender oBankSender = midiSender(new SelectParameterSender(oAddress + PART_BANK));
        ListControl<String> oBankControl = new ListControl<>(items(BANKS), oBankModel, oBankSender);
        oBankControl.setPrefSize(70, 160);
        // The program list holds the programs of the bank shown, and is filled again when the bank
        // changes: none for "--", 64 or 128 for the internal bank, 128 for a preset bank.
        ObservableList<Program> oPrograms = items();
        oBankControl.getSelectionModel().selectedIndexProperty().addListener((aObservable, aOldBank, aNewBank) -> {
            int oBank = aNewBank.intValue();
            // Selection position 0 ("--") or -1 (nothing selected) gives no programs. Position 1
            // (Int) gives 64 when the 64-voice preference is on, and 128 otherwise. Positions 2 to
            // 12 (the preset banks) give 128.
            int oVoiceCount = oBank <= 0 ? 0 : oBank == 1 && preferencesService.is64Voices() ? 64 : 128;
            Program[] oBankPrograms = new Program[oVoiceCount];
            for (int i = 0; i < oVoiceCount; i++) {
                // Program stores the position minus one, so position 1 becomes bank 0, which
                // prints as Int.
                oBankPrograms[i] = new Program(oBank - 1, i);
            }
            oPrograms.setAll(oBankPrograms);
        });
        ProgramListControl<Program> oProgramControl = new ProgramListControl<>(oPrograms,
                new ParameterModel(patch, oIndex + PART_PROGRAM), midiSender(new SelectParameterSender(oAddress + PART_PROGRAM)),
                oBankModel, oBankSender, oBankControl);
        oProgramControl.setPrefSize(90, 160);

        ChoiceControl<String> oChannel = newChoice(items("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12",
                "13", "14", "15", "16", "Pfm", "Off"), new ParameterModel(patch, oIndex + PART_CHANNEL), oAddress + PART_CHANNEL);
        // Positions 0 to 15 stand for channels 1 to 16 and are stored as they are. The mapper
        // turns position 16 into 0x10 (Pfm) and 17 into 0x7F (Off), which are not list positions.
        ValueMapper oChannelMapper = new ValueMapper();
        oChannelMapper.addMapping(16, CHANNEL_PFM);
        oChannelMapper.addMapping(17, CHANNEL_OFF);
        oChannel.setValueMapper(oChannelMapper);

        // Each part offset is added to the part's patch index for the model and to its address for
        // the sender. For example, the part 2 volume is read at oIndex + 0x0B and sent to
        // 0x31000B.
        return GUIBuilder.newTitlePane("Part " + aPart, -1, -1,
                titled("Bank", oBankControl),
                titled("Program", oProgramControl),
                titled("Volume", new SliderControl(0, 127, new ParameterModel(patch, oIndex + PART_VOLUME),
                        midiSender(new ParameterSender(oAddress + PART_VOLUME)))),
                titled("Channel", oChannel),
                titled("Mode", newChoice(items("Mono", "Poly"), new ParameterModel(patch, oIndex + PART_MONO), oAddress + PART_MONO)),
                buildKnob(newKnob("Pan", 0, 127, new ParameterModel(patch, oIndex + PART_PAN), oAddress + PART_PAN).centered(true).displayOffset(-64)),
                buildKnob(newKnob("Note shift", 0, 48, new ParameterModel(patch, oIndex + PART_NOTE_SHIFT), oAddress + PART_NOTE_SHIFT).centered(true).displayOffset(-24)),
                buildKnob(newKnob("Detune", 0, 127, new ParameterModel(patch, oIndex + PART_DETUNE), oAddress + PART_DETUNE).centered(true).displayOffset(-64)));
    }

    @Override
    String getTitle() {
        return "Performance";
    }

    @Override
    public FileChooser.ExtensionFilter getExtensionFilter() {
        return EXTENSION_FILTER;
    }
}
