package com.draratro.android.search.result.user;

import android.text.TextUtils;

import com.au.utils.check.Preconditions;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.ListData;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.search.result.KeywordPageModel;
import com.gallavik.pin.module.user.userinfo.User;

import io.reactivex.e;

public class UserSearchModel extends KeywordPageModel<User> {
    @Override
    protected e<ListData<User>> fetchPage(int page, int pageSize) {
        // Asserts a non-empty keyword, so a null or empty keyword fails this check instead of
        // sending a query. Set the keyword before any refresh.
        Preconditions.checkArgument(!TextUtils.isEmpty(keyword));

        return ApiManager.getInstance().getApiService()
                .getUserSearchList(page, pageSize, keyword)
                .b(io.reactivex.schedulers.a.b())
                .a(RxSchedulers.transformer())
                .a(io.reactivex.a.b.a.a());
    }
}
