/*
 * A vertical slider bound to one parameter: moving it stores the value in the model and sends it,
 * and a patch update moves it to the model's value.
 */
package com.jaltenex.fs1r.control;

import com.jaltenex.fs1r.midi.ParameterSender;
import com.jaltenex.fs1r.model.ParameterModel;
import com.jaltenex.fs1r.model.PatchUpdateListener;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Orientation;
import javafx.scene.control.Slider;

public class SliderControl extends Slider {

    public SliderControl(int aMin, int aMax, ParameterModel aParameterModel, ParameterSender aParameterSender) {
        setMin(aMin);
        setMax(aMax);
        // Set before the value listener exists, so the starting value is neither stored nor sent.
        setValue(aParameterModel.get());
        setOrientation(Orientation.VERTICAL);

        aParameterModel.addPatchUpdateListener(new PatchUpdateListener() {
            @Override
            public void mustUpdate() {
                setValue(aParameterModel.get());
            }
        });

        valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // The slider's double value is cut to an int, so 63.7 is stored and sent as 63;
                // the sender is used directly and must not be null.
                int oValue = newValue.intValue();
                aParameterModel.set(oValue);
                aParameterSender.send(oValue);
            }
        });
    }
}
