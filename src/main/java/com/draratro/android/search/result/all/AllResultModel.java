/*
 * Loads pages of the combined search for the current keyword and returns each page's article list
 * as the paged content. From the start page it also keeps the hot tags, the matched users and
 * their has-more flag for the view model to read. Placeholder tags fill hotTags until the first
 * start page replaces them.
 */
package com.draratro.android.search.result.all;

import com.weltezo.android.polo.HashTagInfo;
import com.draratro.android.http.ListData;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.pojo.AllSearchResult;
import com.draratro.android.pojo.ArticleContentItem;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.search.result.KeywordPageModel;
import com.gallavik.pin.module.user.userinfo.User;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class AllResultModel extends KeywordPageModel<ContentItem> {

    private List<HashTagInfo> hotTags;
    private List<User> users;

    private boolean hasMoreUsers;

    public AllResultModel() {
        initHotTags();
        initUsers();
    }

    // Placeholder tags until the first result page replaces them
    private void initHotTags() {
        hotTags = new ArrayList<>();
        // Three tags with ids 0 to 2 and view and content counts one higher, so the last tag has
        // id 2 and counts of 3.
        for (int i = 0; i < 3; i++) {
            HashTagInfo tagInfo = new HashTagInfo(i, "标题" + i);
            tagInfo.coverUrl = "http://e.hiphotos.baidu.com/image/pic/item/4610b912c8fcc3cef70d70409845d688d53f20f7.jpg";
            tagInfo.viewCount = i + 1;
            tagInfo.contentCount = i + 1;
            hotTags.add(tagInfo);
        }
    }

    private void initUsers() {
        // Starts empty so getUsers() returns a list before any page has loaded.
        users = new ArrayList<>();
    }

    @Override
    protected Observable<ListData<ContentItem>> fetchPage(int page, int pagesize) {
        // Every page goes through parseResult, and doOnNext then queues the articles for
        // preloading, though only for the start page.
        return ApiManager.getInstance().getApiService().getAllSearchResult(page, pagesize,keyword)
                .compose(RxSchedulers.ioToMain())
                .subscribeOn(Schedulers.io())
                .map(allSearchResult -> parseResult(page,allSearchResult))
                .doOnNext(listData -> preloadArticles(page,listData));
    }

    private ListData<ContentItem> parseResult(int page,AllSearchResult result) throws Exception {
        // Only the start page resets tags, users and the has-more flag. Later pages just return
        // their articles, so the header stays as the first page left it.
        if (page == getStartPage()) {
            hotTags = result.hotTagList;
            // Expects userInfoList to be present; if it is null, an exception is thrown inside the
            // stream. A missing header counts as no more users.
            users = result.userInfoList.list ;
            hasMoreUsers = result.userInfoList.header != null && result.userInfoList.header.hasMore;
        }
        return result.articleList;
    }

    private void preloadArticles(int page,ListData listData) throws Exception {
        if (page == getStartPage()) {
            ArticleContentItem.postPreloadArticle(listData.list);
        }
    }

    public List<HashTagInfo> getHotTags() {
        return hotTags;
    }

    public List<User> getUsers() {
        return users;
    }

    public boolean getHasMore() {
        return hasMoreUsers;
    }

}
