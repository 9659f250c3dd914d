/*
 * Shows an FSEQ patch read from the synth as a name editor, a frame count and five line charts of
 * per-frame values. initialize creates the patch, places the controls in the FXML pane and
 * registers draw as the patch's update listener. Only then does it start the init task that loads
 * the current FSEQ. The charts are built once as fields, and each redraw replaces only their
 * series.
 */
package com.jaltenex.fs1r;

import com.jaltenex.fs1r.control.NameControl;
import com.jaltenex.fs1r.model.FSEQPatch;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.stage.FileChooser;

/**
 * Controller of an FSEQ tab: the name and the frames drawn as charts. FSEQ data is not sent to the
 * synth, so only the name is edited.
 */
public class FSEQController extends AbstractController implements Initializable {

    /**
     * Returned by getExtensionFilter; it matches file names ending in .fsq.
     */
    public static final FileChooser.ExtensionFilter EXTENSION_FILTER = new FileChooser.ExtensionFilter("FSEQ", "*.fsq");

    @FXML
    private FlowPane mainPane;

    private final Label frameCountLabel = new Label();
    /**
     * Each chart is created once with the controller and kept. draw refills its data instead of
     * replacing the node, so the pane's children never change after initialize.
     */
    private final LineChart<Number, Number> pitchChart = newChart("Pitch");
    private final LineChart<Number, Number> voicedFrequencyChart = newChart("Voiced frequency");
    private final LineChart<Number, Number> voicedLevelChart = newChart("Voiced level");
    private final LineChart<Number, Number> unvoicedFrequencyChart = newChart("Unvoiced frequency");
    private final LineChart<Number, Number> unvoicedLevelChart = newChart("Unvoiced level");

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        FSEQPatch oPatch = new FSEQPatch();
        patch = oPatch;
        patch.setMidi(midi);
        mainPane.getChildren().addAll(titled("Name", new NameControl(patch)), frameCountLabel,
                pitchChart, voicedFrequencyChart, voicedLevelChart, unvoicedFrequencyChart, unvoicedLevelChart);
        // The lambda uses oPatch, typed as FSEQPatch, to reach the FSEQ getters. It is registered
        // before the init task starts, so any update reported while loading already reaches draw.
        patch.addPatchUpdateListener(() -> draw(oPatch));
        runInitTask(() -> oPatch.initFromCurrent());
    }

    /**
     * Both axes are NumberAxis with default auto ranging. Symbols and animation are off because a
     * series holds one point per frame and is replaced whole on every update.
     */
    private static LineChart<Number, Number> newChart(String aTitle) {
        LineChart<Number, Number> oChart = new LineChart<>(new NumberAxis(), new NumberAxis());
        oChart.setTitle(aTitle);
        oChart.setCreateSymbols(false);
        oChart.setAnimated(false);
        oChart.setPrefSize(520, 300);
        return oChart;
    }

    /**
     * Points are numbered from 1. For example, values {5, 9, 2} become (1,5), (2,9) and (3,2), and
     * an empty array gives a series with no points.
     */
    private static XYChart.Series<Number, Number> newSeries(String aName, int[] aValues) {
        XYChart.Series<Number, Number> oSeries = new XYChart.Series<>();
        oSeries.setName(aName);
        for (int i = 0; i < aValues.length; i++) {
            oSeries.getData().add(new XYChart.Data<>(i + 1, aValues[i]));
        }
        return oSeries;
    }

    private void draw(FSEQPatch aPatch) {
        frameCountLabel.setText("Frames: " + aPatch.getFrameCount());
        // Pitch has a single series, so setAll swaps it in one step. The other four charts are
        // cleared first because they get one series per operator.
        pitchChart.getData().setAll(newSeries("Pitch", aPatch.getPitches()));
        voicedFrequencyChart.getData().clear();
        voicedLevelChart.getData().clear();
        unvoicedFrequencyChart.getData().clear();
        unvoicedLevelChart.getData().clear();
        // Draws eight operators, named Op 1 to Op 8, though the getters take the index from 0.
        // true selects the voiced values and false the unvoiced ones.
        for (int oOp = 0; oOp < 8; oOp++) {
            String oName = "Op " + (oOp + 1);
            voicedFrequencyChart.getData().add(newSeries(oName, aPatch.getFrequencies(oOp, true)));
            voicedLevelChart.getData().add(newSeries(oName, aPatch.getLevels(oOp, true)));
            unvoicedFrequencyChart.getData().add(newSeries(oName, aPatch.getFrequencies(oOp, false)));
            unvoicedLevelChart.getData().add(newSeries(oName, aPatch.getLevels(oOp, false)));
        }
    }

    @Override
    String getTitle() {
        return "FSEQ";
    }

    @Override
    public FileChooser.ExtensionFilter getExtensionFilter() {
        return EXTENSION_FILTER;
    }
}
