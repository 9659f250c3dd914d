/*
 * Mutes one knob. Ticking saves its value, drops it to its minimum and disables it together with a
 * second knob; unticking enables both again and restores the saved value.
 */
package com.jaltenex.fs1r.control;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.CheckBox;

public class MuteCheckBox extends CheckBox {

    /**
     * Knob value saved on mute and written back on unmute.
     */
    private int level;
    private KnobControl knobControl;
    private KnobControl mainControl;

    public MuteCheckBox(String aTitle, KnobControl aVoiceControl, KnobControl aMainControl) {
        super(aTitle);
        knobControl = aVoiceControl;
        mainControl = aMainControl;

        setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (isSelected()) {
                    // The value is read before it is set to the minimum; otherwise unmuting would
                    // restore the minimum.
                    level = knobControl.valueProperty().getValue();
                    knobControl.setDisable(true);
                    mainControl.setDisable(true);
                    knobControl.setValue(knobControl.getMinValue());
                    knobControl.redraw();
                } else {
                    knobControl.setDisable(false);
                    mainControl.setDisable(false);
                    knobControl.setValue(level);
                    knobControl.redraw();
                }
            }
        });
    }
}
