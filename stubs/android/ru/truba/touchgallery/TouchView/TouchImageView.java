// Stand-in for TouchGallery's ru.truba.touchgallery.TouchView.TouchImageView, which no registry
// serves: an ImageView that pinch and double tap zoom, a drag moves while zoomed, and
// resetScale undoes.
package ru.truba.touchgallery.TouchView;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
    /** The scale type before zooming; null while not zoomed. */
    private ScaleType mUnzoomedType;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // No minimum or maximum scale is applied, unlike TouchGallery's view, which keeps
                // the zoom within limits.
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (isZoomed()) {
                    resetScale();
                } else {
                    zoom(2f, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (isZoomed()) {
                    Matrix matrix = new Matrix(getImageMatrix());
                    // The translation is not clamped, so the image can be dragged fully off the
                    // view; TouchGallery keeps it within bounds.
                    matrix.postTranslate(-distanceX, -distanceY);
                    setImageMatrix(matrix);
                }
                return true;
            }
        });
    }

    public boolean isZoomed() {
        return mUnzoomedType != null;
    }

    public void resetScale() {
        if (mUnzoomedType != null) {
            setScaleType(mUnzoomedType);
            mUnzoomedType = null;
        }
    }

    private void zoom(float factor, float x, float y) {
        Matrix matrix = new Matrix(getImageMatrix());
        if (mUnzoomedType == null) {
            mUnzoomedType = getScaleType();
            setScaleType(ScaleType.MATRIX);
        }
        matrix.postScale(factor, factor, x, y);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }
}
