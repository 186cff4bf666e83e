package com.draratro.android.notification.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;

import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.draratro.android.article.pojo.Comment;
import com.draratro.android.comment.PublishCommentViewModel;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.ListData;
import com.draratro.android.http.Response;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.notification.NotificationUnreadManager;
import com.draratro.android.notification.pojo.CommentNotificationWrapper;
import com.draratro.android.notification.pojo.ExpandedNotification;
import com.draratro.android.notification.pojo.UnreadNotificationResponse;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.lib.base.ListPageViewModel;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知中心：评论通知列表，以及互动通知、系统通知入口的未读数
 */
public class NotificationListViewModel extends ListPageViewModel<ExpandedNotification> implements PublishCommentViewModel.Callback {

    /** 列表中的评论通知类型 */
    public static final String HOME_NOTICE_TYPES = "7,8,13,14,15,16,20";
    /** 互动通知（点赞、关注）的类型 */
    public static final String INTERACT_NOTICE_TYPES = "7,8,11,12,13,14,20,21";

    /** 互动通知入口的未读数 */
    public static final String KEY_INTERACT_UNREAD = "key_publish_like_unread";
    /** 系统通知入口的未读数 */
    public static final String KEY_SYSTEM_UNREAD = "key_comment_like_unread";

    private final ListPageModel<ExpandedNotification> mModel = new ListPageModel<ExpandedNotification>() {
        @Override
        protected Observable<ListData<ExpandedNotification>> fetchPage(int page, int pageSize) {
            return ApiManager.getInstance().getApiService()
                    .getCommentNotificationList(INTERACT_NOTICE_TYPES, HOME_NOTICE_TYPES, page, pageSize)
                    .compose(RxSchedulers.<CommentNotificationWrapper, Response<CommentNotificationWrapper>>applySchedulers())
                    .map(wrapper -> {
                        setBindingValue(KEY_INTERACT_UNREAD, wrapper.interactUnreadCount);
                        return wrapper.noticeList != null ? wrapper.noticeList : emptyPage();
                    });
        }
    };

    private UnreadNotificationResponse mUnread;

    public NotificationListViewModel(@NonNull Application application) {
        super(application);
        // 点击通知进入内容页，点击回复弹出回复框
        bindListItemViewEventHandler("ve_item_click",
                (ListItemViewEventHandler<ExpandedNotification>) (event, position, data, extra, view) -> fireEvent("vme_nav_to_entity_page", data));
        bindListItemViewEventHandler("e_reply_click",
                (ListItemViewEventHandler<ExpandedNotification>) (event, position, data, extra, view) -> fireEvent("vme_show_reply_dialog", data));
    }

    @Override
    protected ListPageModel<ExpandedNotification> model() {
        return mModel;
    }

    public void initDataList() {
        refresh();
    }

    @Override
    protected void onRefreshList(List<ExpandedNotification> dataList) {
        super.onRefreshList(dataList);
        // 列表拉取后这些通知已读，重新查询未读数
        queryUnreadCount();
        if (dataList == null || dataList.isEmpty()) {
            fireEvent("vme_refresh_empty");
        }
    }

    private void queryUnreadCount() {
        ApiManager.getInstance().getApiService()
                .getUnreadNotificationCount(INTERACT_NOTICE_TYPES, HOME_NOTICE_TYPES)
                .compose(RxSchedulers.<UnreadNotificationResponse, Response<UnreadNotificationResponse>>applySchedulers())
                .as(bindUntilDestroy())
                .subscribe(response -> {
                    mUnread = response;
                    setBindingValue(KEY_INTERACT_UNREAD, response.interactUnreadCount);
                    setBindingValue(KEY_SYSTEM_UNREAD, response.systemUnreadCount);
                    NotificationUnreadManager.getInstance().setTotalCount(response.totalUnreadCount);
                }, throwable -> AppLogger.error("query unread notification count failed: %s", throwable));
    }

    /**
     * 进入入口前清掉它的未读数：type 为 1 是互动通知，否则是系统通知
     */
    public void clearUnreadCount(int type) {
        if (type == 1) {
            setBindingValue(KEY_INTERACT_UNREAD, 0);
        } else {
            setBindingValue(KEY_SYSTEM_UNREAD, 0);
        }
        if (mUnread != null) {
            if (type == 1) {
                mUnread.interactUnreadCount = 0;
            } else {
                mUnread.systemUnreadCount = 0;
            }
            mUnread.totalUnreadCount = mUnread.interactUnreadCount + mUnread.homeUnreadCount + mUnread.systemUnreadCount;
            NotificationUnreadManager.getInstance().setTotalCount(mUnread.totalUnreadCount);
        }
    }

    @Override
    public void onPublishCommentSucceeded(PublishCommentViewModel.PublishCommentData commentData, Comment comment) {
        fireEvent("vme_operation_result", "回复成功");
    }

    @Override
    public void onPublishCommentFailed(PublishCommentViewModel.PublishCommentData commentData) {
        fireEvent("vme_operation_result", "回复失败");
    }

    private static ListData<ExpandedNotification> emptyPage() {
        ListData<ExpandedNotification> page = new ListData<>();
        page.list = new ArrayList<>();
        page.header = new ListData.Header();
        return page;
    }
}
