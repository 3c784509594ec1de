// Stand-in for HoloEverywhere 2.x's org.holoeverywhere.ThemeManager, which no registry serves:
// only the members this app calls.
package org.holoeverywhere;

public final class ThemeManager {
    /** Holo light with a dark action bar. */
    public static final int MIXED = 1;

    private ThemeManager() {
    }

    /**
     * The manifest already gives every activity @android:style/Theme.Holo.Light.DarkActionBar,
     * which is the MIXED theme, so there is nothing left to apply.
     */
    public static void setDefaultTheme(int theme) {
    }
}
