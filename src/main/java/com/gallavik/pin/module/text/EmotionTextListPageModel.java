/*
 * Loads pages of emotion texts for one category and hands them to the paging base class as
 * ListData. Each response also carries a category list, which is kept in `categories` so callers
 * can read it after any page arrives. Each non-empty page is filtered through a lookup by id in
 * EmotionTextManager before it is emitted. The request is subscribed on the io scheduler and its
 * result is observed on the Android main thread.
 */
package com.gallavik.pin.module.text;

import com.au.utils.collection.CollectionUtil;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.ListData;
import com.draratro.android.http.RxSchedulers;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.module.text.emotion.EmotionTextManager;
import com.gallavik.pin.module.text.pojo.EmotionText;
import com.gallavik.pin.module.text.pojo.EmotionTextCategory;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;

import java.util.List;

public class EmotionTextListPageModel extends ListPageModel<EmotionText> {
    /**
     * Category sent with every page request; it is public and not final, so a change takes effect
     * on the next fetch.
     */
    public int categoryId;
    /**
     * Null until the first response arrives, then replaced by each response's category list, which
     * may itself be null.
     */
    public List<EmotionTextCategory.Category> categories;

    public EmotionTextListPageModel(int categoryId) {
        this.categoryId = categoryId;
    }

    @Override
    protected Observable<ListData<EmotionText>> fetchPage(int page, int limit) {
        // Called by ListPageModel with the page number and size; the server response holds both
        // the category list and the page of texts, and the map below unpacks it.
        return ApiManager.getInstance()
                .getApiService()
                .getCategoryEmotionText(page, limit, categoryId)
                .compose(RxSchedulers.httpTransformer())
                .map(new Function<EmotionTextCategory, ListData<EmotionText>>() {
                    @Override
                    public ListData<EmotionText> apply(EmotionTextCategory emotionTextCategory) throws Exception {
                        // Overwritten on every page fetch, including when the text list is null or
                        // empty. A missing text list becomes an empty page, as RxJava takes no null.
                        categories = emotionTextCategory.emotionTextCategoryList;
                        if (emotionTextCategory.emotionTextList == null
                                || CollectionUtil.isEmpty(emotionTextCategory.emotionTextList.list)) {
                            // A ListData that is present but has an empty list is passed on
                            // unchanged, so any other fields it carries reach applyPage.
                            return emotionTextCategory.emotionTextList != null
                                    ? emotionTextCategory.emotionTextList : new ListData<EmotionText>();
                        }
                        // The predicate is true only when EmotionTextManager returns null for the
                        // text's id, and the same list object is then returned.
                        CollectionUtil.filter(emotionTextCategory.emotionTextList.list, emotionText -> isNotCached(emotionText));
                        return emotionTextCategory.emotionTextList;
                    }

                    private boolean isNotCached(EmotionText text) {
                        return EmotionTextManager.getInstance().getEmotionText(text.id) == null;
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Only forwards the page to the base class's applyPage, so the has-more state comes from that
     * method alone.
     */
    public void checkHasMore(ListData<EmotionText> data) {
        applyPage(data);
    }
}
