/*
 * Looks up the back, title and end views among its own inflated children once inflation finishes,
 * then offers getters and null-guarded setters for them.
 */
package com.weltezo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.gallavik.pin.R;

/**
 * Page header: back button (iv_back), centered title (tv_title) and an optional text at the end
 * (tv_end), all from the layout that holds this view (layout_weltezo_header_view).
 */
public class WeltezoHeaderView extends FrameLayout {
    private ImageView mBackView;
    private TextView mTitleView;
    private TextView mEndTextView;

    public WeltezoHeaderView(@NonNull Context context) {
        super(context);
    }

    public WeltezoHeaderView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public WeltezoHeaderView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This runs after the view's XML children are inflated; before that, or for a header built in
     * code, the fields stay null and every getter returns null.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mBackView = findViewById(R.id.iv_back);
        mTitleView = findViewById(R.id.tv_title);
        // findViewById returns null for an id missing from the layout, which is why each setter
        // checks its field first.
        mEndTextView = findViewById(R.id.tv_end);
    }

    public ImageView getBackView() {
        return mBackView;
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    public TextView getEndTextView() {
        return mEndTextView;
    }

    public void setBackClickListener(View.OnClickListener listener) {
        if (mBackView != null) {
            mBackView.setOnClickListener(listener);
        }
    }

    public void setTitle(String title) {
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    /**
     * This is the resource-id variant; the TextView resolves the string itself.
     */
    public void setTitle(@StringRes int titleRes) {
        if (mTitleView != null) {
            mTitleView.setText(titleRes);
        }
    }

    public void setEndText(@StringRes int textRes) {
        if (mEndTextView != null) {
            mEndTextView.setText(textRes);
        }
    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE.
     */
    public void setEndTextVisibility(int visibility) {
        if (mEndTextView != null) {
            mEndTextView.setVisibility(visibility);
        }
    }
}
