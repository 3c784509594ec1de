// Stand-in for HoloEverywhere 2.x's org.holoeverywhere.preference.SharedPreferences, which no
// registry serves: the app uses only what android.content.SharedPreferences declares.
package org.holoeverywhere.preference;

public interface SharedPreferences extends android.content.SharedPreferences {
}
