/*
 * Carries the arguments for opening an image preview: the image URLs, which one to show first, and
 * a page name and Bundle that are passed on for statistics.
 */
package com.weltezo.android.polo;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * 预览大图传参实体类
 */
public class PreviewInfo {
    /**
     * 需要预览的一组大图
     */
    public ArrayList<String> urls;
    /**
     * 默认显示的图片index
     */
    public int index;

    /**
     * 预览图片参与统计的页面名
     */
    public String pageName;
    /**
     * 需要透传的统计参数
     */
    public Bundle statArgs;

    /**
     * Single-image form starting at index 0, with pageName and statArgs left null.
     */
    public PreviewInfo(String url) {
        urls = new ArrayList<>();
        urls.add(url);
        this.index = 0;
    }

    public PreviewInfo(List<String> urls, int index, String pageName, Bundle statArgs) {
        // The URLs are copied into a new list, so later changes to the caller's list do not reach
        // this one; index is not checked against its size.
        this.urls = new ArrayList<>(urls);
        this.index = index;
        this.pageName = pageName;
        this.statArgs = statArgs;
    }
}
