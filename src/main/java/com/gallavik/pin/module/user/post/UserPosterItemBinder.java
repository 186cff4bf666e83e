/*
 * Binds photo items in a RecyclerView. The item image view is bound once to loadPhoto, and each
 * data bind pushes the photo URL into that binding. Glide then loads the URL with rounded corners,
 * and the perf monitor records the load under the user_photo tag.
 */
package com.gallavik.pin.module.user.post;

import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.BaseItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.weltezo.android.util.DensityUtil;
import com.draratro.android.download.glide.ImagePerfMonitor;
import com.gallavik.pin.R;

public class UserPosterItemBinder extends BaseItemBinder<UserPhoto> {

    @Override
    protected void bindItemView(RecyclerView rv, RecyclerViewBinding.ItemViewBinding vb) {
        // Bound when the view is created, so every later setData on this id is routed through
        // loadPhoto.
        vb.bind(R.id.iv_user_post_item, new ValueBinding<>(vb.getView(R.id.iv_user_post_item), UserPosterItemBinder::loadPhoto));
    }

    private static void loadPhoto(ImageView iv, String url) {
        // Recording is keyed by URL and starts before the Glide request is issued.
        ImagePerfMonitor.getInstance().startRecord(url, "user_photo");
        // The 6dp corner radius is converted to pixels so corners look the same on every screen
        // density.
        Glide.with(iv).load(url).apply(RequestOptions.bitmapTransform(new RoundedCorners(DensityUtil.dpToPx(6f)))).into(iv);
    }

    @Override
    protected void bindItemData(
            RecyclerView rv, RecyclerViewBinding.ItemDataBinding db, UserPhoto dataModel, int position) {
        // Only the photo URL reaches the view; loadPhoto receives it as the url argument.
        db.setData(R.id.iv_user_post_item, dataModel.photoUrl());
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.layout_user_post_item;
    }
}
