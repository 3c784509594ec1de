/*
 * Builds a one-button alert showing the app logo, the file_save title and the text last passed to
 * setMsg; OK has no listener, so it only closes the dialog.
 */
package com.mirorio.meepo.android.zf.fragments.dialog;

import android.os.Bundle;

import com.mirorio.meepo.android.zf.R;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.DialogFragment;

public class CopyFileDialogFragment extends DialogFragment {
    String msg;

    /**
     * Call before the dialog is built, because onCreateDialog reads msg only at that moment.
     */
    public void setMsg(String _msg) {
        msg = _msg;
    }

    public CopyFileDialogFragment() {
        setDialogType(DialogFragment.DialogType.AlertDialog);
    }


    public AlertDialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
        builder.setIcon(R.drawable.meepologo);
        builder.setTitle(R.string.file_save);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
