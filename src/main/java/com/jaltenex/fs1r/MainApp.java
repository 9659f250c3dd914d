/*
 * Starts the application. init builds the Spring context from SpringConfig and takes the MIDI
 * bean. start opens MIDI, then loads the main window's FXML with the Spring-managed MainController
 * as its controller and shows it. stop closes MIDI.
 */
package com.jaltenex.fs1r;

import com.jaltenex.fs1r.midi.MIDI;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Entry point.
 */
public class MainApp extends Application {
    
    private static final Logger LOG = Logger.getLogger(MainApp.class.getName());
    
    /**
     * Built once in init and kept for start, which fetches MainController from it.
     */
    private static AnnotationConfigApplicationContext context;
    
    private MIDI midi;
    
    @Override
    public void init() {
        context = new AnnotationConfigApplicationContext(SpringConfig.class);
        midi = context.getBean(MIDI.class);
    }

    @Override
    public void start(Stage stage) throws Exception {

        // MIDI is opened before the main window loads, since MainController.initialize already
        // turns MIDI sending on.
        midi.init();
        
        // Loading of the Main window
        MainController oController = context.getBean(MainController.class); // Spring Managed !
        FXMLLoader oLoader = new FXMLLoader(getClass().getResource("/fxml/Scene.fxml"));
        oLoader.setController(oController);
        Parent root = oLoader.load();
        // The stage is handed over after load, so MainController.initialize runs without it.
        oController.setStage(stage);
        Scene scene = new Scene(root);
        scene.getStylesheets().add("/styles/Styles.css");

        stage.setTitle("FS1R Editor");
        stage.setScene(scene);
        stage.setResizable(true);
        stage.getIcons().add(new Image(MainApp.class.getResourceAsStream("/images/logo.jpg")));
        stage.show();        
    }
    
    @Override
    public void stop() {
        // A failing close is logged, so the shutdown still completes.
        try {
            midi.close();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, null, e);
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        launch(args);
    }
    
}
