// Stand-in for HoloEverywhere 2.x's org.holoeverywhere.app.DialogFragment, which no registry
// serves: only the members this app calls, on support-v4's DialogFragment.
package org.holoeverywhere.app;

import android.content.Context;

import org.holoeverywhere.LayoutInflater;

public class DialogFragment extends android.support.v4.app.DialogFragment {
    public enum DialogType {
        AlertDialog
    }

    /** Every dialog here comes from onCreateDialog, so the type changes nothing. */
    public void setDialogType(DialogType type) {
    }

    public Activity getSupportActivity() {
        return (Activity) getActivity();
    }

    public LayoutInflater getLayoutInflater() {
        return (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public Object getSystemService(String name) {
        return getSupportActivity().getSystemService(name);
    }
}
