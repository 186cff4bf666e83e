package com.draratro.android.notification;

import com.au.vm.Property;
import com.weltezo.android.manager.UserSession;
import com.weltezo.android.manager.event.LoginEvent;
import com.weltezo.android.manager.event.LogoutEvent;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.notification.pojo.RequestQueryUnreadNotificationEvent;
import com.draratro.android.notification.pojo.UnreadNotificationResponse;
import com.draratro.android.notification.viewmodel.NotificationListViewModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 未读通知总数。有人关注总数时定期查询；收到评论推送、登录时立即查询，登出时清零。
 */
public class NotificationUnreadManager {

    /** 定期查询的间隔（秒） */
    private static final long QUERY_INTERVAL_SECONDS = 60;

    private static volatile NotificationUnreadManager instance;

    private final Property<Integer> mTotalCount = new Property<>(0);
    private int mWatcherCount;
    private Disposable mPolling;

    private NotificationUnreadManager() {
        EventBus.getDefault().register(this);
    }

    public static NotificationUnreadManager getInstance() {
        if (instance == null) {
            synchronized (NotificationUnreadManager.class) {
                if (instance == null) {
                    instance = new NotificationUnreadManager();
                }
            }
        }
        return instance;
    }

    /**
     * 加入时先收到当前的总数；第一个关注者加入后开始定期查询
     */
    public void addTotalCountWatcher(Property.Watcher<Integer> watcher) {
        mTotalCount.addWatcher(watcher);
        watcher.onPropertyChanged(mTotalCount, mTotalCount.get());
        if (++mWatcherCount == 1) {
            mPolling = Observable.interval(0, QUERY_INTERVAL_SECONDS, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                    .subscribe(tick -> query(), Throwable::printStackTrace);
        }
    }

    /**
     * 最后一个关注者离开后停止定期查询
     */
    public void removeTotalCountWatcher(Property.Watcher<Integer> watcher) {
        mTotalCount.removeWatcher(watcher);
        if (mWatcherCount > 0 && --mWatcherCount == 0 && mPolling != null) {
            mPolling.dispose();
            mPolling = null;
        }
    }

    public void setTotalCount(int count) {
        mTotalCount.set(count);
    }

    /**
     * 向服务端查询未读数，未登录时为 0
     */
    public void query() {
        if (!UserSession.getInstance().isLoggedIn()) {
            setTotalCount(0);
            return;
        }
        ApiManager.getInstance().getApiService()
                .getUnreadNotificationCount(NotificationListViewModel.INTERACT_NOTICE_TYPES, NotificationListViewModel.HOME_NOTICE_TYPES)
                .compose(RxSchedulers.<UnreadNotificationResponse, com.draratro.android.http.Response<UnreadNotificationResponse>>applySchedulers())
                .subscribe(response -> setTotalCount(response.totalUnreadCount),
                        throwable -> AppLogger.error("query unread notification count failed: %s", throwable));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestQueryUnread(RequestQueryUnreadNotificationEvent event) {
        query();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogin(LoginEvent event) {
        query();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogout(LogoutEvent event) {
        setTotalCount(0);
    }
}
