/*
 * Shows an error alert with the app logo, the error title and the text passed to setErrMsg; its
 * single OK button has no listener, so tapping it just dismisses the dialog.
 */
package com.mirorio.meepo.android.zf.fragments.dialog;

import android.os.Bundle;

import com.mirorio.meepo.android.zf.R;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.DialogFragment;

public class DialogsErrorDialogFragment extends DialogFragment {

    private String errMsg;

    public void setErrMsg(String _errMsg) {
        errMsg = _errMsg;
    }

    public DialogsErrorDialogFragment() {
        setDialogType(DialogType.AlertDialog);
    }

    public AlertDialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
        builder.setTitle(R.string.meepo);
        builder.setIcon(R.drawable.meepologo);
        // This second setTitle replaces the meepo title set above, so the dialog shows the error
        // string as its title.
        builder.setTitle(R.string.error);
        builder.setMessage(errMsg);
        builder.setNegativeButton(android.R.string.ok, null);
        return builder.create();
    }

    protected void prepareBuilder(AlertDialog.Builder builder) {
    }
}
