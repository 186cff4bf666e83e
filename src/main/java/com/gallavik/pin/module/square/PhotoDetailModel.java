package com.gallavik.pin.module.square;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.gallavik.pin.module.user.post.UserPhoto;

import io.reactivex.e;
import io.reactivex.schedulers.Schedulers;

/**
 * Loads a single photo's detail by its id.
 */
public class PhotoDetailModel {

  public e<UserPhoto> loadPhotoDetail(int photoId) {
    return ApiManager.getInstance().getApiService().getPhotoDetail(photoId)
        .a(RxSchedulers.transformer())
        .b(Schedulers.b())
        .a(io.reactivex.a.b.a.a());
  }

}
