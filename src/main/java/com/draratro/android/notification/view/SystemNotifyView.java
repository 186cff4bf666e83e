package com.draratro.android.notification.view;

import android.graphics.drawable.Drawable;

import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.BaseItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.TimeUtils;
import com.draratro.android.notification.pojo.SystemNotify;
import com.gallavik.pin.R;

/**
 * 系统通知的一行：时间、标题、内容
 */
public class SystemNotifyView extends BaseItemBinder<SystemNotify> {

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        Drawable bg = DrawableUtils.createSolidDrawable(recyclerView.getResources().getColor(R.color.constant_white), DensityUtil.dpToPx(12));
        itemViewBinding.getItemView().findViewById(R.id.layout_content_container).setBackground(bg);
        itemViewBinding.bind(R.id.tv_time, (RecyclerViewBinding.ValueConverter<Long, String>) TimeUtils::formatRelativeTime);
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding dataBinding, SystemNotify data, int position) {
        dataBinding.setData(R.id.tv_time, data.createTime);
        dataBinding.setData(R.id.tv_title, data.title, true);
        dataBinding.setData(R.id.tv_content, data.content, true);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.qx_layout_system_notify_item;
    }
}
