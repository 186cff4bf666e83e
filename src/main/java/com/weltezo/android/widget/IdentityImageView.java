/*
 * Shows an avatar image that fills the frame, with a badge image pinned to the bottom-end corner.
 * The badge size is recomputed on each measure from the measure specs, so it scales with the view.
 * Callers load images through getAvatarImageView and toggle the badge with setShowIdentityIcon.
 */
package com.weltezo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gallavik.pin.R;

/**
 * Avatar with an identity badge (official/verified account) at its bottom end. The avatar fills
 * the view; the badge is about a third of its size and hidden until setShowIdentityIcon(true).
 */
public class IdentityImageView extends FrameLayout {
    /**
     * Badge side as a fraction of the view side. For example, 48 px gives (int)(48 × 0.34) = 16
     * px.
     */
    private static final float BADGE_RATIO = 0.34f;

    private final ImageView mAvatarImageView;
    private final ImageView mIdentityIconView;

    public IdentityImageView(@NonNull Context context) {
        this(context, null);
    }

    public IdentityImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IdentityImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mAvatarImageView = new ImageView(context);
        mAvatarImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mAvatarImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mIdentityIconView = new ImageView(context);
        mIdentityIconView.setImageResource(R.drawable.widget_identity_badge);
        mIdentityIconView.setVisibility(GONE);
        // Starts at 0×0. onMeasure sets the real size before the badge is first laid out.
        addView(mIdentityIconView, new LayoutParams(0, 0, Gravity.BOTTOM | Gravity.END));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        // If either spec size is 0, the larger one is used so the badge still gets a size. For
        // example, 0 and 60 give (int)(60 × 0.34) = 20.
        if (size <= 0) {
            size = Math.max(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }
        int badgeSize = (int) (size * BADGE_RATIO);
        LayoutParams lp = (LayoutParams) mIdentityIconView.getLayoutParams();
        // The layout params are changed in place just before super.onMeasure measures the
        // children. The badge therefore takes its new size in this same pass without another
        // layout request.
        if (lp.width != badgeSize) {
            lp.width = badgeSize;
            lp.height = badgeSize;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public ImageView getAvatarImageView() {
        return mAvatarImageView;
    }

    public void setShowIdentityIcon(boolean show) {
        mIdentityIconView.setVisibility(show ? VISIBLE : GONE);
    }
}
