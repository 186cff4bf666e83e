/*
 * Pages the square photo list from the API, 27 photos per request. Each page is fetched on the IO
 * scheduler and delivered on the main thread.
 */
package com.gallavik.pin.module.square;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.ListData;
import com.draratro.android.http.RxSchedulers;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.module.user.post.UserPhoto;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class SquareListModel extends ListPageModel<UserPhoto> {

  public SquareListModel() {
    // 27 is three rows of nine, the group size that TuDingSquareViewModel splits pages into.
    this.pageSize = 27;
  }

  @Override
  protected Observable<ListData<UserPhoto>> fetchPage(int page, int pageSize) {
    return ApiManager.getInstance()
        .getApiService()
        .getSquareList(page, pageSize)
        .compose(RxSchedulers.transformer())
        .subscribeOn(Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
  }

  /**
   * Only delegates to the base class; TuDingSquareViewModel calls it once the last photo has been
   * removed.
   */
  @Override
  public void resetFirstLoad() {
    super.resetFirstLoad();
  }
}
