/*
 * Shows a fixed alert with the logo, the update_file title and the update_file_state message. Its
 * OK button has no listener, so tapping it only dismisses the alert, and nothing needs to be set
 * before it is shown.
 */
package com.mirorio.meepo.android.zf.fragments.dialog;

import android.os.Bundle;

import com.mirorio.meepo.android.zf.R;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.DialogFragment;

public class UpdateAlertDialogFragment extends DialogFragment {


    public UpdateAlertDialogFragment() {
        setDialogType(DialogType.AlertDialog);
    }

    public AlertDialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
        builder.setIcon(R.drawable.meepologo);
        builder.setTitle(R.string.update_file);
        builder.setMessage(R.string.update_file_state);
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
