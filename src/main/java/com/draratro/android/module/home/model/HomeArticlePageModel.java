/*
 * Loads pages of the home article list and keeps side results from the start page. fetchPage
 * starts each request at once through a published and connected stream, so onHomeFeedLoaded runs
 * for every response whether or not a caller subscribes. For the start page it records the load
 * time, stores the items for one takeContentItems call, posts them for preloading and requests
 * splash ads.
 */
package com.draratro.android.module.home.model;

import android.os.SystemClock;

import com.weltezo.android.polo.HashTagInfo;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.ListData;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.manager.SplashManager;
import com.draratro.android.pojo.ArticleContentItem;
import com.draratro.android.pojo.ContentItem;
import com.gallavik.pin.lib.base.ListPageModel;

import com.draratro.android.http.Response;

import io.reactivex.Observable;
import io.reactivex.observables.ConnectableObservable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;

/**
 * 首页文章列表 model
 */
public class HomeArticlePageModel extends ListPageModel<ContentItem> {

   private int loadCount = 0;
   private List<ContentItem> contentItems;
   private List<HashTagInfo> hashTags = Collections.emptyList();
   private long lastRequestTime;
   private long lastLoadDuration;

   @Override
   protected Observable<ListData<ContentItem>> fetchPage(int page, int pageSize) {
      Observable<Response<ListData<ContentItem>>> result = null;
      if (page == 1) {
         // Only page 1 stamps the start time that onHomeFeedLoaded subtracts from.
         lastRequestTime = SystemClock.elapsedRealtime();
         result = ApiManager.getInstance().getApiService().getHomeArticleList(page, pageSize, loadCount);
      } else {
         result = ApiManager.getInstance().getApiService().getHomeArticleList(page, pageSize, loadCount);
      }
      /*preload content*/
      ConnectableObservable<ListData<ContentItem>> connectable = result.subscribeOn(Schedulers.io())
            .compose(RxSchedulers.<ListData<ContentItem>, Response<ListData<ContentItem>>>mainThread())
            .doOnNext(data -> {
               onHomeFeedLoaded(page, data);
            })
            .publish();
      // connect() subscribes upstream immediately; callers share this single request and receive
      // what it emits after they subscribe.
      connectable.connect();
      return connectable;
   }

   private void onHomeFeedLoaded(int page, ListData<ContentItem> data) throws Exception {
      // Every load is counted, later pages too: the first request sends 0 and the next one sends
      // 1.
      loadCount++;
      if (page != getStartPage()) {
         return;
      }

      // Example: a request stamped at 10,000 ms elapsed whose data arrives at 10,450 ms gives a
      // duration of 450 ms.
      lastLoadDuration = SystemClock.elapsedRealtime() - lastRequestTime;

      synchronized (HomeArticlePageModel.this) {
         contentItems = data.list;
      }
      // 抛出预加载文章的事件
      ArticleContentItem.postPreloadArticle(data.list);

      /*请求 开屏广告事件*/
      SplashManager.getInstance().requestSplashAds();
   }

   public long getLoadDuration() {
      return lastLoadDuration;
   }

   public long getLastRequestTime() {
      return lastRequestTime;
   }

   public List<HashTagInfo> getHashTags() {
      return hashTags;
   }

   /**
    * Hands over the stored start-page items once and then clears the field, so a second call
    * returns null until the next start-page load. The method lock is the same one the block in
    * onHomeFeedLoaded uses.
    */
   public synchronized List<ContentItem> takeContentItems() {
      List<ContentItem> bars = contentItems;
      contentItems = null;
      return bars;
   }

   public int getCurrentPage() {
      return currentPage;
   }
}
