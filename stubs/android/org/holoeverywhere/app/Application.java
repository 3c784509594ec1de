// Stand-in for HoloEverywhere 2.x's org.holoeverywhere.app.Application, which no registry serves:
// only the members this app calls.
package org.holoeverywhere.app;

import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;

public class Application extends android.app.Application {
    public SharedPreferences getDefaultSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }
}
