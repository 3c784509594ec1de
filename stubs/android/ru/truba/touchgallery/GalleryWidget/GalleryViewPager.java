// Stand-in for TouchGallery's ru.truba.touchgallery.GalleryWidget.GalleryViewPager, which no
// registry serves: a support ViewPager that knows the image on the current page.
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ru.truba.touchgallery.TouchView.TouchImageView;

public class GalleryViewPager extends ViewPager {
    /** Set by the pager adapter's setPrimaryItem. */
    public TouchImageView mCurrentView;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** While the current image is zoomed, drags move the image instead of turning the page. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // TouchGallery still turns the page once a zoomed image reaches its edge; here any zoom
        // blocks paging until reset.
        if (mCurrentView != null && mCurrentView.isZoomed()) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }
}
