/*
 * Gives every publish callback of OnArticlePublishListener an empty body, so a caller can subclass
 * it and override only the events it needs while ignoring the rest.
 */
package com.draratro.android.edit.listener;

import com.draratro.android.edit.pojo.ArticlePublishInfo;

/**
 * @desc 帖子发布过程 适配器
 */
public class ArticlePublishListenerAdapter<T> implements OnArticlePublishListener<T> {

    @Override
    public void onStart(ArticlePublishInfo articlePublishInfo) {

    }

    /**
     * The success payload of type T, fixed by the subclass, is simply dropped by this default.
     */
    @Override
    public void onSuccess(ArticlePublishInfo articlePublishInfo, T t) {

    }

    @Override
    public void onFailure(ArticlePublishInfo articlePublishInfo, int code, String msg) {

    }

    @Override
    public void onProgress(ArticlePublishInfo articlePublishInfo) {

    }

    @Override
    public void onStateChange(ArticlePublishInfo articlePublishInfo) {

    }

    @Override
    public void onDelete(ArticlePublishInfo articlePublishInfo) {

    }

    @Override
    public void onCancel(ArticlePublishInfo articlePublishInfo) {

    }
}
