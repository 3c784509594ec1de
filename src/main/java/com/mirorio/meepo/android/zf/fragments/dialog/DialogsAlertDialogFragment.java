/*
 * Each onCreateDialog call builds a fresh alert: the logo icon is set first, then prepareBuilder
 * runs, then the dialog is created. Because the subclass hook runs after the icon is set, a
 * subclass may still replace it.
 */
package com.mirorio.meepo.android.zf.fragments.dialog;

import android.os.Bundle;

import com.mirorio.meepo.android.zf.R;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.DialogFragment;

/**
 * An alert dialog with the app icon; subclasses fill in title, message and buttons in
 * prepareBuilder.
 */
public abstract class DialogsAlertDialogFragment extends DialogFragment {

    public DialogsAlertDialogFragment() {
        // Set in the constructor, before any dialog can be built, so the fragment is shown as an
        // AlertDialog.
        setDialogType(DialogType.AlertDialog);
    }

    public AlertDialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
        builder.setIcon(R.drawable.meepologo);
        prepareBuilder(builder);
        return builder.create();
    }

    protected abstract void prepareBuilder(AlertDialog.Builder builder);
}
