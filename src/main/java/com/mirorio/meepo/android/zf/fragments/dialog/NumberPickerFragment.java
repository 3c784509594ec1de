/*
 * A base for number-choosing dialogs. Every onCreateDialog call makes a new NumberPicker as the
 * dialog's view and adds a Cancel button with no listener. The subclass's prepareBuilder runs
 * last, and the builder then creates the dialog.
 */
package com.mirorio.meepo.android.zf.fragments.dialog;

import android.os.Bundle;
import android.widget.NumberPicker;

import com.mirorio.meepo.android.zf.R;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.DialogFragment;

/**
 * A dialog choosing a number with numberPicker. numberPicker exists before prepareBuilder runs;
 * subclasses set its range and value, the title and the OK button there. Cancel just closes.
 */
public abstract class NumberPickerFragment extends DialogFragment {

    /**
     * Null until onCreateDialog runs, and replaced by a new picker each time the dialog is
     * rebuilt, so subclasses should read it from the dialog's own button handlers.
     */
    protected NumberPicker numberPicker;

    public NumberPickerFragment() {
        setDialogType(DialogType.AlertDialog);
    }

    public AlertDialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
        builder.setIcon(R.drawable.meepologo);
        numberPicker = new NumberPicker(getSupportActivity());
        builder.setView(numberPicker);
        // A null listener means the button only dismisses the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        // Called after the picker and Cancel exist, so the subclass can configure the picker and
        // still replace the Cancel button.
        prepareBuilder(builder);
        return builder.create();
    }

    protected abstract void prepareBuilder(AlertDialog.Builder builder);
}
