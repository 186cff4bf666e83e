package com.draratro.android.stat;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Page show stat of one activity / fragment / dialog: each show sends a page event with the page's
 * public params. A page without a name (none given and no {@link PageName} on the owner) sends
 * nothing.
 */
public class PageShowStatHandler {
    private final Object mOwner;
    private String mPageName;
    private final Map<String, String> mPublicParams = new HashMap<>();

    public PageShowStatHandler(Object owner, String pageName) {
        mOwner = owner;
        setPageName(pageName);
    }

    public String getPageName() {
        return mPageName;
    }

    public void setPageName(String pageName) {
        if (TextUtils.isEmpty(pageName) && mOwner != null) {
            PageName annotation = mOwner.getClass().getAnnotation(PageName.class);
            if (annotation != null) {
                pageName = annotation.value();
            }
        }
        mPageName = pageName;
    }

    /**
     * Activity: keep the params; the page event goes out on each {@link #resume()}.
     */
    public void init(Map<String, String> publicParams) {
        updatePublicParams(publicParams);
    }

    public void updatePublicParams(Map<String, String> publicParams) {
        mPublicParams.clear();
        if (publicParams != null) {
            mPublicParams.putAll(publicParams);
        }
    }

    public void resume() {
        sendPageShow();
    }

    /**
     * Fragment / dialog shown.
     */
    public void show(Map<String, String> publicParams) {
        updatePublicParams(publicParams);
        sendPageShow();
    }

    private void sendPageShow() {
        if (TextUtils.isEmpty(mPageName)) {
            return;
        }
        StatUtil.pageShow(mPageName, "page_show").putAll(mPublicParams).send();
    }
}
