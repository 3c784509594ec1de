// Stand-in for HoloEverywhere 2.x's org.holoeverywhere.app.Activity, which no registry serves:
// only the members this app calls, on support-v4's FragmentActivity and the framework action bar.
package org.holoeverywhere.app;

import android.app.ActionBar;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;

public class Activity extends FragmentActivity {
    private LayoutInflater mInflater;

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }

    public Context getSupportActionBarContext() {
        return getActionBar().getThemedContext();
    }

    public SharedPreferences getDefaultSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /** LAYOUT_INFLATER_SERVICE is a holo LayoutInflater; the window inflates with it too. */
    @Override
    public Object getSystemService(String name) {
        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (mInflater == null) {
                mInflater = new LayoutInflater((android.view.LayoutInflater) super.getSystemService(name), this);
            }
            return mInflater;
        }
        return super.getSystemService(name);
    }

    /**
     * The framework's own handling of {@code <fragment>} only knows framework fragments; hand the
     * tag to FragmentActivity, which makes support fragments.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if ("fragment".equals(name)) {
            return onCreateView(name, context, attrs);
        }
        return super.onCreateView(parent, name, context, attrs);
    }
}
