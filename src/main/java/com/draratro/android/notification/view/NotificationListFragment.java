/*
 * Hosts the notification list page: a pull-to-refresh list with two entry headers on top of the
 * notification rows drawn by ExpandedNotificationView. NotificationListViewModel owns the list,
 * the unread badge counts and the loading state. onViewCreated binds all of them, registers
 * handlers for the view-model events, and only then calls initDataList. A refresh is triggered by
 * pull-down, by error or empty clicks, and by unread-notification events from EventBus. When the
 * view model raises vme_refresh_empty while system notifications are disabled, a permission panel
 * is shown and driven through mNotificationAuthUtil, which onResume rechecks.
 */
package com.draratro.android.notification.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.notification.NotificationAuthUtil;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.BadgeUtil;
import com.weltezo.android.util.NotificationBuilder;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.comment.PublishCommentDialog;
import com.draratro.android.comment.PublishCommentViewModel;
import com.draratro.android.module.home.listener.MainTabClickListener;
import com.draratro.android.notification.pojo.ExpandedNotification;
import com.draratro.android.notification.pojo.RequestQueryUnreadNotificationEvent;
import com.draratro.android.notification.viewmodel.NotificationListViewModel;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.widget.DraraTroRefreshHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.gallavik.pin.R;
import com.gallavik.pin.component.EventBusComponent;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.lib.base.component.SmartRefreshComponent;

import java.util.Collections;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

@PageName("message_notice")
public class NotificationListFragment extends WeltezoBaseFragment<NotificationListViewModel> implements MainTabClickListener {
    private RecyclerView mRecyclerView;
    private SmartRefreshLayout mRefreshLayout;

    private PublishCommentDialog mPublishCommentDialog;
    private NotificationAuthUtil mNotificationAuthUtil;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The observer is added in onCreate so that it follows the whole fragment lifecycle;
        // handleNewUnreadNotificationEvent is this fragment's EventBus subscriber.
        getLifecycle().addObserver(new EventBusComponent());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading is shown before the list is built; after that, the refresh component reports
        // each state to the handler below.
        getViewDelegate().showLoading();

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        mRefreshLayout = view.findViewById(R.id.refresh_layout);
        mRefreshLayout.setEnableRefresh(true);
        new SmartRefreshComponent(mRefreshLayout, getViewDelegate(), vm()).bindLoadingStateWithHandler((state, refreshLayout, viewDelegate) -> {
            // STATE_ERROR shows a toast, then shows content and ends both refresh and load-more,
            // so the list and headers stay on screen in place of an error page.
            switch (state) {
                case STATE_ERROR:
                    Toast.makeText(getContext(), "加载失败", Toast.LENGTH_SHORT).show();
                    viewDelegate.showContent();
                    refreshLayout.finishLoadMore();
                    refreshLayout.finishRefresh();
                    return true;
                case STATE_NO_DATA:
                    // Only the gesture in progress is finished. Load-more is then disabled so that
                    // no further page is requested, and content is shown so that the headers stay
                    // visible.
                    if (refreshLayout.getState() == RefreshState.Refreshing) {
                        refreshLayout.finishRefresh();
                    } else if (refreshLayout.getState() == RefreshState.Loading) {
                        refreshLayout.finishLoadMore();
                    }

                    refreshLayout.setEnableLoadMore(false);
                    viewDelegate.showContent();
                    return true;
                // The loading states are marked as handled with no action; any other state returns
                // false and is left to the component.
                case STATE_INIT_REFRESHING:
                case STATE_DOWN_REFRESHING:
                case STATE_LOADING_MORE:
                    return true;
                default:
                    return false;
            }
        });

        // The refresh header lookup is posted rather than done inline. Only a DraraTroRefreshHeader
        // gets the page's progress bar; other header types are left alone.
        AppContext.post(() -> {
            RefreshHeader refreshHeader = mRefreshLayout.getRefreshHeader();
            if (refreshHeader instanceof DraraTroRefreshHeader) {
                DraraTroRefreshHeader draraTroRefreshHeader = (DraraTroRefreshHeader) refreshHeader;
                draraTroRefreshHeader.setProgressBar(view.findViewById(R.id.pb_loading));
            }
        });

        // Header 1 opens interaction notifications and header 2 system notifications; each has its
        // own badge, bound to a separate view-model unread key.
        View headerView1 = createHeaderView(1);
        View headerView2 = createHeaderView(2);

        vm().bind("key_publish_like_unread", BadgeUtil.createBadgeBinding(headerView1.findViewById(R.id.tv_badge), true));
        vm().bind("key_comment_like_unread", BadgeUtil.createBadgeBinding(headerView2.findViewById(R.id.tv_badge), true));

        // Both headers are added before the item binder, and item clicks are sent to the view
        // model as ve_item_click.
        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRecyclerView)
                .addHeaderView(headerView1, true)
                .addHeaderView(headerView2, true)
                .setClickHandler("ve_item_click", vm())
                .addItemBinder(new ExpandedNotificationView(vm()))
                .build();

        vm().bind("dataList", Collections.emptyList(), binding)
                .bindVmEventHandler("vme_nav_to_entity_page", (VmEventHandler<ExpandedNotification>) notification -> {
                    // 按通知类型跳转到对应的详情页
                    if (notification.isEntityDeleted()) {
                        ToastUtils.showShort(notification.getName() + "已被删除");
                    } else if (notification.type == 7 || notification.type == 8) {
                        // Types 7 and 8 open at noticeId, as a moment page when showStyle is 1 and
                        // as an article page otherwise; deleted targets only get a toast with the
                        // notification's name, and types without a branch do nothing.
                        if (notification.showStyle == 1) {
                            ActivityNavigator.startMomentAtComment(getContext(), notification.entityId, notification.noticeId, false, pageName());
                        } else {
                            ActivityNavigator.startArticleAtComment(getContext(), notification.entityId, notification.noticeId, false, pageName());
                        }
                    } else if (notification.type == 13 || notification.type == 15) {
                        ActivityNavigator.startAudioDetailAtComment(getContext(), notification.entityId, notification.noticeId);
                    } else if (notification.type == 14 || notification.type == 16) {
                        ActivityNavigator.startAudioDetailAtCommentType(getContext(), notification.entityId, notification.noticeId);
                    }
                })
                .bindVmEventHandler("vme_operation_result", (VmEventHandler<String>) message -> Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show())
                .bindVmEventHandler("vme_show_reply_dialog", (VmEventHandler<ExpandedNotification>) notification -> {
                    // A reply is refused with a toast for a deleted target; otherwise the reply
                    // dialog opens.
                    if (notification.isEntityDeleted()) {
                        ToastUtils.showShort(notification.getName() + "已被删除，不能再回复");
                    } else {
                        showPublishCommentDialog(notification);
                    }
                })
                .bindVmEventHandler("vme_refresh_empty", unused -> {
                    // The panel appears only when system notifications are off and this layout
                    // contains it. reportEvent runs every time this event fires under those
                    // conditions, while initMsgPermissionAuthView creates the helper only when
                    // none exists.
                    if (!NotificationBuilder.isNotificationEnabled(getContext())) {
                        final View msgPermAuthView = getView().findViewById(R.id.layout_msg_perm_auth);

                        if (msgPermAuthView != null) {
                            msgPermAuthView.setVisibility(View.VISIBLE);
                            initMsgPermissionAuthView(msgPermAuthView);
                            mNotificationAuthUtil.reportEvent("message_notice");
                        }
                    }
                });

        (vm()).initDataList();
    }

    /**
     * Creates the helper only when the field is null. When it finishes with isOpen false, the
     * panel is hidden and the field cleared, so a later empty refresh builds a new helper; with
     * isOpen true, both are kept.
     */
    private void initMsgPermissionAuthView(View view) {
        if (mNotificationAuthUtil == null) {
            mNotificationAuthUtil = new NotificationAuthUtil(view, "message_notice");
            mNotificationAuthUtil.initViews();
            mNotificationAuthUtil.setCancelVisible(false);
            mNotificationAuthUtil.setFinishListener(isOpen -> {
                if (!isOpen) {
                    getView().findViewById(R.id.layout_msg_perm_auth).setVisibility(View.GONE);
                    mNotificationAuthUtil = null;
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The helper exists only while the permission panel is in use, so the recheck runs only in
        // that case.
        if (mNotificationAuthUtil != null) {
            mNotificationAuthUtil.checkNotificationEnabled(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void showPublishCommentDialog(ExpandedNotification notification) {
        // The reply targets noticeId under the notification's bizType. The data provider is built
        // from the same values, and the dialog's callback provider returns this fragment's view
        // model.
        StatUtil.customEvent("message_notice", "enter_answer").send();
        String targetUserNickname = notification.userInfo.nickName;
        String title = "回复" + targetUserNickname;
        mPublishCommentDialog = PublishCommentDialog.newInstance(notification.bizType, "comment", notification.noticeId, title, true);
        mPublishCommentDialog.setPublishCommentDataProvider(() -> new PublishCommentViewModel.PublishCommentData(notification.bizType, notification.noticeId, notification.userInfo.nickName));
        mPublishCommentDialog.setOnCancelListener(dialog -> StatUtil.customEvent("message_notice", "cancel_answer").send());
        mPublishCommentDialog.setCallbackProvider(() -> vm());
        mPublishCommentDialog.showFragment(getFragmentManager());
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.qx_fragment_comment_notification_list;
    }


    // type 为 1 时是互动通知入口，否则是系统通知入口
    @NotNull
    private View createHeaderView(int type) {
        // Inflated with the RecyclerView as parent but not attached, so the header gets list
        // layout params; mRecyclerView must be set first, which onViewCreated does before calling
        // this.
        View headerView = getLayoutInflater().inflate(R.layout.qx_layout_notif_page_entry, mRecyclerView, false);

        headerView.setOnClickListener(v -> {
            // The unread count for this header's type is cleared before the target activity
            // starts, and the statistics click is sent after either branch.
            vm().clearUnreadCount(type);

            String elm;
            if (type == 1) {
                elm = "receive_likes";

                Intent intent = new Intent(getContext(), InteractNotifyListActivity.class);
                getContext().startActivity(intent);
            } else {
                elm = "receive_msgs";

                Intent intent = new Intent(getContext(), SystemNotifyListListActivity.class);
                getContext().startActivity(intent);
            }

            StatUtil.clickEvent("message_notice", elm).send();
        });

        TextView tvTitle = headerView.findViewById(R.id.tv_title);
        // Type 1 gets the interaction title with ic_care, and any other value gets the system
        // title with ic_bell.
        if (type == 1) {
            tvTitle.setText("互动通知");
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_care), null, null, null);
        } else {
            tvTitle.setText("系统通知");
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_bell), null, null, null);
        }

        return headerView;
    }

    /**
     * The error view and the empty view both retry by calling refresh on the view model.
     */
    @Override
    public void onErrorClick(View view) {
        vm().refresh();
    }

    @Override
    public void onEmptyClick(View view) {
        vm().refresh();
    }

    /**
     * Runs on the main thread, so each new-unread event triggers a refresh there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleNewUnreadNotificationEvent(RequestQueryUnreadNotificationEvent event) {
        vm().refresh();
    }

    @Override
    public void onTabClick() {
        ViewUtils.scrollToTop(mRecyclerView);
    }

}
