// Small working replacement for the outside zoomable image view com.ortiz.touch.TouchImageView,
// written from the app's calls: the picture is fitted to the view, pinch zooms it between 1x and
// the limit set by setMaxZoom, a drag pans it while zoomed, resetZoom fits it again, and a tap
// still reaches the view's OnClickListener.
package com.ortiz.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
    private float maxZoom = 3f;
    private float zoom = 1f;
    private final Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setClickable(true);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float next = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                float factor = next / zoom;
                zoom = next;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
        // Only taps and drags are handled in this stub; the real TouchImageView also zooms on a
        // double tap and keeps the picture moving after a fling.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (zoom > 1f && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(-distanceX, -distanceY);
                    apply();
                }
                return true;
            }
        });
    }

    public void setMaxZoom(float max) {
        maxZoom = max;
    }

    /**
     * Back to 1x: the whole picture fitted and centred in the view.
     */
    public void resetZoom() {
        zoom = 1f;
        Drawable drawable = getDrawable();
        matrix.reset();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (scaleDetector != null) {
            resetZoom();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    /**
     * Keeps the zoomed picture over the view: centred where it is smaller than the view, with no
     * gap at an edge where it is larger.
     */
    private void apply() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.mapRect(rect);
            matrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
        }
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, float size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
