/*
 * A ListControl whose items are PerformanceController.Program entries carrying both a bank and an
 * index. With the bank arguments, picking a program stores and sends the bank number and then the
 * program index. The other constructor keeps ListControl's index behaviour.
 */
package com.jaltenex.fs1r.control;

import com.jaltenex.fs1r.PerformanceController;
import com.jaltenex.fs1r.midi.ParameterSender;
import com.jaltenex.fs1r.model.ParameterModel;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

public class ProgramListControl<T> extends ListControl<T> {

    private ListControl<String> bankControl;

    public ProgramListControl(ObservableList<T> items, ParameterModel aParameterModel, ParameterSender aParameterSender) {
        super(items, aParameterModel, aParameterSender);
    }

    public ProgramListControl(ObservableList<T> items,
            ParameterModel aProgramParameterModel,
            ParameterSender aProgramParameterSender,
            ParameterModel aBankParameterModel,
            ParameterSender aBankParameterSender,
            ListControl<String> aBankControl) {
        super(items, aProgramParameterModel, aProgramParameterSender);
        bankControl = aBankControl;

        // replace old changeListener by a new specific function
        getSelectionModel().selectedIndexProperty().removeListener(changeListener);
        getSelectionModel().selectedItemProperty().addListener(new ChangeListener<T>() {
            @Override
            public void changed(ObservableValue<? extends T> observable, T oldValue, T newValue) {
                // Items must be Program instances or this cast throws; a null item, as from a
                // cleared selection, is ignored.
                PerformanceController.Program oProgram = (PerformanceController.Program) newValue;
                if (oProgram != null) {
                    // Program banks count from 0 while the bank value sent counts from 1, so bank
                    // 0 goes out as 1. The bank sender is called directly, so it must not be null.
                    int oBankNumber = oProgram.bank + 1;
                    aBankParameterModel.set(oBankNumber);
                    aBankParameterSender.send(oBankNumber);
                    parameterModel.set(oProgram.index);
                    parameterSender.ifPresent((aSender) -> aSender.send(oProgram.index));
                }
            }
        });
    }
}
