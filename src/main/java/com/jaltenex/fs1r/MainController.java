/*
 * Drives the main window: menu actions open editor tabs for performances, voices and FSEQ data,
 * either read from the synth or loaded from a file, and route send and save actions to the
 * controller of the selected tab. Each editor comes from SpringConfig, receives its init task
 * before its FXML is loaded, and is tracked in controllersMap under its tab, and closing a tab
 * removes that entry. Get-current actions check the controller's status after loading and show an
 * error instead of adding the tab, while file opening picks the editor by the file's extension.
 * Preferences and about open as application-modal windows.
 */
package com.jaltenex.fs1r;

import com.jaltenex.fs1r.midi.MIDI;
import com.jaltenex.fs1r.service.PreferencesService;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Entry controller.
 */
public class MainController implements Initializable{
    
    private static final Logger LOG = Logger.getLogger(MainController.class.getName());

    /**
     * Window that owns the save and open dialogs. MainApp sets it after loading the main FXML, so
     * it is null while initialize runs.
     */
    private Stage stage;
    
    /**
     * Given by Spring through the constructor. Every editor, and the preferences controller, is
     * taken from it rather than created here.
     */
    private final SpringConfig springConfig;
    
    @FXML
    private TabPane tabPane;
    
    /**
     * Field-injected when Spring creates this bean, which MainApp requests before loading the
     * FXML, so initialize can already use it.
     */
    @Autowired
    private MIDI midi;
    
    @Autowired
    private PreferencesService preferencesService;

    /**
     * Links each open editor tab to its controller. Get-current actions add an entry only after a
     * successful load, while openTab adds it before loading and dropTab removes it on failure.
     * Closing a tab removes its entry, because the close event's source is the tab.
     */
    private final Map<Tab, AbstractController> controllersMap = new HashMap<>();

    public MainController(SpringConfig aConfig) {
        springConfig = aConfig;
    }
    
    /**
     * Empties the tab pane of whatever the FXML put in it and turns MIDI sending on.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        tabPane.getTabs().clear();
        midi.setMidiSentEnabled(true);
    }

    /**
     * Reads the synth's current performance into a new tab. The init task is set before load
     * because loading runs the controller's initialize, which acts on it. The status is read right
     * after, so a failed read shows an error and no tab is added.
     */
    @FXML
    private void getCurrentPerformance(ActionEvent event) throws IOException {
        FXMLLoader oLoader = new FXMLLoader(getClass().getResource("/fxml/Performance.fxml"));
        PerformanceController performanceController = springConfig.performanceController();
        performanceController.setInitTask(ControllerTask.GET_CURRENT);
        oLoader.setController(performanceController);
        Tab oTab=new Tab(performanceController.getTitle()+" - untitled");
        oTab.setContent(oLoader.load());
        oTab.setClosable(true);
        oTab.setOnClosed(new EventHandler<Event>() {

            @Override
            public void handle(Event event) {
                controllersMap.remove(event.getSource());
            }
        });
        if (performanceController.isStatusOk()) {
            controllersMap.put(oTab, performanceController);
            tabPane.getTabs().add(oTab);
            tabPane.getSelectionModel().select(oTab);
        } else {
            // Add an alert pane.
            Alert oAlert = new Alert(Alert.AlertType.ERROR);
            oAlert.setContentText("Loading patch error: "+performanceController.getInitException());
            oAlert.showAndWait();
        }
    }
    
    /**
     * Finds the controller of a tab. With no tab selected the key is null, which HashMap.get
     * answers with null, so the result is empty.
     */
    private Optional<AbstractController> getCurrentController(Tab aTab) {
        return Optional.ofNullable(controllersMap.get(aTab));
    }
    
    /**
     * Calls send on the selected tab's controller only when it is a PerformanceController. With no
     * tab, or another editor, nothing happens.
     */
    @FXML
    private void sendPerformance(ActionEvent event) {
        Tab oCurrentTab = tabPane.getSelectionModel().getSelectedItem();
        Optional<AbstractController> oControllerOptional = getCurrentController(oCurrentTab);
        oControllerOptional.ifPresent(aController -> {
            if (aController instanceof PerformanceController) {aController.send();}
        });
    }
    
    /**
     * Menu entries for parts 1 to 4. Each opens a get-current voice tab for its part.
     */
    @FXML
    public void getCurrentVoice1() throws IOException {
        getCurrentVoice(1);
    }

    @FXML
    public void getCurrentVoice2() throws IOException {
        getCurrentVoice(2);
    }

    @FXML
    public void getCurrentVoice3() throws IOException {
        getCurrentVoice(3);
    }

    @FXML
    public void getCurrentVoice4() throws IOException {
        getCurrentVoice(4);
    }
    
    /**
     * Same flow as getCurrentPerformance, except the part number is also set before load, so it is
     * in place when loading initializes the controller. The title carries the part, as in "<title>
     * 3 - untitled" for part 3.
     */
    private void getCurrentVoice(int aPartNumber) throws IOException {
        FXMLLoader oLoader = new FXMLLoader(getClass().getResource("/fxml/Voice.fxml"));
        VoiceController oVoiceController = springConfig.voiceController();
        oVoiceController.setInitTask(ControllerTask.GET_CURRENT);
        oVoiceController.setPartNumber(aPartNumber);
        oLoader.setController(oVoiceController);
        Tab oTab=new Tab(oVoiceController.getTitle() + " " + aPartNumber+ " - untitled");
        oTab.setContent(oLoader.load());
        oTab.setClosable(true);
        oTab.setOnClosed(new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                controllersMap.remove(event.getSource());
            }
        });
        if (oVoiceController.isStatusOk()) {
            controllersMap.put(oTab, oVoiceController);
            tabPane.getTabs().add(oTab);
            tabPane.getSelectionModel().select(oTab);
        }
        else {
            // Add an alert pane.
            Alert oAlert = new Alert(Alert.AlertType.ERROR);
            oAlert.setContentText("Loading patch error: "+oVoiceController.getInitException());
            oAlert.showAndWait();
        }
    }

    /**
     * Each of these sends the selected tab's voice to its part through sendVoiceToPart.
     */
    @FXML
    public void sendVoiceToPart1() {
        sendVoiceToPart(1);
    }
    
    @FXML
    public void sendVoiceToPart2() {
        sendVoiceToPart(2);
    }
    
    @FXML
    public void sendVoiceToPart3() {
        sendVoiceToPart(3);
    }
    
    @FXML
    public void sendVoiceToPart4() {
        sendVoiceToPart(4);
    }
    
    /**
     * Only a VoiceController tab is sent, to the given part. With no selected tab, or another
     * editor, nothing happens.
     */
    private void sendVoiceToPart(int aPart) {
        Tab oCurrentTab = tabPane.getSelectionModel().getSelectedItem();
        Optional<AbstractController> oControllerOptional = getCurrentController(oCurrentTab);
        oControllerOptional.ifPresent(aController -> {
            if (aController instanceof VoiceController) {
                ((VoiceController)aController).send(aPart);
            }
        });
    }
    
    /**
     * Opens the preferences in an application-modal window, which blocks input to the other
     * windows until it closes. The Spring controller gets its stage after load, and a load failure
     * is only logged.
     */
    @FXML
    public void preferences(ActionEvent event) {
        try {
            FXMLLoader oLoader = new FXMLLoader(getClass().getResource("/fxml/Preferences.fxml"));
            PreferencesController oPreferencesController = springConfig.preferencesController();
            oLoader.setController(oPreferencesController);

            Parent root = oLoader.load();
            Stage oStage = new Stage();
            oStage.initModality(Modality.APPLICATION_MODAL);
            oStage.setScene(new Scene(root));
            oPreferencesController.setStage(oStage);
            oStage.getIcons().add(new Image(MainApp.class.getResourceAsStream("/images/logo.jpg")));
            oStage.show();
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Opens the about page the same way, modal to the whole application. No controller is set on
     * the loader, and a load failure is only logged.
     */
    @FXML
    public void about(ActionEvent event) {
        try {
            FXMLLoader oLoader = new FXMLLoader(getClass().getResource("/fxml/About.fxml"));
            Parent root = oLoader.load();
            Stage oStage = new Stage();
            oStage.initModality(Modality.APPLICATION_MODAL);
            oStage.setScene(new Scene(root));
            oStage.getIcons().add(new Image(MainApp.class.getResourceAsStream("/images/logo.jpg")));
            oStage.show();
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    
    /**
     * Saves the selected editor's patch under a chosen name. Nothing happens when the tab has no
     * controller or the dialog is cancelled. On success the tab is renamed, so saving as
     * "lead.syx" gives "<title> - lead.syx".
     */
    @FXML
    public void saveAs(ActionEvent event) {
        Tab oCurrentTab = tabPane.getSelectionModel().getSelectedItem();
        Optional<AbstractController> oControllerOptional = getCurrentController(oCurrentTab);

        if (!oControllerOptional.isPresent()) return;
        AbstractController oController = oControllerOptional.get();

        // Set up for choosing the file to save
        FileChooser oFileChooser = new FileChooser();
        oFileChooser.setTitle("Save");
        // Only the selected editor's own file type is offered.
        oFileChooser.getExtensionFilters().add(oController.getExtensionFilter());
        String oPatchesFolder = preferencesService.getPatchesFolder();
        // An empty patches-folder preference leaves the chooser's default start folder.
        if (!oPatchesFolder.isEmpty()) oFileChooser.setInitialDirectory(new File(oPatchesFolder));
        
        File oFile = oFileChooser.showSaveDialog(getStage());
        if (oFile != null) {
            try
            {
                oController.save(oFile);
                oCurrentTab.setText(oController.getTitle() + " - " + oFile.getName());
            }
            catch (IOException ex)
            {
                // On failure the error is logged and shown, and the tab title stays unchanged.
                LOG.log(Level.SEVERE, null, ex);
                Alert oAlert = new Alert(Alert.AlertType.ERROR);
                oAlert.setContentText("Saving patch error: " + ex);
                oAlert.showAndWait();
            }
        }
    }
    
    /**
     * Lets the user pick a file of any supported type. openTab builds the matching editor, and the
     * tab is added and selected only when one comes back.
     */
    @FXML
    public void open(ActionEvent event) {
        // Set up for choosing the file to open
        FileChooser oFileChooser = new FileChooser();
        oFileChooser.setTitle("Open");
        oFileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("all", "*.*"),
            PerformanceController.EXTENSION_FILTER,
            VoiceController.EXTENSION_FILTER,
            FSEQController.EXTENSION_FILTER);
        String oPatchesFolder = preferencesService.getPatchesFolder();
        if (!oPatchesFolder.isEmpty()) oFileChooser.setInitialDirectory(new File(oPatchesFolder));

        // Open Dialog
        File oFile = oFileChooser.showOpenDialog(stage);
        if (oFile != null) {
            Optional<Tab> oTabOptional = openTab(oFile);
            oTabOptional.ifPresent(aTab -> {
                tabPane.getTabs().add(aTab);
                tabPane.getSelectionModel().select(aTab);
            });
        }
    }
    
    /**
     * Matches when a pattern ends with a dot and the file's extension, so "lead.syx" matches "*.syx".
     */
    private boolean controllerManagesThisFile(File aFile, FileChooser.ExtensionFilter aExtensionFilter) {
        // A name without a dot gives an empty extension, so only a pattern ending in a bare dot
        // would match. The test is case-sensitive: "LEAD.SYX" gives "SYX", and "*.syx" does not
        // end with ".SYX".
        String oExtension = FilenameUtils.getExtension(aFile.getName());
        for (String oFilter : aExtensionFilter.getExtensions()) {
            if (oFilter.endsWith("." + oExtension)) return true;
        }
        return false;
    }
    
    /**
     * Builds the editor tab for a file, testing the extension in a fixed order (performance, then
     * voice, then FSEQ), so an extension shared by two filters goes to the first. Returns empty
     * when the type is unknown, the part dialog is cancelled or loading fails.
     */
    private Optional<Tab> openTab(File aFile) {
        Tab oTab = null;
        
        if (controllerManagesThisFile(aFile, PerformanceController.EXTENSION_FILTER)) {
            FXMLLoader oLoader = new FXMLLoader(getClass().getResource("/fxml/Performance.fxml"));
            PerformanceController performanceController = springConfig.performanceController();
            performanceController.setFile(aFile);
            performanceController.setInitTask(ControllerTask.LOAD_FILE);
            oLoader.setController(performanceController);
            oTab = new Tab("Performance - " + aFile.getName());
            // The tab is registered before loading. A load error drops it and is shown. No status
            // check follows, unlike the get-current actions.
            controllersMap.put(oTab, performanceController);
            try {
                oTab.setContent(oLoader.load());
            } catch (IOException ex) {
                return dropTab(oTab, ex);
            }
            oTab.setClosable(true);
            oTab.setOnClosed(new EventHandler<Event>() {
                @Override
                public void handle(Event event) {
                    controllersMap.remove(event.getSource());
                }
            });            
        }
        else if (controllerManagesThisFile(aFile, VoiceController.EXTENSION_FILTER)) {
            // Ask for the part number.
            List<Integer> choices = Arrays.asList(1, 2, 3, 4);
            // The part dialog starts on part 1. Cancelling it leaves oTab null, so no tab is
            // returned.
            ChoiceDialog<Integer> dialog = new ChoiceDialog<>(1, choices);
            dialog.setTitle("Open voice");
            dialog.setHeaderText("The voice must be set to a part");
            dialog.setContentText("Choose the part number:");
            Optional<Integer> oPartNumber = dialog.showAndWait();
            
            if (oPartNumber.isPresent()) {
                FXMLLoader oLoader = new FXMLLoader(getClass().getResource("/fxml/Voice.fxml"));
                VoiceController oVoiceController = springConfig.voiceController();
                oVoiceController.setFile(aFile);
                oVoiceController.setInitTask(ControllerTask.LOAD_FILE);
                // The part is set together with the file and task before load, as in
                // getCurrentVoice.
                oVoiceController.setPartNumber(oPartNumber.get());
                oLoader.setController(oVoiceController);
                oTab = new Tab("Voice - " + aFile.getName());
                // As for performances, the tab is registered before load and dropped by dropTab if
                // the load fails.
                controllersMap.put(oTab, oVoiceController);
                try {
                    oTab.setContent(oLoader.load());
                } catch (IOException ex) {
                    return dropTab(oTab, ex);
                }
                oTab.setClosable(true);
                oTab.setOnClosed(new EventHandler<Event>() {
                        @Override
                        public void handle(Event event) {
                            controllersMap.remove(event.getSource());
                        }
                    });  
            }
        }
        else if (controllerManagesThisFile(aFile, FSEQController.EXTENSION_FILTER)) {
            FXMLLoader oLoader = new FXMLLoader(getClass().getResource("/fxml/FSEQ.fxml"));
            FSEQController oFSEQController = springConfig.fseqController();
            oFSEQController.setFile(aFile);
            oFSEQController.setInitTask(ControllerTask.LOAD_FILE);
            oLoader.setController(oFSEQController);
            oTab = new Tab("FSEQ - " + aFile.getName());
            // Same registration and failure handling as the performance branch.
            controllersMap.put(oTab, oFSEQController);
            try {
                oTab.setContent(oLoader.load());
            } catch (IOException ex) {
                return dropTab(oTab, ex);
            }
            oTab.setClosable(true);
            oTab.setOnClosed(new EventHandler<Event>() {
                    @Override
                    public void handle(Event event) {
                        controllersMap.remove(event.getSource());
                    }
                });  
        }
        else {
            // Unmatched extensions only get a notice, and oTab stays null.
            Alert oAlert = new Alert(Alert.AlertType.INFORMATION);
            oAlert.setTitle("Open");
            oAlert.setHeaderText(null);
            oAlert.setContentText("This file is not a FS1R performance, voice or FSEQ patch.");
            oAlert.showAndWait();
        }

        // Null becomes empty, which open treats as nothing to add.
        return Optional.ofNullable(oTab);
    }
    
    /**
     * Logs and shows the error of a tab that failed to load, and forgets the tab, so none is added.
     */
    private Optional<Tab> dropTab(Tab aTab, IOException aException) {
        // The alert blocks until dismissed, so the error is logged and the map entry is gone by
        // the time the user sees it.
        LOG.log(Level.SEVERE, null, aException);
        controllersMap.remove(aTab);
        new Alert(Alert.AlertType.ERROR, "Loading patch error: " + aException).showAndWait();
        return Optional.empty();
    }
    
    /**
     * Reads the synth's current FSEQ data into a new tab, with the same status check as the other
     * get-current actions. Any exception, a load failure included, is logged rather than shown.
     */
    @FXML
    private void getFSEQ(ActionEvent event) {
        try {
            FXMLLoader oLoader = new FXMLLoader(getClass().getResource("/fxml/FSEQ.fxml"));
            FSEQController fseqController = springConfig.fseqController();
            fseqController.setInitTask(ControllerTask.GET_CURRENT);
            oLoader.setController(fseqController);
            Tab oTab = new Tab(fseqController.getTitle()+" - untitled");
            oTab.setContent(oLoader.load());
            oTab.setClosable(true);
            oTab.setOnClosed(new EventHandler<Event>() {
                @Override
                public void handle(Event event) {
                    controllersMap.remove(event.getSource());
                }
            });
            if (fseqController.isStatusOk()) {
                controllersMap.put(oTab, fseqController);
                tabPane.getTabs().add(oTab);
                tabPane.getSelectionModel().select(oTab);
            }
            else {
                Alert oAlert = new Alert(Alert.AlertType.ERROR);
                oAlert.setContentText("Loading patch error: "+fseqController.getInitException());
                oAlert.showAndWait();
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }
        
    /**
     * MainApp calls this after loading the main FXML.
     */
    public void setStage(Stage aStage) {
        stage = aStage;
    }
    
    public Stage getStage() {
        return stage;
    }
    
    @FXML
    public void quit(ActionEvent event) {
        // checkSaveForExit returns true, so this always exits. Platform.exit leads JavaFX to call
        // MainApp.stop, which closes MIDI.
        if (checkSaveForExit()) {
            Platform.exit();
        }
    }
    
    private boolean checkSaveForExit() {
        return true;
    }
    
    
}
