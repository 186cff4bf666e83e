/*
 * A PhotoView that, when marked as a long picture, zooms each newly set image until its displayed
 * width fills the screen width, scaling about the top edge. Each of the three image setters calls
 * applyScale after the base class has taken the image. setCustomScale records the last scale it
 * applied, and hasSetCustomScale reports whether one was ever set.
 */
package com.gallavik.pin.module.preview;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.annotation.DrawableRes;

import com.github.chrisbanes.photoview.PhotoView;
import com.weltezo.android.util.DensityUtil;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;

public class QxPhotoView extends PhotoView {

    /**
     * Gap between the three zoom levels, which PhotoView requires to be strictly increasing.
     */
    private static final float TOL = 0.00001f;

    /** 缩放倍数，大于0时有效 */
    private float mCustomScale = 0.0f;

    private boolean mIsLongPic;

    public QxPhotoView(Context context) {
        this(context, null);
    }

    public QxPhotoView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public QxPhotoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    /**
     * 改变缩放比例
     *
     * @param scale      缩放后的比例
     * @param animate    是否启动动画
     */
    public void setCustomScale(float scale, boolean animate) {
        super.setScale(scale,  animate);
        mCustomScale = scale;
    }

    /**
     * 改变缩放比例
     *
     * @param scale      缩放后的比例
     * @param focalX     聚焦点
     * @param focalY     聚焦点
     * @param animate    是否启动动画
     */
    public void setCustomScale(float scale, float focalX, float focalY, boolean animate) {
        super.setScale(scale,  focalX, focalY, animate);
        mCustomScale = scale;
    }

    public boolean hasSetCustomScale() {
        return mCustomScale > 0.0f;
    }

    public void setLongPicture(boolean longPicture) {
        mIsLongPic = longPicture;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (mIsLongPic) {
            applyScale();
        }
    }

    @Override
    public void setImageResource(@DrawableRes int resId) {
        super.setImageResource(resId);
        if (mIsLongPic) {
            applyScale();
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        if (mIsLongPic) {
            applyScale();
        }
    }

    private void applyScale() {
        RectF rect = getDisplayRect();
        // No drawable has been set, so there is nothing to scale.
        if (rect == null) {
            return;
        }

        try {
            float w = rect.width();
            // The view is not laid out yet, so it retries on a later posted run until the width is
            // positive.
            if (w <= 0) {
                AppContext.post(this::applyScale);
            } else {
                // For example, a 1080 px screen and a displayed width of 540 gives 2.0; an image
                // already at least as wide as the screen clamps to 1 and is left as it is.
                float scale = DensityUtil.getScreenWidth() / w;
                scale = Math.max(1f, scale);
                // Near-equal levels pin every zoom step to this scale; the focal point at the
                // view's horizontal centre and top edge keeps the picture's top in place.
                if (scale > 1) {
                    // 长图自动放大到屏幕宽度
                    // 设置缩放级别
                    setScaleLevels(scale, scale + TOL, scale + TOL * 2);
                    // 调用setScale手动设置放大倍数
                    setCustomScale(scale, getWidth() / 2 , 0, false);
                    AppLogger.info("PhotoView.setCustomScale:" + scale);
                }
            }
        } catch (Throwable e) {
            // Any failure, such as zoom levels that PhotoView rejects, is only printed.
            e.printStackTrace();
        }
    }
}
