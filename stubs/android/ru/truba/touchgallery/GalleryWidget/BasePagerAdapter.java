// Stand-in for TouchGallery's ru.truba.touchgallery.GalleryWidget.BasePagerAdapter, which no
// registry serves: the app uses only its listener (its own pager adapters tell it the page).
package ru.truba.touchgallery.GalleryWidget;

/**
 * TouchGallery's class is a PagerAdapter that fires this listener; this stub is no adapter and
 * never calls it.
 */
public class BasePagerAdapter {
    public interface OnItemChangeListener {
        void onItemChange(int currentPosition);
    }
}
