/*
 * Binds PGCScene entries to layout_pgc_scene_item. bindItemView registers a Glide loader for the
 * scene cover. bindItemData sets the name and cover URL, then hands the item view and position to
 * an optional ItemViewBindingListener. The cover load's result sets the title color through the
 * captured item view binding.
 */
package com.draratro.android.module.discover.itembinder;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.draratro.android.module.discover.pojo.PGCScene;
import com.gallavik.pin.R;

public class PgcSceneItemBinder extends cn.uc.android.lib.valuebinding.binding.ItemBinder<PGCScene> {
    // item的view绑定后回调，可为空
    private ItemViewBindingListener listener;

    /**
     * listener may be null; bindItemData checks it before each call.
     */
    public PgcSceneItemBinder(ItemViewBindingListener listener) {
        this.listener = listener;
    }

    @Override
    protected void bindItemView(RecyclerView parent, RecyclerViewBinding.ItemViewBinding binding) {
        // The lambda captures this copy so that each cover load can find this item's title view.
        final RecyclerViewBinding.ItemViewBinding ib = binding;
        binding.bind(R.id.iv_scene_bg, new ValueBinding<ImageView, String>
                (binding.getView(R.id.iv_scene_bg), (iv, url) -> loadSceneCover(ib, iv, url)));
    }

    private void loadSceneCover(RecyclerViewBinding.ItemViewBinding ib, ImageView iv, String url) {
        // The cover fades in over 150 ms. Both callbacks return false, which leaves displaying the
        // drawable or the failure to Glide. Only the title color changes here: default_text0 after
        // a successful load and default_text1 after a failure.
        Glide.with(iv).load(url)
                .transition(DrawableTransitionOptions.withCrossFade(150))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        TextView tv = ib.getView(R.id.tv_title);
                        tv.setTextColor(tv.getResources().getColor(R.color.default_text0));
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e
                            , Object model, Target<Drawable> target
                            , boolean isFirstResource) {
                        TextView tv = ib.getView(R.id.tv_title);
                        tv.setTextColor(tv.getResources().getColor(R.color.default_text1));
                        return false;
                    }
                })
                .into(iv);
    }

    @Override
    protected void bindItemData(RecyclerView parent, RecyclerViewBinding.ItemDataBinding binding, PGCScene data, int position) {
        binding.setData(R.id.tv_title, data.name);
        binding.setData(R.id.iv_scene_bg, data.coverUrl);

        // 将item的view抛回去
        if (null!=listener) {
            // The listener runs after both values are set, once per bindItemData call, so the item
            // view it receives already holds this scene's name. The position passed is the one
            // given to bindItemData.
            listener.onItemViewBinding(binding.getItemView(), position);
        }
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.layout_pgc_scene_item;
    }
}
