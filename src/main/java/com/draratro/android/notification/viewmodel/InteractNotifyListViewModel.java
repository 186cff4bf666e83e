package com.draratro.android.notification.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.ListData;
import com.draratro.android.http.Response;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.notification.pojo.InteractNotification;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.lib.base.ListPageViewModel;

import io.reactivex.Observable;

/**
 * 互动通知（点赞、关注）列表
 */
public class InteractNotifyListViewModel extends ListPageViewModel<InteractNotification> {

    private final ListPageModel<InteractNotification> mModel = new ListPageModel<InteractNotification>() {
        @Override
        protected Observable<ListData<InteractNotification>> fetchPage(int page, int pageSize) {
            return ApiManager.getInstance().getApiService()
                    .getInteractNotificationList(NotificationListViewModel.INTERACT_NOTICE_TYPES, page, pageSize)
                    .compose(RxSchedulers.<ListData<InteractNotification>, Response<ListData<InteractNotification>>>applySchedulers());
        }
    };

    public InteractNotifyListViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    protected ListPageModel<InteractNotification> model() {
        return mModel;
    }
}
