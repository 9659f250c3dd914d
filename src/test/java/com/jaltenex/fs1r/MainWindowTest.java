/*
 * Loads the main window and the three edit tabs against a context whose MIDI bean was never
 * started, checking that every menu item has a handler, that loading the current data fails with a
 * PatchInitException, and that each request for a tab controller gives a new object.
 */
package com.jaltenex.fs1r;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.jaltenex.fs1r.model.PatchInitException;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TabPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class MainWindowTest {

    /** MIDI is not started, so no synth answers. */
    private static final AnnotationConfigApplicationContext CONTEXT = Fx.context(false);
    private static final SpringConfig CONFIG = CONTEXT.getBean(SpringConfig.class);

    @AfterAll
    static void close() {
        CONTEXT.close();
    }

    /**
     * Flattens nested menus depth-first and drops separators: items [A, separator, submenu [B, C]]
     * give [A, B, C].
     */
    private static List<MenuItem> leaves(List<MenuItem> aItems) {
        List<MenuItem> oLeaves = new ArrayList<>();
        for (MenuItem oItem : aItems) {
            if (oItem instanceof Menu) {
                oLeaves.addAll(leaves(((Menu) oItem).getItems()));
            } else if (!(oItem instanceof SeparatorMenuItem)) {
                oLeaves.add(oItem);
            }
        }
        return oLeaves;
    }

    @Test
    void mainWindowLoadsWithEveryMenuHandler() throws Exception {
        Parent oRoot = Fx.call(() -> {
            // Loading and node access run on the JavaFX thread, with the context's MainController
            // bean as controller.
            FXMLLoader oLoader = new FXMLLoader(getClass().getResource("/fxml/Scene.fxml"));
            oLoader.setController(CONTEXT.getBean(MainController.class));
            return oLoader.load();
        });
        assertEquals(1, Fx.find(oRoot, TabPane.class).size());
        List<MenuItem> oItems = new ArrayList<>();
        Fx.find(oRoot, MenuBar.class).get(0).getMenus().forEach(aMenu -> oItems.addAll(leaves(aMenu.getItems())));
        // Sixteen leaf items, each needing an onAction handler; the item text is the failure
        // message.
        assertEquals(16, oItems.size());
        oItems.forEach(aItem -> assertNotNull(aItem.getOnAction(), aItem.getText()));
    }

    @Test
    void getCurrentWithNoSynthReportsLoadingError() throws Exception {
        VoiceController oVoice = CONFIG.voiceController();
        oVoice.setPartNumber(1);
        AbstractController[] oControllers = {CONFIG.performanceController(), oVoice, CONFIG.fseqController()};
        String[] oFxml = {"/fxml/Performance.fxml", "/fxml/Voice.fxml", "/fxml/FSEQ.fxml"};
        // Each tab, the voice one given part 1, is loaded with GET_CURRENT; with no synth
        // answering, each controller must end with a failed status and keep a PatchInitException.
        for (int i = 0; i < 3; i++) {
            Fx.load(oFxml[i], oControllers[i], ControllerTask.GET_CURRENT);
            assertFalse(oControllers[i].isStatusOk());
            assertInstanceOf(PatchInitException.class, oControllers[i].getInitException());
        }
    }

    @Test
    void eachTabGetsItsOwnController() {
        // Two calls to the same SpringConfig method must give distinct objects, so no two tabs
        // share a controller.
        assertNotSame(CONFIG.voiceController(), CONFIG.voiceController());
        assertNotSame(CONFIG.performanceController(), CONFIG.performanceController());
    }
}
