// Stand-in for HoloEverywhere 2.x's org.holoeverywhere.widget.AdapterView, which no registry
// serves: only its listener, which the app implements for Spinner.
package org.holoeverywhere.widget;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;

public abstract class AdapterView<T extends Adapter> extends android.widget.AdapterView<T> {
    public AdapterView(Context context) {
        super(context);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(AdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(AdapterView<?> parent);
    }
}
