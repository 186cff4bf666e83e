/*
 * Binds one hashtag template row. The cover is sized once as a square from the screen width, and
 * each data bind starts an image performance record, hands over the image URL and reports a show
 * event for the "topic_detail" page.
 */
package com.gallavik.pin.module.hashtag;

import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.BaseItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.draratro.android.download.glide.ImagePerfMonitor;
import com.weltezo.android.util.DensityUtil;
import com.draratro.android.stat.AdStatReporter;
import com.gallavik.pin.R;
import com.gallavik.pin.module.edit.poster.pojo.Template;

import java.util.HashMap;

public class HashTagTemplateItemBinder extends BaseItemBinder<Template> {
    @Override
    public int getLayoutResId() {
        return R.layout.item_hash_tag_template_list;
    }

    @Override
    protected void onBindItemView(RecyclerView rv, RecyclerViewBinding.ItemViewBinding binding) {
        ImageView view = (ImageView) binding.getView(R.id.cover);
        // Width is the screen width minus 48dp, and the height copies it, so the cover is square.
        // For example, a 1080px screen at density 3 gives 1080 − 144 = 936, so the cover is
        // 936×936 px.
        view.getLayoutParams().width = DensityUtil.getScreenWidth() - DensityUtil.dpToPx(48.0F);
        view.getLayoutParams().height = view.getLayoutParams().width;
    }

    @Override
    protected void onBindItemData(RecyclerView rv, RecyclerViewBinding.ItemDataBinding binding, Template data, int position) {
        // Starts timing for this URL under "hashtag_detail" before the URL goes to the cover
        // binding.
        ImagePerfMonitor.getInstance().startRecord(data.imgUrl, "hashtag_detail");
        binding.setData(R.id.cover, data.imgUrl);

        HashMap<String, String> params = new HashMap<>();
        params.put("template_id", String.valueOf(data.id()));

        // Reported on every bind, so a row that is bound again sends another show event.
        AdStatReporter.reportItemShow(data, binding.getItemView(), "topic_detail", position, "template_show", params);

    }

    @Override
    @Nullable
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return null;
    }
}
