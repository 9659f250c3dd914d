/*
 * Wraps a Knob so it edits one parameter. The builder methods configure it, and build() links it
 * both ways to the model. Each knob value change is stored in the model and sent if a sender
 * exists, and a patch update pushes the model value back into the knob.
 */
package com.jaltenex.fs1r.control;

import com.jaltenex.fs1r.midi.ParameterSender;
import com.jaltenex.fs1r.model.ParameterModel;
import com.jaltenex.fs1r.model.PatchUpdateListener;
import com.jaltenex.javafx.control.Knob;

import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class KnobControl extends Knob {

    protected final Optional<ParameterSender> sender;
    protected final ParameterModel model;

    public KnobControl(String aTitle, int aMin, int aMax, ParameterModel aParameterModel, ParameterSender aParameterSender) {
        super(aTitle, 16.0);

        setMinValue(aMin);
        setMaxValue(aMax);

        sender = Optional.ofNullable(aParameterSender);
        model = aParameterModel;
    }

    /**
     * The builder methods return this so calls can chain before build().
     */
    public KnobControl centered(boolean aBool) {
        super.setCentered(aBool);
        return this;
    }

    public KnobControl defaultValue(int aValue) {
        super.setDefaultValue(aValue);
        return this;
    }

    @Override
    public KnobControl displayOffset(int aValue) {
        super.displayOffset(aValue);
        return this;
    }

    @Override
    public final KnobControl build() {
        model.addPatchUpdateListener(getPatchUpdateListener());
        valueProperty().addListener(getValuePropertyChangeListener());
        super.build();
        setValue(model.get());
        return this;
    }

    @Override
    public Knob setValue(int aValue) {
        super.setValue(aValue);
        return this;
    }
    
    public Knob setValueNoMemento(int aValue) {
        super.setValue(aValue);
        return this;
    }

    public PatchUpdateListener getPatchUpdateListener() {
        return new PatchUpdateListener() {
            @Override
            public void mustUpdate() {
                setValue(model.get());
            }
        };
    }

    protected ChangeListener<Number> getValuePropertyChangeListener() {
        return new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // intValue truncates the numeric value, and the sent value is read back from the
                // model rather than taken from newValue.
                model.set(newValue.intValue());
                sender.ifPresent((aSender) -> aSender.send(model.get()));
            }
        };
    }
}
