/*
 * Deletes one of the user's own photos by id through the shared API service, applies the common
 * response transformer, and subscribes on the Rx IO scheduler.
 */
package com.gallavik.pin.module.user.post;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.Response;
import com.draratro.android.http.RxSchedulers;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class UserPhotoDeleter {
    public Observable<Response> deletePhoto(int photoId) {
        return ApiManager.getInstance().getApiService().deletePersonalPhoto(photoId)
                .compose(RxSchedulers.<Response>responseTransformer())
                .subscribeOn(Schedulers.io());
    }
}
