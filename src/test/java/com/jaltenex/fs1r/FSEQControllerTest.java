package com.jaltenex.fs1r;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jaltenex.fs1r.control.NameControl;
import com.jaltenex.fs1r.model.FSEQPatch;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class FSEQControllerTest {

    /**
     * Built during class initialisation with MIDI started against the static StandInFS1R, so each
     * test here meets the same synth buffers and printing.
     */
    private static final AnnotationConfigApplicationContext CONTEXT = Fx.context(true);
    private static final SpringConfig CONFIG = CONTEXT.getBean(SpringConfig.class);

    @AfterAll
    static void close() {
        CONTEXT.close();
    }

    /** An FSEQ file of 128 frames: rising pitch, voiced level of op 1 = frame % 100, op 8 unvoiced level 77. */
    private static File fseqFile(Path aFolder) throws Exception {
        // Layout used throughout: a 9-byte sysex header, a 32-byte block whose first 8 bytes
        // (offset 9) are the name, 50 bytes per frame from offset 41, then a checksum byte left at
        // 0 and the closing F7.
        byte[] oData = new byte[FSEQPatch.PATCH_AND_HEADER_SIZE];
        byte[] oHeader = {(byte) 0xf0, 0x43, 0x00, 0x5e, 0x32, 0x20, 0x60, 0x00, 0x00, 'R', 'I', 'S', 'I', 'N', 'G', ' ', ' '};
        System.arraycopy(oHeader, 0, oData, 0, oHeader.length);
        for (int i = 0; i < 128; i++) {
            int oFrame = 9 + 32 + i * 50;
            // Pitch is a 7-bit pair, high byte first: frame 127 gives 12700 = 99 × 128 + 28, the
            // value the first chart must show.
            oData[oFrame] = (byte) (i * 100 >> 7);
            oData[oFrame + 1] = (byte) (i * 100 & 0x7f);
            oData[oFrame + 0x12] = (byte) (i % 100);
            oData[oFrame + 0x2A + 7] = 77;
        }
        oData[oData.length - 1] = (byte) 0xf7;
        File oFile = aFolder.resolve("rising.fsq").toFile();
        Files.write(oFile.toPath(), oData);
        return oFile;
    }

    /**
     * Takes the aChart-th line chart in layout order and its aSeries-th series; the tests read
     * pitch from chart 0, op 1's voiced level from chart 2 series 0 and op 8's unvoiced level from
     * chart 4 series 7.
     */
    private static List<XYChart.Data<Number, Number>> points(Parent aRoot, int aChart, int aSeries) {
        return ((LineChart<Number, Number>) Fx.find(aRoot, LineChart.class).get(aChart)).getData().get(aSeries).getData();
    }

    @Test
    void fileOf128FramesIsChartedAndSavedBack(@TempDir Path aFolder) throws Exception {
        File oFile = fseqFile(aFolder);
        FSEQController oController = CONFIG.fseqController();
        oController.setFile(oFile);
        Parent oRoot = Fx.load("/fxml/FSEQ.fxml", oController, ControllerTask.LOAD_FILE);
        assertEquals("Frames: 128", Fx.find(oRoot, Label.class).stream()
                .filter(aLabel -> aLabel.getText().startsWith("Frames")).findFirst().get().getText());
        assertEquals(128, points(oRoot, 0, 0).size());
        // At frame 127, op 1's voiced level is 127 % 100 = 27.
        assertEquals(12700, points(oRoot, 0, 0).get(127).getYValue());
        assertEquals(27, points(oRoot, 2, 0).get(127).getYValue());
        assertEquals(77, points(oRoot, 4, 7).get(127).getYValue());

        Fx.call(() -> {
            Fx.find(oRoot, NameControl.class).get(0).setText("EDITED");
            return null;
        });
        File oSaved = aFolder.resolve("saved.fsq").toFile();
        oController.save(oSaved);
        byte[] oExpected = Files.readAllBytes(oFile.toPath());
        // The saved file must match the original byte for byte except the name, six letters padded
        // with spaces to the 8-byte field; header, frames, checksum byte and F7 are kept.
        System.arraycopy("EDITED  ".getBytes(), 0, oExpected, 9, 8);
        assertArrayEquals(oExpected, Files.readAllBytes(oSaved.toPath()));
    }

    @Test
    void currentFseqComesFromTheSynth() throws Exception {
        FSEQController oController = CONFIG.fseqController();
        Parent oRoot = Fx.load("/fxml/FSEQ.fxml", oController, ControllerTask.GET_CURRENT);
        assertEquals("STANDIN ", Fx.find(oRoot, NameControl.class).get(0).getText());
        assertEquals(128, points(oRoot, 4, 7).size());
    }

    @Test
    void framesAreReadFromTheirBytes(@TempDir Path aFolder) throws Exception {
        // All zeros except frame index 1; no header bytes are set, so the pairs are found by
        // position alone.
        byte[] oData = new byte[FSEQPatch.PATCH_AND_HEADER_SIZE];
        int oFrame2 = 9 + 32 + 50;
        oData[oFrame2 + 0x02 + 3] = 2;     // voiced frequency of op 4, high
        oData[oFrame2 + 0x0A + 3] = 5;     // and low
        oData[oFrame2 + 0x1A + 3] = 1;     // unvoiced frequency of op 4, high
        oData[oFrame2 + 0x22 + 3] = 9;     // and low
        oData[oFrame2 + 0x12 + 3] = 44;    // voiced level of op 4
        File oFile = aFolder.resolve("frames.fsq").toFile();
        Files.write(oFile.toPath(), oData);
        FSEQPatch oPatch = new FSEQPatch();
        oPatch.initFromFile(oFile);
        // Operator index 3 is op 4 and element 1 is the second frame: 2 × 128 + 5 = 261 voiced and
        // 128 + 9 = 137 unvoiced; the unvoiced level was never written, so it stays 0.
        assertEquals(2 * 128 + 5, oPatch.getFrequencies(3, true)[1]);
        assertEquals(128 + 9, oPatch.getFrequencies(3, false)[1]);
        assertEquals(44, oPatch.getLevels(3, true)[1]);
        assertEquals(0, oPatch.getLevels(3, false)[1]);

        // The header asks for 512 frames, but the buffer holds 128.
        oPatch.setValueAtIndex(3, 0x1B);
        // setValueAtIndex takes the value first and the index second; the frame count, and with it
        // each array length, stays at the 128 frames the buffer holds.
        assertEquals(128, oPatch.getFrameCount());
        assertEquals(128, oPatch.getLevels(7, false).length);
    }
}
