// Stand-in for the Matisse gallery picker: one square cell of the picture grid (thumbnail, check
// mark, and the fork's "sample" tag). It builds its own children, so the media_grid_item layout
// is just this view. A selected picture is dimmed, also while the check mark is hidden.
package com.zhihu.matisse.internal.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zhihu.matisse.R;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;

public class MediaGrid extends FrameLayout implements View.OnClickListener {

    private final ImageView mThumbnail;
    private final CheckView mCheckView;
    private final TextView mTag;
    private final View mSelectedMask;
    private Item mMedia;
    private PreBindInfo mPreBindInfo;
    private OnMediaGridClickListener mListener;

    public MediaGrid(Context context) {
        this(context, null);
    }

    public MediaGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        int margin = (int) (6 * density);

        mThumbnail = new ImageView(context);
        mThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mThumbnail, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mSelectedMask = new View(context);
        mSelectedMask.setBackground(new ColorDrawable(0x66000000));
        mSelectedMask.setVisibility(GONE);
        addView(mSelectedMask, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mCheckView = new CheckView(context);
        LayoutParams checkParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        checkParams.setMargins(margin, margin, margin, margin);
        addView(mCheckView, checkParams);

        mTag = new TextView(context);
        mTag.setText(R.string.matisse_sample_tag);
        mTag.setTextColor(Color.WHITE);
        mTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        mTag.setBackground(new ColorDrawable(0x99000000));
        mTag.setPadding(margin / 2, 0, margin / 2, 0);
        mTag.setVisibility(GONE);
        LayoutParams tagParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START);
        tagParams.setMargins(margin, margin, margin, margin);
        addView(mTag, tagParams);

        mThumbnail.setOnClickListener(this);
        mCheckView.setOnClickListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square: as tall as it is wide.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    public void onClick(View v) {
        // Clicks that come before preBindMedia are dropped here, while Matisse's MediaGrid checks
        // only that a listener is set.
        if (mListener == null || mPreBindInfo == null) {
            return;
        }
        if (v == mThumbnail) {
            mListener.onThumbnailClicked(mThumbnail, mMedia, mPreBindInfo.mViewHolder);
        } else if (v == mCheckView) {
            mListener.onCheckViewClicked(mCheckView, mMedia, mPreBindInfo.mViewHolder);
        }
    }

    public void preBindMedia(PreBindInfo info) {
        mPreBindInfo = info;
    }

    /**
     * This binding only sets the countable mode and loads the thumbnail, and it loads nothing
     * while spec.p is null; Matisse's MediaGrid also shows a GIF badge and, for a video, its
     * duration.
     */
    public void bindMedia(Item item) {
        mMedia = item;
        mCheckView.setCountable(mPreBindInfo.mCheckViewCountable);
        SelectionSpec spec = SelectionSpec.a();
        if (spec.p == null) {
            return;
        }
        if (item.isGif() && spec.p.supportAnimatedGif()) {
            spec.p.loadGifThumbnail(getContext(), mPreBindInfo.mResize, mPreBindInfo.mPlaceholder, mThumbnail, item.uri);
        } else {
            spec.p.loadThumbnail(getContext(), mPreBindInfo.mResize, mPreBindInfo.mPlaceholder, mThumbnail, item.uri);
        }
    }

    public void setCheckVisibility(int visibility) {
        mCheckView.setVisibility(visibility);
    }

    /** Shows or hides the "sample" tag. */
    public void setTagVisibility(int visibility) {
        mTag.setVisibility(visibility);
    }

    public void setCheckEnabled(boolean enabled) {
        mCheckView.setEnabled(enabled);
    }

    public void setCheckedNum(int checkedNum) {
        mCheckView.setCheckedNum(checkedNum);
        mSelectedMask.setVisibility(checkedNum != CheckView.UNCHECKED && checkedNum > 0 ? VISIBLE : GONE);
    }

    public void setChecked(boolean checked) {
        mCheckView.setChecked(checked);
        mSelectedMask.setVisibility(checked ? VISIBLE : GONE);
    }

    public void setOnMediaGridClickListener(OnMediaGridClickListener listener) {
        mListener = listener;
    }

    public interface OnMediaGridClickListener {
        void onThumbnailClicked(ImageView thumbnail, Item item, RecyclerView.ViewHolder holder);

        void onCheckViewClicked(CheckView checkView, Item item, RecyclerView.ViewHolder holder);
    }

    public static class PreBindInfo {
        final int mResize;
        final Drawable mPlaceholder;
        final boolean mCheckViewCountable;
        final RecyclerView.ViewHolder mViewHolder;

        public PreBindInfo(int resize, Drawable placeholder, boolean checkViewCountable, RecyclerView.ViewHolder viewHolder) {
            mResize = resize;
            mPlaceholder = placeholder;
            mCheckViewCountable = checkViewCountable;
            mViewHolder = viewHolder;
        }
    }
}
