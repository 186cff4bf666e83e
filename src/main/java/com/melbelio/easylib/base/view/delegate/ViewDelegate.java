/*
 * Gives a screen a MultiStateView whose shown child can be switched among content, empty, error
 * and loading; showContent, showEmpty, showError and showLoading pass states 0, 1, 2 and 3.
 * Subclasses supply findViewById, which all the view helpers use to set text, visibility and
 * throttled click listeners. Inflating the header from its ViewStub then calls
 * setContentFullScreen, which either moves the state view below the header by the header's layout
 * height or lets it fit system windows at the top. Click throttling keeps one static timestamp
 * that every delegate instance shares.
 */
package com.melbelio.easylib.base.view.delegate;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

import com.melbelio.easylib.R;
import com.melbelio.easylib.widget.MultiStateView;

public abstract class ViewDelegate implements View.OnClickListener {
    /**
     * May be null: the show methods, setStateLayout, setStateListener and setContentFullScreen
     * then do nothing.
     */
    private MultiStateView multiStateView;

    public ViewDelegate(MultiStateView multiStateView) {
        this.multiStateView = multiStateView;
    }

    public void setContentLayout(@LayoutRes int resLayout) {
        // View.NO_ID means no content layout, so the call is skipped and the current content view
        // stays.
        if (View.NO_ID != resLayout) {
            // State 0 is the one showContent selects.
            multiStateView.setViewForState(resLayout, 0);
        }
    }

    public View inflateHeader(@LayoutRes int resLayout) {
        return inflateHeaderLayout(resLayout, false);
    }

    public View inflateHeaderLayout(@LayoutRes int resLayout, boolean isFullScreen) {
        // Inflating replaces the stub in the hierarchy, so a second call finds no stub and throws;
        // the message says the root layout file is not in use or the header was already
        // initialized.
        ViewStub viewStub = findViewById(R.id.header_view_stub);
        if (viewStub == null) {
            throw new IllegalStateException("没有使用R.layout.layout_root布局文件或HeaderView已初始化");
        }

        viewStub.setLayoutResource(resLayout);
        View headerView = viewStub.inflate();

        // Runs after inflation so getHeaderHeight can read the inflated header's height for the
        // top margin.
        setContentFullScreen(isFullScreen);
        return headerView;
    }

    public void showLoading() {
        if (multiStateView != null) {
            multiStateView.setViewState(3);
        }
    }

    public void showError() {
        if (multiStateView != null) {
            multiStateView.setViewState(2);
        }
    }

    public void showContent() {
        if (multiStateView != null) {
            multiStateView.setViewState(0);
        }
    }

    public void showEmpty() {
        if (multiStateView != null) {
            multiStateView.setViewState(1);
        }
    }

    public void setStateLayout(@LayoutRes int resLayout, int stateId) {
        if (multiStateView != null) {
            multiStateView.setViewForState(resLayout, stateId);
        }
    }

    /**
     * Same as setStateLayout.
     */
    public void registerStateLayout(@LayoutRes int resLayout, int stateId) {
        setStateLayout(resLayout, stateId);
    }

    @Override
    public void onClick(View v) {
        // to override
    }

    /**
     * Static, so one throttle window covers every throttled view in every delegate: a click on any
     * of them within 500 ms of the last accepted click anywhere is dropped.
     */
    public static long lastClickTime;

    public final void setThrottledClickListener(@IdRes int viewId, View.OnClickListener listener) {
        View view = findViewById(viewId);
        view.setOnClickListener(v -> {
            long nowTime = System.currentTimeMillis();
            // Example: a click accepted at 1000 ms, a click at 1400 ms gives 400 and is dropped
            // with lastClickTime left at 1000, and a click at 1500 ms gives 500 and is accepted.
            if (Math.abs(nowTime - lastClickTime) >= 500) {
                lastClickTime = nowTime;
                listener.onClick(v);
            }
        });
    }

    /**
     * Same as setThrottledClickListener.
     */
    public final void setOnClickListener(@IdRes int viewId, View.OnClickListener listener) {
        setThrottledClickListener(viewId, listener);
    }

    public final void setTextById(@IdRes int viewId, CharSequence text) {
        TextView textView = findViewById(viewId);
        textView.setText(text);
    }

    /**
     * Same as setTextById.
     */
    public final void setText(@IdRes int viewId, CharSequence text) {
        setTextById(viewId, text);
    }

    public final void setVisibilityById(@IdRes int viewId, int visibility) {
        findViewById(viewId)
                .setVisibility(visibility);
    }

    /**
     * Look for a child view with the given id.
     *
     * @param id The id to search for.
     * @return The view that has the given id in the hierarchy or null
     */
    public abstract <T extends View> T findViewById(@IdRes int id);

    public View getStateView(int state) {
        return multiStateView.getView(state);
    }

    public void setStateListener(StateListener stateListener) {
        if (multiStateView != null) {
            // The caller's listener is wrapped so it also receives the view for the new state;
            // passing null still installs the wrapper, and notifyStateChanged then does nothing.
            multiStateView.setStateListener(
                    state -> notifyStateChanged(stateListener, state));
        }
    }

    private void notifyStateChanged(StateListener stateChangeListener, int state) {
        if (null != stateChangeListener) {
            stateChangeListener.onStateChanged(multiStateView.getView(state), state);
        }
    }

    /**
     * 设置内容为全屏布局
     *
     * @param isFullScreen 是否为全屏布局
     */
    public void setContentFullScreen(boolean isFullScreen) {
        if (multiStateView == null) {
            return;
        }

        // The cast requires the state view's parent to give it MarginLayoutParams, or it throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) multiStateView.getLayoutParams();
        if (!isFullScreen) {
            multiStateView.setFitsSystemWindows(false);
            // Not full screen: the content starts below the header, using the header's declared
            // layout height from getHeaderHeight as the margin.
            params.topMargin = getHeaderHeight();
        } else {
            multiStateView.setFitsSystemWindows(true);
            params.topMargin = 0;
        }
        // The params are set back so the new margin takes effect in the next layout pass.
        multiStateView.setLayoutParams(params);
    }

    private int getHeaderHeight() {
        // The inflated header is checked before the stub, so its height is used once inflated; the
        // stub's height is used before that, and -1 is returned when neither view is found.
        View headerView = findViewById(R.id.header_view);
        if (headerView != null) {
            return headerView.getLayoutParams().height;
        }

        headerView = findViewById(R.id.header_view_stub);
        if (headerView != null) {
            return headerView.getLayoutParams().height;
        }

        return -1;
    }

    public interface StateListener {
        void onStateChanged(View view, int state);
    }
}
