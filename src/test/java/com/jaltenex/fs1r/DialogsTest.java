/*
 * Drives the preferences and about dialogs through the Fx helpers, inside Spring contexts from
 * Fx.context. The first test sets the throttle, voice count and knob options in the dialog and
 * presses OK. It then checks the stored preferences, the MIDI throttle, a performance tab's
 * program list and a knob's scroll handler, and finally that a new context reads the same
 * throttle. The second test checks that OK with no device selected keeps the current receiver
 * while still storing the throttle. After each test the PreferencesServiceImpl preferences node is
 * cleared so stored values do not carry into the next test.
 */
package com.jaltenex.fs1r;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltenex.fs1r.control.KnobControl;
import com.jaltenex.fs1r.control.ListControl;
import com.jaltenex.fs1r.control.ProgramListControl;
import com.jaltenex.fs1r.midi.MIDI;
import com.jaltenex.fs1r.service.PreferencesService;
import com.jaltenex.fs1r.service.PreferencesServiceImpl;

import java.util.prefs.Preferences;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Slider;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The Java preferences are kept under target/prefs (the build's surefire setting), not the user's.
 */
class DialogsTest {

    @AfterEach
    void forgetPreferences() throws Exception {
        // clear removes every key of this node, so each test starts from the service's default
        // values.
        Preferences.userRoot().node(PreferencesServiceImpl.class.getName()).clear();
    }

    /** Opens the preferences dialog as MainController does. */
    private static Parent openPreferences(PreferencesController aController) throws Exception {
        // Stages and scenes have to be created on the JavaFX application thread, so the whole body
        // runs inside Fx.call and its root is returned.
        return Fx.call(() -> {
            FXMLLoader oLoader = new FXMLLoader(DialogsTest.class.getResource("/fxml/Preferences.fxml"));
            oLoader.setController(aController);
            Parent oRoot = oLoader.load();
            Stage oStage = new Stage();
            oStage.setScene(new Scene(oRoot));
            aController.setStage(oStage);
            oStage.show();
            return oRoot;
        });
    }

    @Test
    void preferencesAreStoredAndTakeEffect() throws Exception {
        try (AnnotationConfigApplicationContext oContext = Fx.context(true)) {
            SpringConfig oConfig = oContext.getBean(SpringConfig.class);
            PreferencesController oController = oConfig.preferencesController();
            Parent oRoot = openPreferences(oController);
            // The first choice box is the MIDI input. Its converter text is compared because the
            // selected value is an object, not a string.
            ChoiceBox<Object> oInput = Fx.find(oRoot, ChoiceBox.class).get(0);
            assertEquals("FS1R stand-in", oInput.getConverter().toString(oInput.getValue()));
            Fx.call(() -> {
                Fx.find(oRoot, Slider.class).get(0).setValue(120);
                // Only boxes whose text begins with 64 end up checked. That turns the 64-voice
                // option on and the mouse-wheel option off, as the asserts below expect.
                for (CheckBox oBox : Fx.find(oRoot, CheckBox.class)) {
                    oBox.setSelected(oBox.getText().startsWith("64"));
                }
                // The OK handler is called directly with a null event instead of through a button
                // click.
                oController.ok(null);
                return null;
            });

            PreferencesService oPreferences = oContext.getBean(PreferencesService.class);
            assertEquals(120, oPreferences.getMidiThrottle());
            // The throttle is checked both as stored and as applied to the MIDI bean, since OK has
            // to do both.
            assertEquals(120, oContext.getBean(MIDI.class).getThrottlePeriod());
            assertTrue(oPreferences.is64Voices());
            assertFalse(oPreferences.getKnobOnMouseWheel());
            assertEquals("FS1R stand-in", oPreferences.getMidiInputName());

            // A fresh controller shows 120, so the slider reads its value from the stored
            // preferences.
            Parent oAgain = openPreferences(oConfig.preferencesController());
            assertEquals(120, Fx.find(oAgain, Slider.class).get(0).getValue());
            Parent oPerformance = Fx.load("/fxml/Performance.fxml", oConfig.performanceController(), ControllerTask.GET_CURRENT);
            // Part 1 of the stand-in is on "--"; under Int, its list holds the 64 internal voices.
            Fx.call(() -> {
                Fx.find(oPerformance, ListControl.class).get(0).getSelectionModel().select(1);
                return null;
            });
            // 64 because the 64-voice preference was just set; without it the Int bank would list
            // 128 programs.
            assertEquals(64, Fx.find(oPerformance, ProgramListControl.class).get(0).getItems().size());
            // No scroll handler is set on the first knob because the mouse-wheel option was turned
            // off.
            assertNull(Fx.find(oPerformance, KnobControl.class).get(0).getOnScroll());
        }
        // After a restart, the stored throttle is the one in force.
        try (AnnotationConfigApplicationContext oRestarted = Fx.context(true)) {
            // The new context reads the throttle from the preferences node, which is cleared only
            // after the test ends.
            assertEquals(120, oRestarted.getBean(MIDI.class).getThrottlePeriod());
        }
    }

    @Test
    void okWithNoDeviceChosenKeepsTheDevicesAndStoresTheRest() throws Exception {
        try (AnnotationConfigApplicationContext oContext = Fx.context(true)) {
            PreferencesController oController = oContext.getBean(SpringConfig.class).preferencesController();
            Parent oRoot = openPreferences(oController);
            MIDI oMidi = oContext.getBean(MIDI.class);
            // Kept so that assertSame below can check, by identity, that OK left the receiver
            // device unchanged.
            Object oInput = oMidi.getCurrentReceiverDevice();
            // As when no MIDI device exists: both boxes have nothing selected.
            Fx.call(() -> {
                Fx.find(oRoot, ChoiceBox.class).forEach(aBox -> aBox.getSelectionModel().clearSelection());
                Fx.find(oRoot, Slider.class).get(0).setValue(80);
                oController.ok(null);
                return null;
            });
            // The throttle is stored even though both device boxes were empty.
            assertEquals(80, oContext.getBean(PreferencesService.class).getMidiThrottle());
            assertSame(oInput, oMidi.getCurrentReceiverDevice());
        }
    }

    @Test
    void aboutShowsItsPage() throws Exception {
        WebView oView = Fx.call(() -> {
            Parent oRoot = new FXMLLoader(getClass().getResource("/fxml/About.fxml")).load();
            return Fx.find(oRoot, WebView.class).get(0);
        });
        // The location is a full URL, so only its ending is compared.
        assertTrue(Fx.call(() -> oView.getEngine().getLocation()).endsWith("/about/index.html"));
    }
}
