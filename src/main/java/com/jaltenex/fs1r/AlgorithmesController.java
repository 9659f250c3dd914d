/*
 * Shows the 88 algorithm images as a clickable grid and reports the chosen one. Each view carries
 * its 1-based number as id, and a click moves the selected style to it. initialize reads the
 * parameter model, so setParameterModel must be called before the FXML loads. ok closes the stage
 * given by setStage and passes the selected number to the listener.
 */
package com.jaltenex.fs1r;

import com.jaltenex.fs1r.model.ParameterModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.stage.Stage;

public class AlgorithmesController implements Initializable {

    private Stage stage;
    
    @FXML
    private FlowPane algorithmPane;
    private ImageView selectedView;
    private AlgorithmListener algorithmListener;
    private ParameterModel parameterModel;
    
    /**
     * Shared by every picker. The index is the algorithm number minus 1, so image 1 sits at index
     * 0.
     */
    private static final List<Image> algorithmImages = new ArrayList<>();
    
    static {
        // Loads a1.gif through a88.gif once, when the class initializes. A failed read ends class
        // initialization with an UncheckedIOException.
        for (int oAlgoNumber=1;oAlgoNumber<=88;oAlgoNumber++) {
            String oImagesName = "/images/a" + oAlgoNumber + ".gif";
            // The image is read whole by its constructor, so the stream is closed right after.
            try (InputStream oIS = AlgorithmesController.class.getResourceAsStream(oImagesName)) {
                algorithmImages.add(new Image(oIS));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        for (int oAlgoNumber=1;oAlgoNumber<=88;oAlgoNumber++) {
            ImageView oImageView = new ImageView();
            updateImageView(oImageView, oAlgoNumber);
            oImageView.setId(String.valueOf(oAlgoNumber));
            oImageView.getStyleClass().add("algo-item");
            oImageView.setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    if (selectedView!=null) selectedView.getStyleClass().remove("algo-item-selected");
                    oImageView.getStyleClass().add("algo-item-selected");
                    selectedView = oImageView;
                }
            });
            algorithmPane.getChildren().add(oImageView);

            // The model holds the 0-based algorithm, so a value of 0 highlights the view with id
            // "1".
            if (parameterModel.get()==(oAlgoNumber-1)) {
                oImageView.getStyleClass().add("algo-item-selected");
                selectedView = oImageView;
            }            
        }
    }    
    
    /**
     * Maps the 1-based number to its list index, so numbers outside 1 to 88 fall outside the list.
     */
    static void updateImageView(ImageView aImageView, int aAlgoNumber) {
        aImageView.setImage(algorithmImages.get(aAlgoNumber-1));
    }

    /**
     * The selected view's id is its 1-based number, so the listener gets 5 when the fifth image is
     * selected.
     */
    @FXML
    public void ok(ActionEvent event) {
        stage.close();
        algorithmListener.selectAlgorithm(Integer.valueOf(selectedView.getId()));
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    void setListener(AlgorithmListener aAlgorithmListener) {
        algorithmListener = aAlgorithmListener;
    }

    void setParameterModel(ParameterModel aParameterModel) {
        parameterModel = aParameterModel;
    }
    
}
