package com.gallavik.pin.module.user.post;

import android.annotation.SuppressLint;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.ListData;
import com.draratro.android.http.RxSchedulers;
import com.gallavik.pin.lib.base.ListPageModel;

public class UserPhotoListModel extends ListPageModel<UserPhoto> {

    /**
     * Defaults to published photos; set false to fetch liked photos instead.
     */
    private boolean showPublished = true;
    /**
     * Stays 0 until setUserId is called, so set it before the first page is fetched.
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
    protected io.reactivex.e<ListData<UserPhoto>> fetchPage(int pageIdx, int pageSize) {
        io.reactivex.e<ListData<UserPhoto>> photos = null;
        // The flag is read on every page fetch, so pages fetched before and after a change come
        // from different lists unless the list is reloaded.
        if (showPublished) {
            photos = ApiManager.getInstance().getApiService().getUserPublishPhotos(userId, pageIdx, pageSize);
        } else {
            photos = ApiManager.getInstance().getApiService().getUserLikePhotos(userId, pageIdx, pageSize);
        }
        return photos.a(RxSchedulers.listTransformer())
                .b(io.reactivex.schedulers.a.b())
                .a(io.reactivex.a.b.a.a());
    }

    @Override
    public void resetFirstLoad() {
        super.resetFirstLoad();
    }
}
