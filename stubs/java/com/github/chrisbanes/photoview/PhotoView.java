// Stand-in for PhotoView (com.github.chrisbanes.photoview, not served by a registry this build
// uses): an ImageView that fits its picture and zooms it with pinch and double-tap (min -> mid ->
// max -> min), pans it when zoomed, and takes a zoom from code with setScale.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    private static final int ZOOM_DURATION = 200;

    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mDisplayRect = new RectF();
    private final float[] mValues = new float[9];
    private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();

    private float mMinScale = 1.0f;
    private float mMidScale = 1.75f;
    private float mMaxScale = 3.0f;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private boolean mReady;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                    return false;
                }
                float target = clamp(getScale() * factor);
                factor = target / getScale();
                mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                checkAndDisplayMatrix();
                return true;
            }
        });
        // Unlike PhotoView, no fling is handled here, so a pan stops when the finger lifts and has
        // no momentum.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (mScaleDetector.isInProgress()) {
                    return false;
                }
                mSuppMatrix.postTranslate(-dx, -dy);
                checkAndDisplayMatrix();
                // While zoomed in, the parent (a pager, a list) must not take the drag.
                ViewParent parent = getParent();
                if (parent != null) {
                    // Unlike PhotoView, which gives the drag back to the parent once the picture
                    // is scrolled to an edge, this stub keeps the parent from intercepting for as
                    // long as the scale is above the minimum, even at an edge.
                    parent.requestDisallowInterceptTouchEvent(getScale() > mMinScale);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                if (scale < mMidScale) {
                    setScale(mMidScale, e.getX(), e.getY(), true);
                } else if (scale < mMaxScale) {
                    setScale(mMaxScale, e.getX(), e.getY(), true);
                } else {
                    setScale(mMinScale, e.getX(), e.getY(), true);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
        mReady = true;
        updateBaseMatrix();
    }

    /**
     * PhotoView itself accepts the other scale types, with FIT_CENTER as its default, and refuses
     * MATRIX. This stub does the reverse: it always stays on MATRIX and drops whatever type is
     * passed in.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        // Zoom works through the image matrix; any other scale type is ignored.
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateBaseMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateBaseMatrix();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        updateBaseMatrix();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            updateBaseMatrix();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        boolean handled = mScaleDetector.onTouchEvent(event);
        handled |= mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
        return handled || super.onTouchEvent(event);
    }

    /**
     * Zoom levels for double-tap and the pinch limits; they must strictly increase.
     */
    public void setScaleLevels(float minimumScale, float mediumScale, float maximumScale) {
        if (minimumScale >= mediumScale || mediumScale >= maximumScale) {
            throw new IllegalArgumentException("Scale levels must be minimum < medium < maximum");
        }
        mMinScale = minimumScale;
        mMidScale = mediumScale;
        mMaxScale = maximumScale;
    }

    public void setScale(float scale, boolean animate) {
        setScale(scale, getRight() / 2f, getBottom() / 2f, animate);
    }

    public void setScale(float scale, float focalX, float focalY, boolean animate) {
        if (scale < mMinScale || scale > mMaxScale) {
            throw new IllegalArgumentException("Scale must be within the range of minScale and maxScale");
        }
        if (animate) {
            post(new AnimatedZoom(getScale(), scale, focalX, focalY));
        } else {
            mSuppMatrix.setScale(scale, scale, focalX, focalY);
            checkAndDisplayMatrix();
        }
    }

    /**
     * Where the picture is drawn, in view coordinates; null without a picture.
     */
    public RectF getDisplayRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getDrawMatrix().mapRect(mDisplayRect);
        return new RectF(mDisplayRect);
    }

    private float getScale() {
        mSuppMatrix.getValues(mValues);
        float scaleX = mValues[Matrix.MSCALE_X];
        float skewY = mValues[Matrix.MSKEW_Y];
        return (float) Math.sqrt(scaleX * scaleX + skewY * skewY);
    }

    private float clamp(float scale) {
        return Math.max(mMinScale, Math.min(mMaxScale, scale));
    }

    private Matrix getDrawMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        return mDrawMatrix;
    }

    /**
     * Fits the picture in the view (centred), and drops any zoom.
     */
    private void updateBaseMatrix() {
        if (!mReady) {
            return;
        }
        Drawable d = getDrawable();
        mBaseMatrix.reset();
        mSuppMatrix.reset();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && viewWidth > 0 && viewHeight > 0) {
            RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(getDrawMatrix());
    }

    /**
     * Keeps the picture on screen: centred along an axis where it is smaller than the view,
     * edge to edge where it is larger.
     */
    private void checkAndDisplayMatrix() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            float dx = 0;
            float dy = 0;
            if (rect.height() <= viewHeight) {
                dy = (viewHeight - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < viewHeight) {
                dy = viewHeight - rect.bottom;
            }
            if (rect.width() <= viewWidth) {
                dx = (viewWidth - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < viewWidth) {
                dx = viewWidth - rect.right;
            }
            mSuppMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(getDrawMatrix());
    }

    private class AnimatedZoom implements Runnable {
        private final float mFocalX;
        private final float mFocalY;
        private final long mStartTime = AnimationUtils.currentAnimationTimeMillis();
        private final float mZoomStart;
        private final float mZoomEnd;

        AnimatedZoom(float currentZoom, float targetZoom, float focalX, float focalY) {
            mFocalX = focalX;
            mFocalY = focalY;
            mZoomStart = currentZoom;
            mZoomEnd = targetZoom;
        }

        @Override
        public void run() {
            float t = Math.min(1f, (AnimationUtils.currentAnimationTimeMillis() - mStartTime) / (float) ZOOM_DURATION);
            float scale = mZoomStart + mInterpolator.getInterpolation(t) * (mZoomEnd - mZoomStart);
            float factor = scale / getScale();
            mSuppMatrix.postScale(factor, factor, mFocalX, mFocalY);
            checkAndDisplayMatrix();
            if (t < 1f) {
                postOnAnimation(this);
            }
        }
    }
}
