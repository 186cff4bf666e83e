package com.draratro.android.edit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.weltezo.android.util.DensityUtil;
import com.draratro.android.web.DraratroWebView;

/**
 * The editor page's web view. The translate view (the title bar) is lifted above the page while
 * the page is scrolled away from its top.
 */
public class ArticleWebView extends DraratroWebView {

    private View mTranslateView;

    public ArticleWebView(Context context) {
        super(context);
    }

    public ArticleWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTranslateView(View translateView) {
        mTranslateView = translateView;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mTranslateView != null) {
            mTranslateView.setTranslationZ(t > 0 ? DensityUtil.dp2px(2f) : 0f);
        }
    }
}
