/*
 * Shows the system notification list in its own activity. The view model supplies the rows,
 * SystemNotifyView draws them, and a tapped notification is opened through its jumpProtocol.
 * Pull-down refresh is disabled, so data comes from initDataList, from load-more, and from the
 * error or empty retry clicks that call refresh.
 */
package com.draratro.android.notification.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.util.StateViewFinder;
import com.weltezo.android.util.UriRouter;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.notification.pojo.SystemNotify;
import com.draratro.android.notification.viewmodel.SystemNotifyListViewModel;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;
import com.gallavik.pin.lib.base.component.SmartRefreshComponent;

import java.util.Collections;

public class SystemNotifyListListActivity extends WeltezoBaseActivity<SystemNotifyListViewModel> {
    private RecyclerView mRecyclerView;
    private SmartRefreshLayout mRefreshLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDarkBackground();

        getHeaderView().setTitle("系统通知");
        getHeaderView().setBackClickListener(v -> finish());

        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        ViewUtils.bindScrollToTopOnClick(getHeaderView(), mRecyclerView);

        mRefreshLayout = findViewById(R.id.refresh_layout);
        // Pull-down is off, but the refresh layout is still passed to the component for its
        // loading-state handling.
        mRefreshLayout.setEnableRefresh(false);
        new SmartRefreshComponent(mRefreshLayout, getViewDelegate(), vm()).bindLoadingStateWithHandler((state, refreshLayout, viewDelegate) -> {
            switch (state) {
                // With no data, whichever gesture is active is finished and load-more is disabled.
                // The error view is shown instead of content, so a tap on it goes through
                // onErrorClick to refresh. Every other state is left to the component.
                case STATE_NO_DATA:
                    if (refreshLayout.getState() == RefreshState.Refreshing) {
                        refreshLayout.finishRefresh();
                    } else if (refreshLayout.getState() == RefreshState.Loading) {
                        refreshLayout.finishLoadMore();
                    }

                    refreshLayout.setEnableLoadMore(false);
                    viewDelegate.showError();
                    return true;
                default:
                    return false;
            }
        });

        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRecyclerView)
                .setClickHandler("ve_item_click", vm())
                .addItemBinder(new SystemNotifyView())
                .build();

        vm().bind("dataList", Collections.emptyList(), binding)
                .bindVmEventHandler("vme_nav_to_article_page", (VmEventHandler<SystemNotify>) notify -> {
                    // A notification with a null or empty jumpProtocol is ignored; otherwise its
                    // URI is opened from this activity.
                    if (!TextUtils.isEmpty(notify.jumpProtocol)) {
                        UriRouter.openUri(this, notify.jumpProtocol, false);
                    }
                });
        // Called after the list binding and the navigation handler are in place, so the first
        // result reaches both.
        vm().initDataList();
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.layout_common_smart_refresh_list;
    }

    @Override
    protected void onEmptyViewShown(View emptyView) {
        // After the default handling, the empty view is given the notification image and info
        // text, and its other text view is hidden.
        super.onEmptyViewShown(emptyView);

        StateViewFinder.findEmptyImageView(emptyView).setImageResource(R.drawable.ic_notification_empty_big);
        StateViewFinder.findEmptyTextView(emptyView).setVisibility(View.GONE);
        StateViewFinder.findEmptyInfoView(emptyView).setText("暂无通知");
    }

    @Override
    public void onErrorClick(View view) {
        vm().refresh();
    }

    @Override
    public void onEmptyClick(View view) {
        vm().refresh();
    }

}
