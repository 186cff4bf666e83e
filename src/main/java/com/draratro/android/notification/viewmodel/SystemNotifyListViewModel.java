package com.draratro.android.notification.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;

import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.ListData;
import com.draratro.android.http.Response;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.notification.pojo.SystemNotify;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.lib.base.ListPageViewModel;

import io.reactivex.Observable;

/**
 * 系统通知列表，点击打开通知的链接
 */
public class SystemNotifyListViewModel extends ListPageViewModel<SystemNotify> {

    private final ListPageModel<SystemNotify> mModel = new ListPageModel<SystemNotify>() {
        @Override
        protected Observable<ListData<SystemNotify>> fetchPage(int page, int pageSize) {
            return ApiManager.getInstance().getApiService()
                    .getSystemNotifyList(page, pageSize)
                    .compose(RxSchedulers.<ListData<SystemNotify>, Response<ListData<SystemNotify>>>applySchedulers());
        }
    };

    public SystemNotifyListViewModel(@NonNull Application application) {
        super(application);
        bindListItemViewEventHandler("ve_item_click",
                (ListItemViewEventHandler<SystemNotify>) (event, position, data, extra, view) -> fireEvent("vme_nav_to_article_page", data));
    }

    @Override
    protected ListPageModel<SystemNotify> model() {
        return mModel;
    }

    public void initDataList() {
        refresh();
    }
}
