package com.jaltenex.fs1r;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltenex.fs1r.control.CheckControl;
import com.jaltenex.fs1r.control.ChoiceControl;
import com.jaltenex.fs1r.control.KnobControl;
import com.jaltenex.fs1r.control.MuteCheckBox;
import com.jaltenex.fs1r.control.NameControl;
import com.jaltenex.javafx.control.Knob;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class VoiceControllerTest {

    private static final AnnotationConfigApplicationContext CONTEXT = Fx.context(true);
    private static final SpringConfig CONFIG = CONTEXT.getBean(SpringConfig.class);
    /** Operator o starts after the 112-byte common block, 62 bytes each. */
    private static final int OPERATOR3 = 112 + 2 * 62;

    @AfterAll
    static void close() {
        CONTEXT.close();
    }

    private static VoiceController newVoice(int aPart) {
        VoiceController oController = CONFIG.voiceController();
        oController.setPartNumber(aPart);
        return oController;
    }

    private static Node operator(Parent aRoot, int aOperator) {
        return Fx.pane(aRoot, "Operator " + aOperator);
    }

    @Test
    void editGoesToThePartAndSentVoiceComesBack() throws Exception {
        VoiceController oController = newVoice(2);
        Parent oRoot = Fx.load("/fxml/Voice.fxml", oController, ControllerTask.GET_CURRENT);
        assertEquals("STANDIN V2", Fx.find(oRoot, NameControl.class).get(0).getText());

        KnobControl oLevel = Fx.find(operator(oRoot, 3), KnobControl.class).get(0);
        String oPrinted = Fx.printed(() -> oLevel.setValue(55));
        // Operator edits use high byte 0x60 + part − 1 and middle byte operator − 1: part 2,
        // operator 3, offset 0x0B gives 61 02 0B, stored at 236 + 11 = 247.
        assertTrue(oPrinted.contains("parameter change 61 02 0B = 55"), oPrinted);
        assertEquals(55, oController.patch.getValueAtIndex(OPERATOR3 + 0x0B));

        // send(2) writes the voice as a bulk dump to part 2's buffer, so a new controller for part
        // 2 reads 55 back.
        oController.send(2);
        Parent oAgain = Fx.load("/fxml/Voice.fxml", newVoice(2), ControllerTask.GET_CURRENT);
        assertEquals(55, Fx.find(operator(oAgain, 3), KnobControl.class).get(0).valueProperty().get());
    }

    @Test
    void fseqSwitchBitsAreSentAsOneValueAndReadBack(@TempDir Path aFolder) throws Exception {
        VoiceController oController = newVoice(1);
        Parent oRoot = Fx.load("/fxml/Voice.fxml", oController, ControllerTask.GET_CURRENT);
        CheckControl oOperator8 = Fx.find(operator(oRoot, 8), CheckControl.class).get(0);
        CheckControl oOperator1 = Fx.find(operator(oRoot, 1), CheckControl.class).get(0);
        assertTrue(Fx.printed(() -> {
            oOperator8.setSelected(true);
            return null;
        }).contains("parameter change 40 00 29 = 128"));
        assertTrue(Fx.printed(() -> {
            oOperator1.setSelected(true);
            return null;
        }).contains("parameter change 40 00 29 = 129"));
        assertEquals(129, oController.patch.getLongValueAtIndex(0x29));

        File oFile = aFolder.resolve("voice.syx").toFile();
        oController.save(oFile);
        // Opened for part 3, the file shows switches set for operators 8 and 1 but not 2, and
        // edits now address part 3: operator 1's third knob sends 62 00 02.
        VoiceController oOpened = newVoice(3);
        oOpened.setFile(oFile);
        Parent oOpenedRoot = Fx.load("/fxml/Voice.fxml", oOpened, ControllerTask.LOAD_FILE);
        assertTrue(Fx.find(operator(oOpenedRoot, 8), CheckControl.class).get(0).isSelected());
        assertTrue(Fx.find(operator(oOpenedRoot, 1), CheckControl.class).get(0).isSelected());
        assertFalse(Fx.find(operator(oOpenedRoot, 2), CheckControl.class).get(0).isSelected());
        // A voice opened for part 3 sends to part 3.
        KnobControl oFine = Fx.find(operator(oOpenedRoot, 1), KnobControl.class).get(2);
        assertTrue(Fx.printed(() -> oFine.setValue(7)).contains("parameter change 62 00 02 = 7"));
        // Bit offsets 8 to 15 are set in the byte after the index, as they are read.
        oOpened.patch.setBitValueAtIndex(9, 1, 0x29);
        // Bit offset 9 is bit 1 of byte 0x2A, lifting that byte from 1 to 3: 1 × 128 + 3 = 131.
        assertEquals(131, oOpened.patch.getLongValueAtIndex(0x29));
    }

    @Test
    void labelledKnobBuildsWithADefaultBeyondItsRange() throws Exception {
        // A default of 5 above the maximum of 1 must still build on the JavaFX thread and leave
        // the value at 1.
        Knob oKnob = Fx.call(() -> new Knob("Form").labels(List.of("sine", "all1")).setMaxValue(1).setDefaultValue(5).build());
        assertEquals(1, oKnob.valueProperty().get());
    }

    @Test
    void keySyncAndTransposeShareTheirByte() throws Exception {
        VoiceController oController = newVoice(1);
        Parent oRoot = Fx.load("/fxml/Voice.fxml", oController, ControllerTask.GET_CURRENT);
        KnobControl oTranspose = Fx.find(operator(oRoot, 1), KnobControl.class).get(3);
        ChoiceControl<?> oKeySync = Fx.find(operator(oRoot, 1), ChoiceControl.class).get(0);
        // Both controls live in operator 1's first byte, index 112, address 60 00 00: after
        // transpose 30, key sync row 1 sends 94, so key sync adds 64; transpose 20 then sends 84 =
        // 64 + 20, keeping that bit.
        Fx.printed(() -> oTranspose.setValue(30));
        String oPrinted = Fx.printed(() -> {
            oKeySync.getSelectionModel().select(1);
            return null;
        });
        assertTrue(oPrinted.contains("parameter change 60 00 00 = 94"), oPrinted);
        assertTrue(Fx.printed(() -> oTranspose.setValue(20)).contains("parameter change 60 00 00 = 84"));
        assertEquals(84, oController.patch.getValueAtIndex(112));
    }

    @Test
    void muteSilencesTheOperatorAndUnmuteRestoresIt() throws Exception {
        VoiceController oController = newVoice(1);
        Parent oRoot = Fx.load("/fxml/Voice.fxml", oController, ControllerTask.GET_CURRENT);
        KnobControl oLevel = Fx.find(operator(oRoot, 3), KnobControl.class).get(0);
        KnobControl oUnvoiced = Fx.find(operator(oRoot, 3), KnobControl.class).get(4);
        MuteCheckBox oMute = Fx.find(operator(oRoot, 3), MuteCheckBox.class).get(0);
        // Muting writes level 0 and disables the level and unvoiced-level knobs; unmuting restores
        // 40 and enables them, both run on the JavaFX thread.
        Fx.call(() -> oLevel.setValue(40));
        Fx.call(() -> {
            oMute.fire();
            return null;
        });
        assertEquals(0, oController.patch.getValueAtIndex(OPERATOR3 + 0x0B));
        assertTrue(oLevel.isDisabled() && oUnvoiced.isDisabled());
        Fx.call(() -> {
            oMute.fire();
            return null;
        });
        assertEquals(40, oController.patch.getValueAtIndex(OPERATOR3 + 0x0B));
        assertFalse(oLevel.isDisabled() || oUnvoiced.isDisabled());
    }

    @Test
    void algorithmChooserMarksTheCurrentOneAndSendsTheChoice() throws Exception {
        VoiceController oController = newVoice(1);
        Parent oRoot = Fx.load("/fxml/Voice.fxml", oController, ControllerTask.GET_CURRENT);
        // Algorithm value 4 at common offset 0x28 before the chooser opens; the chooser must mark
        // the fifth image, index 4.
        oController.patch.setValueAtIndex(4, 0x28);
        Fx.call(() -> {
            Fx.find(Fx.pane(oRoot, "Algorithm"), Button.class).get(0).fire();
            return null;
        });
        // Each open window is cast to Stage to find the one titled Algorithm.
        Stage oChooser = (Stage) Fx.call(() -> Window.getWindows().stream()
                .filter(aWindow -> "Algorithm".equals(((Stage) aWindow).getTitle())).findFirst().get());
        Parent oChooserRoot = oChooser.getScene().getRoot();
        ImageView oTwelve = Fx.find(oChooserRoot, ImageView.class).get(11);
        assertTrue(Fx.find(oChooserRoot, ImageView.class).get(4).getStyleClass().contains("algo-item-selected"));
        String oPrinted = Fx.printed(() -> {
            // A synthetic primary-button press on the twelfth image selects it and the first
            // button confirms: 11 is sent as 40 00 28, stored, and the window closes.
            Event.fireEvent(oTwelve, new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, false, false, false, null));
            Fx.find(oChooserRoot, Button.class).get(0).fire();
            return null;
        });
        assertTrue(oPrinted.contains("parameter change 40 00 28 = 11"), oPrinted);
        assertEquals(11, oController.patch.getValueAtIndex(0x28));
        assertFalse(oChooser.isShowing());
    }
}
