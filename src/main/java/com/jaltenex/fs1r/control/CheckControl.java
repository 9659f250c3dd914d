/*
 * Binds a check box to a one-bit parameter. Ticking it writes 1 or 0 into the model and sends that
 * value if a sender was given, and a patch update sets the tick from the model.
 */
package com.jaltenex.fs1r.control;

import com.jaltenex.fs1r.midi.BitParameterSender;
import com.jaltenex.fs1r.model.BitParameterModel;
import com.jaltenex.fs1r.model.PatchUpdateListener;

import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBox;

public class CheckControl extends CheckBox {

    private final BitParameterModel model;
    /**
     * Empty when no sender is passed, so the box then only updates the model.
     */
    private final Optional<BitParameterSender> sender;

    private final ChangeListener<Boolean> changeListener = new ChangeListener<Boolean>() {
        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            model.set((newValue) ? 1 : 0);
            sender.ifPresent((aSender) -> aSender.send(model.get()));
        }
    };

    public CheckControl(String aTitle, BitParameterModel aBitParameterModel, BitParameterSender aParameterSender) {
        super(aTitle);

        model = aBitParameterModel;
        sender = Optional.ofNullable(aParameterSender);

        model.addPatchUpdateListener(new PatchUpdateListener() {
            @Override
            public void mustUpdate() {
                // When this flips the tick, the change listener writes the value back and sends it
                // again; any model value other than 1 shows as unticked.
                setSelected(model.get() == 1);
            }
        });

        selectedProperty().addListener(changeListener);
    }
}
