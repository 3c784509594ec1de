/*
 * A base for one-line text dialogs. Every onCreateDialog call makes a new single-line EditText as
 * the view and adds a Cancel button that only dismisses. The subclass's prepareBuilder runs last,
 * so it can prefill the field or set a hint before the dialog is created.
 */
package com.mirorio.meepo.android.zf.fragments.dialog;

import android.os.Bundle;
import android.widget.EditText;

import com.mirorio.meepo.android.zf.R;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.DialogFragment;

/**
 * A dialog asking for one line of text in mEditText. mEditText exists before prepareBuilder
 * runs; subclasses set title, hint or text and the OK button there. Cancel just closes.
 */
public abstract class TextPickerFragment extends DialogFragment {

    /**
     * Null until onCreateDialog runs; each rebuild of the dialog replaces it with a new field.
     */
    protected EditText mEditText;

    public TextPickerFragment() {
        setDialogType(DialogType.AlertDialog);
    }

    public AlertDialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
        builder.setIcon(R.drawable.meepologo);
        mEditText = new EditText(getSupportActivity());
        // Single line, so pressing Enter does not put a newline into the entered value.
        mEditText.setSingleLine();
        builder.setView(mEditText);
        builder.setNegativeButton(android.R.string.cancel, null);
        // Runs after the field and Cancel are in place, so the subclass sees a ready field and may
        // override Cancel.
        prepareBuilder(builder);
        return builder.create();
    }

    protected abstract void prepareBuilder(AlertDialog.Builder builder);
}
