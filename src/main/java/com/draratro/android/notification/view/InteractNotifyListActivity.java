package com.draratro.android.notification.view;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.util.ViewUtils;
import com.draratro.android.notification.viewmodel.InteractNotifyListViewModel;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;
import com.gallavik.pin.lib.base.component.SmartRefreshComponent;

import java.util.Collections;

/**
 * 互动通知：谁赞了、关注了我。点头像进入对方主页，点引用内容进入内容页。
 */
public class InteractNotifyListActivity extends WeltezoBaseActivity<InteractNotifyListViewModel> {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDarkBackground();

        getHeaderView().setTitle("互动通知");
        getHeaderView().setBackClickListener(v -> finish());

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        ViewUtils.bindScrollToTopOnClick(getHeaderView(), recyclerView);

        SmartRefreshLayout refreshLayout = findViewById(R.id.refresh_layout);
        new SmartRefreshComponent(refreshLayout, getViewDelegate(), vm()).bindLoadingState();

        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(recyclerView)
                .addItemBinder(new InteractNotificationView())
                .build();
        vm().bind("dataList", Collections.emptyList(), binding);
        vm().refresh();
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.layout_common_smart_refresh_list;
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
