// Stand-in for HoloEverywhere 2.x's org.holoeverywhere.LayoutInflater, which no registry serves:
// only the members this app calls. Activities hand it out for LAYOUT_INFLATER_SERVICE.
package org.holoeverywhere;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LayoutInflater extends android.view.LayoutInflater {
    private static final String[] PREFIXES = { "android.widget.", "android.webkit.", "android.app." };

    /** Copies the original's factories, so the activity still inflates {@code <fragment>} tags. */
    public LayoutInflater(android.view.LayoutInflater original, Context newContext) {
        super(original, newContext);
    }

    public static View inflate(Context context, int resource) {
        return from(context).inflate(resource, null);
    }

    public View inflate(int resource) {
        return inflate(resource, null);
    }

    @Override
    public android.view.LayoutInflater cloneInContext(Context newContext) {
        return new LayoutInflater(this, newContext);
    }

    /** Bare tags (TextView, ImageView, ...) are looked up in the framework's packages. */
    @Override
    protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
        for (String prefix : PREFIXES) {
            try {
                return createView(name, prefix, attrs);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        return super.onCreateView(name, attrs);
    }
}
