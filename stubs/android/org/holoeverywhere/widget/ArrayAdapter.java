// Stand-in for HoloEverywhere 2.x's org.holoeverywhere.widget.ArrayAdapter, which no registry
// serves: only the constructor this app calls.
package org.holoeverywhere.widget;

import android.content.Context;

public class ArrayAdapter<T> extends android.widget.ArrayAdapter<T> {
    public ArrayAdapter(Context context, int textViewResourceId, T[] objects) {
        super(context, textViewResourceId, objects);
    }
}
