package com.draratro.android.notification.view;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;

/**
 * 通知中心，内容为 NotificationListFragment
 */
public class NotificationListActivity extends WeltezoBaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getHeaderView().setTitle("消息通知");
        getHeaderView().setBackClickListener(v -> finish());

        // 重建时 fragment 已由 FragmentManager 恢复
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout_notification_container, new NotificationListFragment(), "tag_notification_list")
                    .commitAllowingStateLoss();
        }
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.qx_activity_notification_list;
    }
}
