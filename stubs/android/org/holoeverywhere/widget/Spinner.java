// Stand-in for HoloEverywhere 2.x's org.holoeverywhere.widget.Spinner, which no registry serves:
// the framework widget, plus the member this app calls.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class Spinner extends android.widget.Spinner {
    public Spinner(Context context) {
        super(context);
    }

    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Spinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The holo listener gets no parent view (this spinner is no holo AdapterView). */
    public void setOnItemSelectedListener(final AdapterView.OnItemSelectedListener listener) {
        setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // HoloEverywhere's Spinner passes itself as the parent; here a listener can rely
                // only on view, position and id.
                listener.onItemSelected(null, view, position, id);
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
                listener.onNothingSelected(null);
            }
        });
    }
}
