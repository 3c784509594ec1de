// Stand-in for HoloEverywhere 2.x's org.holoeverywhere.widget.Toast, which no registry serves:
// the app calls only what the framework Toast has (makeText, LENGTH_SHORT, show).
package org.holoeverywhere.widget;

import android.content.Context;

public class Toast extends android.widget.Toast {
    public Toast(Context context) {
        super(context);
    }
}
