/*
 * Loads pages of the new content list with no side effects. Each request subscribes on the IO
 * scheduler, and the compose step turns the Response stream into ListData values; nothing runs
 * until a caller subscribes.
 */
package com.draratro.android.module.home.model;

import android.annotation.SuppressLint;

import com.weltezo.android.polo.AD;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.ListData;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.pojo.ContentItem;
import com.gallavik.pin.lib.base.ListPageModel;

import com.draratro.android.http.Response;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class HomeFeedPageModel extends ListPageModel<ContentItem> {
   private List<AD> adList;

   @SuppressLint("CheckResult")
   @Override
   protected Observable<ListData<ContentItem>> fetchPage(int page, int pageSize) {
      Observable<Response<ListData<ContentItem>>> result;
      if (page == 1) {
         result = ApiManager.getInstance().getApiService().getNewContentList(page, pageSize);
      } else {
         result = ApiManager.getInstance().getApiService().getNewContentList(page, pageSize);
      }
      // subscribeOn affects the subscription wherever it sits in the chain, so placing it after
      // compose still runs the request on IO.
      return result.compose(RxSchedulers.<ListData<ContentItem>, Response<ListData<ContentItem>>>mainThread()).subscribeOn(Schedulers.io());
   }

   public List<AD> getAdList() {
      return adList;
   }
}
