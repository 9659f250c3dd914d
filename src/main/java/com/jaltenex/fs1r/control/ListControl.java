/*
 * Binds a list view to a parameter whose value is the selected row index. Choosing a row stores
 * the index in the model and sends it, and a patch update selects and scrolls to the row the model
 * value names.
 */
package com.jaltenex.fs1r.control;

import com.jaltenex.fs1r.midi.ParameterSender;
import com.jaltenex.fs1r.model.ParameterModel;
import com.jaltenex.fs1r.model.PatchUpdateListener;

import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.ListView;

public class ListControl<T> extends ListView<T> {

    protected final ParameterModel parameterModel;
    /**
     * Empty when no sender is given; ProgramListControl removes this listener and uses both fields
     * itself.
     */
    protected final Optional<ParameterSender> parameterSender;

    protected final ChangeListener<Number> changeListener = new ChangeListener<Number>() {
        @Override
        public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            int oIntValue = newValue.intValue();
            // Every row, the first included, reaches the model and sender; clearing the selection
            // changes nothing.
            if (oIntValue >= 0) {
                parameterModel.set(oIntValue);
                parameterSender.ifPresent((aSender) -> aSender.send(oIntValue));
            }
        }
    };

    public ListControl(ObservableList<T> items, ParameterModel aParameterModel, ParameterSender aParameterSender) {
        super(items);

        parameterModel = aParameterModel;
        parameterSender = Optional.ofNullable(aParameterSender);

        aParameterModel.addPatchUpdateListener(new PatchUpdateListener() {
            @Override
            public void mustUpdate() {
                // No selection is made at construction, so the list shows none until the first
                // patch update; reselecting here fires the listener, which writes and sends the
                // index when it changed.
                int oIndex = aParameterModel.get();
                getSelectionModel().select(oIndex);
                scrollTo(oIndex);
            }
        });

        getSelectionModel().selectedIndexProperty().addListener(changeListener);
    }
}
