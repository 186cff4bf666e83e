package com.draratro.android.notification.view;

import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.view.ViewEvents;

import com.draratro.android.notification.pojo.ExpandedNotification;
import com.draratro.android.notification.viewmodel.NotificationListViewModel;
import com.gallavik.pin.R;

/**
 * 通知中心的评论通知，比普通通知多一个“回复”，点击交给 view model
 */
public class ExpandedNotificationView extends NotificationItemBinder<ExpandedNotification> {

    private final NotificationListViewModel mViewModel;

    public ExpandedNotificationView(NotificationListViewModel viewModel) {
        mViewModel = viewModel;
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        super.bindItemView(recyclerView, itemViewBinding);
        itemViewBinding.bindViewEvent(R.id.tv_reply, "e_reply_click", ViewEvents.CLICK, mViewModel);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.qx_layout_notif_expanded_item;
    }
}
