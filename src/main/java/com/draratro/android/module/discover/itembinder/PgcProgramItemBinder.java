/*
 * Binds PGCProgram entries to layout_pgc_program_item as fixed-width cards sized so two fit across
 * the screen. bindItemView sets the card width once and registers a Glide bitmap loader for the
 * cover. bindItemData supplies the name and the cover URL. The loader's outcome decides the
 * title's text color, so one item's title and cover are tied together through the shared item view
 * binding.
 */
package com.draratro.android.module.discover.itembinder;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.weltezo.android.util.DensityUtil;
import com.draratro.android.module.discover.pojo.PGCProgram;
import com.gallavik.pin.R;

public class PgcProgramItemBinder extends cn.uc.android.lib.valuebinding.binding.ItemBinder<PGCProgram> {

    @Override
    protected void bindItemView(RecyclerView parent, RecyclerViewBinding.ItemViewBinding binding) {
        // 动态设置宽度
        int padding = DensityUtil.dp(18.0F);
        int space = DensityUtil.dp(8.0F);
        // Two columns share the screen width minus 18 dp of padding on each side and one 8 dp gap.
        // If dp(18) is 54 px and dp(8) is 24 px on a 1080 px screen, the width is (1080 - 108 -
        // 24) / 2 = 474. Integer division drops an odd leftover pixel.
        int itemWidth = (DensityUtil.screenWidth() - padding * 2 - space) / 2;
        ViewGroup.LayoutParams lp = binding.getItemView().getLayoutParams();
        lp.width = itemWidth;
        binding.getItemView().setLayoutParams(lp);

        final RecyclerViewBinding.ItemViewBinding itemViewBinding = binding;
        binding.bind(R.id.iv_program_bg, new ValueBinding<ImageView, String>(
                binding.getItemView().findViewById(R.id.iv_program_bg),
                (iv, url) -> loadProgramCover(itemViewBinding, iv, url)));
    }

    private void loadProgramCover(RecyclerViewBinding.ItemViewBinding itemViewBinding, ImageView iv, String url) {
        // Both listener callbacks return false, so Glide still places the bitmap or the failure
        // result into iv itself. The title turns default_text0 on success and default_text1 on
        // failure, and it keeps its previous color until the load finishes.
        Glide.with(iv).asBitmap().load(url)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        TextView tv = itemViewBinding.getView(R.id.tv_title);
                        tv.setTextColor(tv.getResources().getColor(R.color.default_text1));
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        TextView tv = itemViewBinding.getView(R.id.tv_title);
                        tv.setTextColor(tv.getResources().getColor(R.color.default_text0));
                        return false;
                    }
                })
                .into(iv);
    }

    @Override
    protected void bindItemData(RecyclerView parent, RecyclerViewBinding.ItemDataBinding binding, PGCProgram data, int position) {
        binding.setData(R.id.tv_title, data.name);
        binding.setData(R.id.iv_program_bg, data.coverUrl);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.layout_pgc_program_item;
    }
}
