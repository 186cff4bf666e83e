/*
 * Supplies pages of one user's photos to the list-paging base class. On each fetchPage call it
 * requests either the published photos or the liked photos for the set user id. It then unwraps
 * the list response and delivers the result on the main thread.
 */
package com.gallavik.pin.module.user.post;

import android.annotation.SuppressLint;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.ListData;
import com.draratro.android.http.Response;
import com.draratro.android.http.RxSchedulers;
import com.gallavik.pin.lib.base.ListPageModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class UserPhotoListModel extends ListPageModel<UserPhoto> {

    /**
     * Defaults to true, so published photos are fetched until setShowPublished(false) switches the
     * model to liked photos.
     */
    private boolean showPublished = true;
    /**
     * Starts at 0 until setUserId is called, and every page request is sent with this value.
     */
    private long userId;

    public void setShowPublished(boolean showPublished) {
        this.showPublished = showPublished;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    @SuppressLint("CheckResult")
    @Override
    protected Observable<ListData<UserPhoto>> fetchPage(int pageIdx, int pageSize) {
        Observable<Response<ListData<UserPhoto>>> photos = null;
        if (showPublished) {
            photos = ApiManager.getInstance().getApiService().getUserPublishPhotos(userId, pageIdx, pageSize);
        } else {
            photos = ApiManager.getInstance().getApiService().getUserLikePhotos(userId, pageIdx, pageSize);
        }
        // The request runs on IO and results are delivered on the main thread, so subscribers can
        // touch views directly.
        return photos.compose(RxSchedulers.listTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public void resetFirstLoad() {
        super.resetFirstLoad();
    }
}
