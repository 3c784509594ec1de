// Stand-in for HoloEverywhere 2.x's org.holoeverywhere.app.Dialog, which no registry serves. The
// app only names it as the type of the AlertDialog its fragments build, so it sits on the
// framework's AlertDialog, which draws title, message, view and buttons.
package org.holoeverywhere.app;

import android.content.Context;

public class Dialog extends android.app.AlertDialog {
    protected Dialog(Context context, int theme) {
        super(context, theme);
    }
}
