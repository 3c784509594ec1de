// Stand-in for HoloEverywhere 2.x's org.holoeverywhere.app.TabSwipeInterface, which no registry
// serves: only the listener this app implements.
package org.holoeverywhere.app;

public interface TabSwipeInterface {
    interface OnTabSelectedListener {
        void onTabSelected(int position);
    }
}
