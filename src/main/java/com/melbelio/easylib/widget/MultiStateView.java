package com.melbelio.easylib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import com.melbelio.easylib.ResourceIds;

/**
 * Shows one of several views by state. States are plain ints chosen by the caller (the base
 * screens use 0 content, 1 empty, 2 error, 3 loading); each state's layout is inflated as soon as
 * it is set, so its views can be looked up before the state is first shown. Children declared
 * inside the tag in XML are the content (state 0).
 */
public class MultiStateView extends FrameLayout {

    public interface StateListener {
        void onStateChanged(int viewState);
    }

    private static final int STATE_CONTENT = 0;
    private static final int STATE_EMPTY = 1;
    private static final int STATE_ERROR = 2;
    private static final int STATE_LOADING = 3;

    private final SparseArray<View> mStateViews = new SparseArray<>();
    private int mViewState = STATE_CONTENT;
    private boolean mAnimateViewChanges;
    private StateListener mStateListener;

    public MultiStateView(Context context) {
        this(context, null);
    }

    public MultiStateView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiStateView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs,
                ResourceIds.MultiStateViewStyleable.MultiStateView, defStyleAttr, 0);
        mViewState = a.getInt(ResourceIds.MultiStateViewStyleable.MultiStateView_msv_viewState, STATE_CONTENT);
        mAnimateViewChanges = a.getBoolean(ResourceIds.MultiStateViewStyleable.MultiStateView_msv_animateViewChanges, false);
        setLayoutForState(a, ResourceIds.MultiStateViewStyleable.MultiStateView_msv_contentView, STATE_CONTENT);
        setLayoutForState(a, ResourceIds.MultiStateViewStyleable.MultiStateView_msv_emptyView, STATE_EMPTY);
        setLayoutForState(a, ResourceIds.MultiStateViewStyleable.MultiStateView_msv_errorView, STATE_ERROR);
        setLayoutForState(a, ResourceIds.MultiStateViewStyleable.MultiStateView_msv_loadingView, STATE_LOADING);
        a.recycle();
    }

    private void setLayoutForState(TypedArray a, int index, int state) {
        int layoutRes = a.getResourceId(index, 0);
        if (layoutRes != 0) {
            setViewForState(layoutRes, state);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children written inside the tag become the content, unless a content layout is set.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (mStateViews.indexOfValue(child) < 0 && mStateViews.get(STATE_CONTENT) == null) {
                mStateViews.put(STATE_CONTENT, child);
            }
        }
        updateVisibility();
    }

    /**
     * Inflates layoutRes now and keeps it for state, replacing the state's earlier view.
     */
    public void setViewForState(@LayoutRes int layoutRes, int state) {
        View view = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        View old = mStateViews.get(state);
        if (old != null) {
            removeView(old);
        }
        mStateViews.put(state, view);
        addView(view);
        updateVisibility();
    }

    /**
     * Shows the view of state and hides the others; the listener hears of each change. A state
     * without a view leaves the content shown.
     */
    public void setViewState(int state) {
        if (state == mViewState) {
            return;
        }
        mViewState = state;
        updateVisibility();
        View shown = mStateViews.get(state);
        if (mAnimateViewChanges && shown != null) {
            shown.setAlpha(0f);
            shown.animate().alpha(1f).setDuration(200).start();
        }
        if (mStateListener != null) {
            mStateListener.onStateChanged(state);
        }
    }

    @Nullable
    public View getView(int state) {
        return mStateViews.get(state);
    }

    public void setStateListener(StateListener listener) {
        mStateListener = listener;
    }

    private boolean isStateVisible(int state) {
        if (mStateViews.get(mViewState) == null) {
            return state == STATE_CONTENT;
        }
        return state == mViewState;
    }

    private void updateVisibility() {
        for (int i = 0; i < mStateViews.size(); i++) {
            mStateViews.valueAt(i).setVisibility(isStateVisible(mStateViews.keyAt(i)) ? View.VISIBLE : View.GONE);
        }
    }
}
