// Stand-in for HoloEverywhere 2.x's org.holoeverywhere.app.ProgressDialog, which no registry
// serves: only the members this app calls.
package org.holoeverywhere.app;

import android.content.Context;

public class ProgressDialog extends android.app.ProgressDialog {
    public ProgressDialog(Context context) {
        super(context);
    }
}
