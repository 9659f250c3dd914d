package com.jaltenex.fs1r;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltenex.fs1r.control.ChoiceControl;
import com.jaltenex.fs1r.control.KnobControl;
import com.jaltenex.fs1r.control.ListControl;
import com.jaltenex.fs1r.control.NameControl;
import com.jaltenex.fs1r.control.ProgramListControl;
import com.jaltenex.fs1r.control.SliderControl;

import com.jaltenex.fs1r.midi.MIDI;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class PerformanceControllerTest {

    private static final AnnotationConfigApplicationContext CONTEXT = Fx.context(true);
    private static final SpringConfig CONFIG = CONTEXT.getBean(SpringConfig.class);
    /** Part 1 starts after the common and effect blocks. */
    private static final int PART1 = 0x50 + 0x70;

    @AfterAll
    static void close() {
        CONTEXT.close();
    }

    private static Parent load(PerformanceController aController, ControllerTask aTask) throws Exception {
        return Fx.load("/fxml/Performance.fxml", aController, aTask);
    }

    private static Node part1(Parent aRoot) {
        return Fx.pane(aRoot, "Part 1");
    }

    @Test
    void editIsSentAndSentPerformanceComesBack() throws Exception {
        PerformanceController oController = CONFIG.performanceController();
        Parent oRoot = load(oController, ControllerTask.GET_CURRENT);
        assertTrue(oController.isStatusOk());
        assertEquals("STANDIN PERF", Fx.find(oRoot, NameControl.class).get(0).getText());

        // The first slider in the Part 1 pane is addressed 30 00 0B; Fx.printed runs the change on
        // the JavaFX thread and waits for the throttle.
        SliderControl oVolume = Fx.find(part1(oRoot), SliderControl.class).get(0);
        String oPrinted = Fx.printed(() -> {
            oVolume.setValue(100);
            return null;
        });
        assertTrue(oPrinted.contains("parameter change 30 00 0B = 100"), oPrinted);
        // Part offset 0x0B lands at PART1 + 0x0B = 0xC0 + 0x0B = 0xCB in the patch.
        assertEquals(100, oController.patch.getValueAtIndex(PART1 + 0x0B));

        oController.send();
        PerformanceController oAgain = CONFIG.performanceController();
        Parent oAgainRoot = load(oAgain, ControllerTask.GET_CURRENT);
        assertEquals(100, Fx.find(part1(oAgainRoot), SliderControl.class).get(0).getValue());
    }

    @Test
    void nothingIsSentWhileTheControlsAreBuilt() throws Exception {
        MIDI oMidi = CONTEXT.getBean(MIDI.class);
        VoiceController oVoice = CONFIG.voiceController();
        oVoice.setPartNumber(1);
        AbstractController[] oControllers = {CONFIG.performanceController(), oVoice};
        String[] oFxml = {"/fxml/Performance.fxml", "/fxml/Voice.fxml"};
        for (int i = 0; i < 2; i++) {
            // Each parameter send and the request are noted with the sending state they met.
            List<String> oCalls = new ArrayList<>();
            // The proxy replaces the controller's midi field before loading, logs each
            // sendParameter or request call with the sending state at that moment, and forwards
            // every call to the real bean.
            oControllers[i].midi = (MIDI) Proxy.newProxyInstance(MIDI.class.getClassLoader(), new Class<?>[] {MIDI.class},
                    (aProxy, aMethod, aArgs) -> {
                        if (aMethod.getName().startsWith("sendParameter") || aMethod.getName().startsWith("request")) {
                            oCalls.add(aMethod.getName() + " " + oMidi.isMidiSentEnabled());
                        }
                        return aMethod.invoke(oMidi, aArgs);
                    });
            Fx.load(oFxml[i], oControllers[i], ControllerTask.GET_CURRENT);
            // The request must be found with sending enabled and after at least one logged call
            // (index above 0), and no parameter send logged before it may have met sending
            // enabled.
            int oRequest = oCalls.indexOf(i == 0 ? "requestCurrentPerformance true" : "requestCurrentVoice true");
            assertTrue(oRequest > 0, oCalls.toString());
            assertFalse(oCalls.subList(0, oRequest).contains("sendParameter true"), oCalls.toString());
        }
    }

    @Test
    void loadKeepsThePartBankAndProgramChoiceSendsThatBank(@TempDir Path aFolder) throws Exception {
        PerformanceController oController = CONFIG.performanceController();
        load(oController, ControllerTask.GET_CURRENT);
        // Part 1 on PrB 010.
        oController.patch.setValueAtIndex(3, PART1 + 0x01);
        oController.patch.setValueAtIndex(9, PART1 + 0x02);
        File oFile = aFolder.resolve("prb.pfm").toFile();
        // Saved with bank 3 and program 9 in part 1.
        oController.save(oFile);

        PerformanceController oOpened = CONFIG.performanceController();
        oOpened.setFile(oFile);
        Parent[] oRoot = new Parent[1];
        // The one-element array carries the loaded root out of the lambda, which can only capture
        // effectively final locals.
        String oLoading = Fx.printed(() -> oRoot[0] = load(oOpened, ControllerTask.LOAD_FILE));
        assertTrue(oLoading.contains("parameter change 30 00 01 = 3"), oLoading);
        // With every bank-3 line removed, no other bank value for part 1 may remain in the output.
        assertFalse(oLoading.replace("parameter change 30 00 01 = 3", "").contains("parameter change 30 00 01 ="), oLoading);
        assertEquals(3, oOpened.patch.getValueAtIndex(PART1 + 0x01));

        ProgramListControl<?> oPrograms = Fx.find(part1(oRoot[0]), ProgramListControl.class).get(0);
        String oPrinted = Fx.printed(() -> {
            oPrograms.getSelectionModel().select(4);
            return null;
        });
        // Choosing program row 4 must send the stored bank 3 first, and program 4 only after it.
        int oBank = oPrinted.indexOf("parameter change 30 00 01 = 3");
        assertTrue(oBank >= 0, oPrinted);
        assertTrue(oPrinted.indexOf("parameter change 30 00 02 = 4") > oBank, oPrinted);

        // The first row, "--", is sent and stored too.
        ListControl<?> oBanks = Fx.find(part1(oRoot[0]), ListControl.class).get(0);
        String oOff = Fx.printed(() -> {
            oBanks.getSelectionModel().select(0);
            return null;
        });
        // Row 0 reaches both the synth and PART1 + 0x01 as 0.
        assertTrue(oOff.contains("parameter change 30 00 01 = 0"), oOff);
        assertEquals(0, oOpened.patch.getValueAtIndex(PART1 + 0x01));
    }

    @Test
    void effectParametersStepOverTheAddressBoundary() throws Exception {
        PerformanceController oController = CONFIG.performanceController();
        Parent oRoot = load(oController, ControllerTask.GET_CURRENT);
        // Variation parameter 13 is 12 two-byte steps after 10 00 68: 10 01 00, offset 0x80.
        KnobControl oP13 = Fx.find(Fx.pane(oRoot, "Variation"), KnobControl.class).get(12);
        // 0x68 + 12 × 2 = 0x80 does not fit the 7-bit low address byte, so it carries into the
        // middle byte; 300 exceeds 127, so it is sent as 2 × 128 + 44 and read from two bytes by
        // getLongValueAtIndex.
        String oPrinted = Fx.printed(() -> oP13.setValue(300));
        assertTrue(oPrinted.contains("parameter change 10 01 00 = 300"), oPrinted);
        assertEquals(300, oController.patch.getLongValueAtIndex(0x80));
    }

    @Test
    void receiveChannelOffAndPfmAreMappedAndFilesRoundTrip(@TempDir Path aFolder) throws Exception {
        PerformanceController oController = CONFIG.performanceController();
        Parent oRoot = load(oController, ControllerTask.GET_CURRENT);
        ChoiceControl<?> oChannel = Fx.find(part1(oRoot), ChoiceControl.class).get(0);
        String oPrinted = Fx.printed(() -> {
            // Row 17 of the first choice in Part 1 is sent as 127 and stored as 0x7F.
            oChannel.getSelectionModel().select(17);
            return null;
        });
        assertTrue(oPrinted.contains("parameter change 30 00 04 = 127"), oPrinted);
        assertEquals(0x7F, oController.patch.getValueAtIndex(PART1 + 0x04));

        // 0x10 written straight into the patch must show as Pfm after a save and reopen, and a
        // second save must match the first byte for byte.
        oController.patch.setValueAtIndex(0x10, PART1 + 0x04);
        File oFile = aFolder.resolve("test.pfm").toFile();
        oController.save(oFile);
        PerformanceController oOpened = CONFIG.performanceController();
        oOpened.setFile(oFile);
        Parent oOpenedRoot = load(oOpened, ControllerTask.LOAD_FILE);
        assertEquals("Pfm", Fx.find(part1(oOpenedRoot), ChoiceControl.class).get(0).getValue());
        File oSavedAgain = aFolder.resolve("again.pfm").toFile();
        oOpened.save(oSavedAgain);
        assertArrayEquals(Files.readAllBytes(oFile.toPath()), Files.readAllBytes(oSavedAgain.toPath()));
    }
}
