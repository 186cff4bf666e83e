/*
 * Binds each Effect to a list row. The cover ImageView gets the thumbnail through Glide with
 * rounded corners, tv_name gets the name, and the row is reported for exposure statistics.
 * Exposure is reported whenever item data is bound and again through the EditIdUpdate exposure
 * listener. Both paths go through trackExposure, which adds the effect id and the current draft
 * parameters from PosterEditViewModel.
 */
package com.gallavik.pin.module.edit.poster.effect;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.ItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.weltezo.android.util.DensityUtil;
import com.draratro.android.stat.AdStatReporter;
import com.gallavik.pin.R;
import com.gallavik.pin.module.edit.poster.EditIdUpdate;
import com.gallavik.pin.module.edit.poster.PosterEditViewModel;
import com.gallavik.pin.transform.RoundedCornersTransform;
import com.gallavik.pin.utils.PosterStatManager;

import java.util.HashMap;
import java.util.Map;

public class EffectItemBinding extends ItemBinder<Effect> {

    private PosterEditViewModel viewModel;

    public EffectItemBinding(PosterEditViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected void onBindItemView(RecyclerView recyclerView, final RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        itemViewBinding.bind(
                R.id.cover,
                new ValueBinding<ImageView, Effect>(itemViewBinding.getView(R.id.cover), (holder, data) -> loadCover(holder, data)));
        EditIdUpdate.bindExposure(itemViewBinding, new EditIdUpdate.OnExposureListener() {
            @Override
            public void exposure(Object data, View itemView, int index) {
                exposeEffect((Effect) data, itemView, index);
            }

            public void exposeEffect(Effect data, View itemView, int index) {
                trackExposure(data, itemView, index);
            }
        });
    }

    private static void loadCover(ImageView imageView, Effect data) {
        // imgResId is a drawable resource, so Glide loads it from the app. The corner radius is 6
        // dp converted to pixels.
        Glide.with(imageView)
                .load(data.imgResId)
                .apply(RequestOptions.bitmapTransform(new RoundedCornersTransform(DensityUtil.dpToPx(6.0F))))
                .into(imageView);
    }

    @Override
    protected void onBindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding, Effect data, int index) {
        binding.setData(R.id.cover, data);
        binding.setData(R.id.tv_name, data.name);
        trackExposure(data, binding.getItemView(), index);
    }

    private void trackExposure(Effect data, View itemView, int index) {
        Map<String, String> params = new HashMap<>();
        // Holds the numeric id as text, such as "3" for ID_PAOPAO, alongside the draft parameters.
        params.put("effect_id", String.valueOf(data.id));
        params.putAll(PosterStatManager.getDraftParams(viewModel.getPosterDraftInfo()));
        AdStatReporter.reportExposure(data, itemView, "effect_page", index, "effect_show", params);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.effect_list_item;
    }
}
