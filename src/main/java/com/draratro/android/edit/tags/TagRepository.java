/*
 * Fetches the first page of hashtags for a biz type and keeps the most recently received list in
 * memory, where getTags returns it. The network call runs on the io scheduler, and results are
 * delivered on the Android main thread.
 */
package com.draratro.android.edit.tags;

import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.SpUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.ListData;
import com.draratro.android.http.RxSchedulers;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * Loads hash tags from the server and keeps the last loaded list in memory.
 */
public class TagRepository {

  private List<HashTagInfo> tagList;

  public Observable<ListData<HashTagInfo>> fetchTags(int bizType) {

    // The page size is read through SpUtils under article_tag_page_size and defaults to 100; only
    // page 1 is ever requested.
    final int pageSize = SpUtils.getInt(AppContext.getContext(), "article_tag_page_size",100);

    return ApiManager.getInstance().getApiService()
        .getHashTagList(1, pageSize, bizType)
        .subscribeOn(Schedulers.io())
        .compose(RxSchedulers.mainThread())
        .doOnNext(listData -> {
          // doOnNext runs before the subscriber's callback, so getTags already returns this list,
          // even an empty one, by the time the view model handles the result.
          storeList(listData);
        })
        .observeOn(AndroidSchedulers.mainThread());
  }

  private void storeList(ListData listData) throws Exception {
    tagList = listData.list;
  }

  /**
   * Returns null until a fetch has delivered a result.
   */
  public List<HashTagInfo> getTags() {
    return tagList;
  }
}
