/*
 * Binds a choice box to a parameter whose value is derived from the selected index, optionally
 * through a ValueMapper. Selecting an item maps the index to a value, stores it in the model and
 * sends it. A patch update reverse-maps the model value to an index and selects it.
 */
package com.jaltenex.fs1r.control;

import com.jaltenex.fs1r.midi.ParameterSender;
import com.jaltenex.fs1r.model.ParameterModel;
import com.jaltenex.fs1r.model.PatchUpdateListener;
import com.jaltenex.fs1r.model.ValueMapper;

import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ChoiceBox;

public class ChoiceControl<T> extends ChoiceBox<T> {

    private ValueMapper valueMapper;
    private final ParameterModel parameterModel;
    private final Optional<ParameterSender> parameterSender;

    private final ChangeListener<Number> changeListener = new ChangeListener<Number>() {
        @Override
        public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            int oIntValue = mapValue(newValue.intValue());
            // A negative result, such as the index -1 of a cleared selection with no mapper, is
            // ignored.
            if (oIntValue >= 0) {
                parameterModel.set(oIntValue);
                parameterSender.ifPresent((aSender) -> aSender.send(oIntValue));
            }
        }
    };

    public ChoiceControl(ObservableList<T> items, ParameterModel aParameterModel, ParameterSender aParameterSender) {
        super(items);

        parameterModel = aParameterModel;
        parameterSender = Optional.ofNullable(aParameterSender);

        aParameterModel.addPatchUpdateListener(new PatchUpdateListener() {
            @Override
            public void mustUpdate() {
                int oIndex = reverseMapValue(aParameterModel.get());
                getSelectionModel().select(oIndex);
            }
        });

        getSelectionModel().selectedIndexProperty().addListener(changeListener);

        // The mapper is still null here, so the raw model value is used as the index; since the
        // listener is already attached, this first selection also writes and sends the value.
        int oIndex = reverseMapValue(aParameterModel.get());
        getSelectionModel().select(oIndex);
    }

    public void setNewItems(ObservableList<T> aItems) {
        int oSelectedIndex = getSelectionModel().getSelectedIndex();
        // Detached so the selection change caused by swapping items reaches neither model nor
        // sender; the old index is then reselected with the listener attached, so a changed index
        // is written and sent again.
        getSelectionModel().selectedIndexProperty().removeListener(changeListener);

        setItems(aItems);

        getSelectionModel().selectedIndexProperty().addListener(changeListener);
        getSelectionModel().select(oSelectedIndex);
    }

    public void clearItems() {
        // The listener stays attached here, so any selection change this causes goes through
        // mapValue.
        setItems(FXCollections.observableArrayList());
    }

    private int mapValue(int aValue) {
        if (valueMapper != null) {
            return valueMapper.mapValue(aValue);
        }
        return aValue;
    }

    private int reverseMapValue(int aValue) {
        if (valueMapper != null) {
            return valueMapper.reverseMapValue(aValue);
        }
        return aValue;
    }

    public void setValueMapper(ValueMapper aValueMapper) {
        valueMapper = aValueMapper;
    }
}
