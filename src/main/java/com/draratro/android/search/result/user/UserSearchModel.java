/*
 * Fetches one page of user search results for the current keyword. It subscribes on the IO
 * scheduler and delivers results on the Android main thread.
 */
package com.draratro.android.search.result.user;

import android.text.TextUtils;

import com.au.utils.check.Preconditions;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.ListData;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.search.result.KeywordPageModel;
import com.gallavik.pin.module.user.userinfo.User;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class UserSearchModel extends KeywordPageModel<User> {
    @Override
    protected Observable<ListData<User>> fetchPage(int page, int pageSize) {
        // Rejects a null or empty keyword when the request is built, before any Observable exists,
        // so the page load fails instead of sending an empty query.
        Preconditions.checkArgument(!TextUtils.isEmpty(keyword));

        return ApiManager.getInstance().getApiService()
                .getUserSearchList(page, pageSize, keyword)
                .subscribeOn(Schedulers.io())
                .compose(RxSchedulers.transformer())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
