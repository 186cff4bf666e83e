/*
 * Fetches one photo's detail by id through the shared API service and applies the common response
 * transformer. The request runs on the IO scheduler and the result is delivered on the Android
 * main thread.
 */
package com.gallavik.pin.module.square;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.gallavik.pin.module.user.post.UserPhoto;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class PhotoDetailModel {

  public Observable<UserPhoto> loadPhotoDetail(int photoId) {
    return ApiManager.getInstance().getApiService().getPhotoDetail(photoId)
        .compose(RxSchedulers.transformer())
        .subscribeOn(Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
  }

}
