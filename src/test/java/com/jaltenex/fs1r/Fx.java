package com.jaltenex.fs1r;

import com.jaltenex.fs1r.midi.MIDI;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Test helpers: the JavaFX thread, the program's Spring context, tabs loaded as MainController
 * loads them, and what the FS1R stand-in prints.
 */
final class Fx {

    static {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test class
        }
        Platform.setImplicitExit(false);
    }

    private Fx() {
    }

    /** Runs aTask on the JavaFX thread and returns its result. */
    static <T> T call(Callable<T> aTask) throws Exception {
        if (Platform.isFxApplicationThread()) {
            return aTask.call();
        }
        FutureTask<T> oTask = new FutureTask<>(aTask);
        Platform.runLater(oTask);
        return oTask.get(60, TimeUnit.SECONDS);
    }

    /**
     * The program's Spring context; with aStandIn, MIDI is started as MainApp and MainController
     * start it.
     */
    static AnnotationConfigApplicationContext context(boolean aStandIn) {
        AnnotationConfigApplicationContext oContext = new AnnotationConfigApplicationContext(SpringConfig.class);
        if (aStandIn) {
            oContext.getBean(MIDI.class).init();
            oContext.getBean(MIDI.class).setMidiSentEnabled(true);
        }
        return oContext;
    }

    /** Loads a tab's FXML with its controller as MainController does, on the JavaFX thread. */
    static Parent load(String aFxml, AbstractController aController, ControllerTask aTask) throws Exception {
        aController.setInitTask(aTask);
        return call(() -> {
            FXMLLoader oLoader = new FXMLLoader(Fx.class.getResource(aFxml));
            oLoader.setController(aController);
            return oLoader.load();
        });
    }

    /** The nodes of class aType below aRoot, in layout order. */
    static <T> List<T> find(Node aRoot, Class<T> aType) {
        List<T> oFound = new ArrayList<>();
        if (aType.isInstance(aRoot)) {
            oFound.add(aType.cast(aRoot));
        }
        if (aRoot instanceof ScrollPane) {
            oFound.addAll(find(((ScrollPane) aRoot).getContent(), aType));
        } else if (aRoot instanceof Parent) {
            for (Node oChild : ((Parent) aRoot).getChildrenUnmodifiable()) {
                oFound.addAll(find(oChild, aType));
            }
        }
        return oFound;
    }

    /** The titled pane of GUIBuilder named aTitle below aRoot. */
    static Node pane(Node aRoot, String aTitle) {
        return find(aRoot, BorderPane.class).stream()
                .filter(aPane -> aPane.getTop() instanceof Label && aTitle.equals(((Label) aPane.getTop()).getText()))
                .findFirst().get();
    }

    /** What is printed on standard output while aAction runs on the JavaFX thread and the throttle sends. */
    static String printed(Callable<?> aAction) throws Exception {
        PrintStream oOut = System.out;
        ByteArrayOutputStream oBytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(oBytes, true));
        try {
            call(aAction);
            Thread.sleep(300);
        } finally {
            System.setOut(oOut);
        }
        return oBytes.toString();
    }
}
