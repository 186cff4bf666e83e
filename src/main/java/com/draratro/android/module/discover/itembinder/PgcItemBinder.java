/*
 * Binds clickable PGCData content rows, those with viewType VIEW_TYPE_ITEM, to layout_pgc_item.
 * bindItemView pairs the cover, type label and user count views with loader callbacks.
 * bindItemData then pushes the item's values to those ids and reports the bound item with its
 * position for statistics. Empty strings hide the text views instead of showing blank labels.
 */
package com.draratro.android.module.discover.itembinder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.draratro.android.download.glide.ImagePerfMonitor;
import com.draratro.android.module.discover.pojo.PGCData;
import com.draratro.android.stat.AdStatReporter;
import com.draratro.android.utils.LabelUtils;
import com.gallavik.pin.R;

public class PgcItemBinder extends cn.uc.android.lib.valuebinding.binding.ItemBinder<PGCData> {

    @Override
    protected void bindItemView(RecyclerView parent, RecyclerViewBinding.ItemViewBinding binding) {
        binding.bind(R.id.iv_bg, new ValueBinding<>(binding.getItemView().findViewById(R.id.iv_bg), PgcItemBinder::loadCover));
        binding.bind(R.id.tv_pgc_type, new ValueBinding<>(binding.getItemView().findViewById(R.id.tv_pgc_type), PgcItemBinder::bindText));
        binding.bind(R.id.tv_user_count, new ValueBinding<>(binding.getView(R.id.tv_user_count), PgcItemBinder::bindTextOrHide));
    }

    /**
     * A null or empty URL starts neither the performance record nor a Glide request, so the view
     * keeps whatever image it already shows. Otherwise the record starts under the "discover" tag
     * before the load, and the image fades in over 150 ms.
     */
    private static void loadCover(ImageView iv, String url) {
        if (!TextUtils.isEmpty(url)) {
            // 埋点，请求网址
            ImagePerfMonitor.getInstance().startRecord(url, "discover");
            Glide.with(iv).load(url).transition(DrawableTransitionOptions.withCrossFade(150)).into(iv);
        }
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so both hide the label with GONE. The VISIBLE
     * branch is needed because a recycled row may have been hidden by an earlier item.
     */
    private static void bindText(TextView tv, String text) {
        if (!TextUtils.isEmpty(text)) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(text);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    private static void bindTextOrHide(TextView tv, String text) {
        if (!TextUtils.isEmpty(text)) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(text);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    @Override
    protected void bindItemData(RecyclerView parent, RecyclerViewBinding.ItemDataBinding binding, PGCData data, int position) {
        binding.setData(R.id.iv_bg, data.coverUrl);
        binding.setData(R.id.tv_title, data.title);
        // The supplied bizTypeName wins, and the label is derived from bizType only when the name
        // is null or empty. For example, bizTypeName "" with bizType 2 shows
        // LabelUtils.getTypeName(2).
        binding.setData(R.id.tv_pgc_type, TextUtils.isEmpty(data.bizTypeName) ? LabelUtils.getTypeName(data.bizType) : data.bizTypeName);
        binding.setData(R.id.tv_user_count, data.countText);// 直接都是字符串，没有什么特殊规则，注意数据判空就好
        // 埋点，item绑定上数据
        AdStatReporter.report(data, binding.getItemView(), "discover_list", position);
    }

    private static boolean isItem(Object o) {
        return o instanceof PGCData && ((PGCData) o).viewType == PGCData.VIEW_TYPE_ITEM;
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return PgcItemBinder::isItem;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.layout_pgc_item;
    }
}
