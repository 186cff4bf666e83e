package com.draratro.android.manager;

import com.weltezo.android.util.ToastUtils;
import com.draratro.android.article.pojo.Article;
import com.draratro.android.edit.listener.ArticlePublishListenerAdapter;
import com.draratro.android.edit.pojo.ArticlePublishInfo;
import com.draratro.android.edit.pojo.BaseArticleInfo;
import com.draratro.android.module.sweetness.SweetnessFormatter;

/**
 * On a successful publish, dispatches a "create" interaction and passes the published info as the
 * score source.
 */
class InteractionManager$1 extends ArticlePublishListenerAdapter<BaseArticleInfo> {    final InteractionManager manager;

    InteractionManager$1(final InteractionManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void onSuccess(final ArticlePublishInfo publishInfo, final BaseArticleInfo articleInfo) {
        super.onSuccess(publishInfo, articleInfo);
        // An Article uses biz type 7 and also shows a toast with its score appended. Any other
        // BaseArticleInfo uses 13 and shows no toast.
        if (articleInfo instanceof Article) {
            manager.dispatchInteraction(7, "create", articleInfo);
            ToastUtils.showLong(SweetnessFormatter.appendSweetness("发布瞬间成功", articleInfo.score()));
        } else {
            manager.dispatchInteraction(13, "create", articleInfo);
        }
    }
}
