/*
 * Binds one sticker item. bindItemView links the R.id.gif ImageView to loadGif, and bindItemData
 * pushes each EmotionInfo's imgUrl into that binding, so every new URL loads the image through
 * Glide into the item_emotion_list layout.
 */
package com.draratro.android.comment.emotion;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.ItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.draratro.android.pojo.EmotionInfo;
import com.gallavik.pin.R;

public class EmotionGifItemBinding extends ItemBinder<EmotionInfo> {

    private EmotionListViewModel viewModel;

    public EmotionGifItemBinding(EmotionListViewModel viewModel){
        this.viewModel = viewModel;
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        final ValueBinding gifViewBinding = new ValueBinding<ImageView, String>(itemViewBinding.getView(R.id.gif), EmotionGifItemBinding::loadGif);
        itemViewBinding.bind(R.id.gif, gifViewBinding);
    }

    private static void loadGif(ImageView view, String url) {
        RequestBuilder<Drawable> drawableTypeRequest = Glide.with(view).load(url);
        // An empty or null URL still goes to Glide, just without a decode format.
        if (!TextUtils.isEmpty(url)) {
            // Matches ".gif" anywhere and case-sensitively: "a.gif?s=1" gets ARGB_8888, while
            // "a.GIF" or "a.png" fall to RGB_565, which takes half the memory per pixel but has no
            // alpha.
            int i = url.lastIndexOf(".gif");
            drawableTypeRequest = i != -1 ? drawableTypeRequest.format(DecodeFormat.PREFER_ARGB_8888) : drawableTypeRequest.format(DecodeFormat.PREFER_RGB_565);
        }
        drawableTypeRequest.into(view);
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemDataBinding, EmotionInfo info, int position) {
        itemDataBinding.setData(R.id.gif, info.imgUrl);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_emotion_list;
    }

}
