/*
 * Binds a recommended-topic card with a title, a description, a horizontal strip of template cover
 * images and a background blurred from the first cover. bindView sizes the shadow once the item
 * has been laid out and sets up a binding on the image strip. bindData pushes the title,
 * description and template list into their slots and reports a topic_show exposure event, using
 * the page name from the TemplateListViewModel. The type predicate claims only RecommendTagItem
 * objects for this layout.
 */
package com.gallavik.pin.module.home.templatelist;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.ItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.util.BitmapUtils;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.stat.AdStatReporter;
import com.gallavik.pin.R;
import com.gallavik.pin.module.edit.poster.pojo.RecommendTag;
import com.gallavik.pin.module.edit.poster.pojo.RecommendTagItem;
import com.gallavik.pin.module.edit.poster.pojo.Template;
import com.gallavik.pin.widgets.HorizontalImageScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecommendTagAdapter extends ItemBinder<RecommendTagItem>{

    private TemplateListViewModel viewModel;

    public RecommendTagAdapter(TemplateListViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected void bindView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding vb) {
        // Sizing waits for a global layout pass because the item's width and height are zero until
        // it has been measured.
        ViewUtils.addOneShotGlobalLayoutListener(vb.getItemView(), new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The shadow extends 24dp beyond the item on every side.
                View vShadow = vb.getView(R.id.shadow_view);
                FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) vShadow.getLayoutParams();
                // Params are rewritten only when the width differs, which avoids a needless layout
                // request. For example, a 300px item at density 2 gets a 396px wide shadow with
                // -48px margins on every side.
                if (frameLayoutParams.width != (vb.getItemView().getWidth() + DensityUtil.dpToPx(48.0F)) ) {
                    frameLayoutParams.width = vb.getItemView().getWidth() + DensityUtil.dpToPx(48.0F);
                    frameLayoutParams.height = vb.getItemView().getHeight() + DensityUtil.dpToPx(48.0F);
                    frameLayoutParams.setMargins(-DensityUtil.dpToPx(24.0F),-DensityUtil.dpToPx(24.0F),-DensityUtil.dpToPx(24.0F),-DensityUtil.dpToPx(24.0F));
                    vShadow.setLayoutParams(frameLayoutParams);
                }
            }
        });

        // Captured by the image-strip consumer, which uses it both for the blurred background and
        // for the fallback colors.
        ImageView bgView = (ImageView)vb.getView(R.id.bg_view);
        vb.bind(R.id.image_scroll_view, new ValueBinding(vb.getView(R.id.image_scroll_view), new ValueBinding.ValueConsumer() {
            @Override
            public void consume(Object observer, Object value) {
                updateImages((HorizontalImageScrollView)observer, (List<Template>) value);
            }

            public void updateImages(HorizontalImageScrollView v, List<Template> images ){

                // Null templates and templates without an imgUrl are skipped, so the strip and the
                // first-image check see only usable URLs.
                List<String> imageUrls = new ArrayList<>();
                for (Template template : images) {
                    if (template != null && !TextUtils.isEmpty(template.imgUrl)) {
                        imageUrls.add(template.imgUrl);
                    }
                }

                // With no URL left, the strip is hidden and the background falls back to
                // default_background2, with a constant_black20 color drawn over it as the image.
                if(CollectionUtil.isEmpty(imageUrls)){
                    ((View)v).setVisibility(View.GONE);
                    bgView.setBackgroundColor(ContextCompat.getColor(recyclerView.getContext(), R.color.default_background2));
                    bgView.setImageDrawable(new ColorDrawable(ContextCompat.getColor(recyclerView.getContext(), R.color.constant_black20)));
                }else{
                    // The callback is registered before the URL list is handed over, so it is
                    // already set for any load that the list triggers.
                    v.setOnFirstImageLoaded(new HorizontalImageScrollView.OnFirstImageLoaded() {
                        @Override
                        public void onLoad(String imageUrl, Bitmap bitmap) {
                            // Only the first image of the list is used for the blurred background.
                            if(!TextUtils.isEmpty(imageUrls.get(0)) && !TextUtils.isEmpty(imageUrl) && imageUrls.get(0).equals(imageUrl)){
                                Bitmap blurredBitmap = blurBitmap(bitmap);
                                // Clearing the image drawable removes the translucent overlay left
                                // by an earlier fallback, so the blurred bitmap set as the
                                // background is visible.
                                bgView.setImageDrawable(null);
                                try {
                                    if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
                                        bgView.setBackground(new BitmapDrawable(recyclerView.getResources(), blurredBitmap));
                                    } else {
                                        bgView.setBackgroundColor(ContextCompat.getColor(recyclerView.getContext(), R.color.default_background2));

                                        bgView.setImageDrawable(new ColorDrawable(ContextCompat.getColor(recyclerView.getContext(), R.color.constant_black20)));
                                    }
                                } catch (Exception ex) {
                                    bgView.setBackgroundColor(ContextCompat.getColor(recyclerView.getContext(), R.color.default_background2));
                                    bgView.setImageDrawable(new ColorDrawable(ContextCompat.getColor(recyclerView.getContext(), R.color.constant_black20)));
                                }
                            }else{
                                // A loaded URL that is empty or is not the first in the list also
                                // gets the fallback colors.
                                bgView.setBackgroundColor(ContextCompat.getColor(recyclerView.getContext(), R.color.default_background2));
                                bgView.setImageDrawable(new ColorDrawable(ContextCompat.getColor(recyclerView.getContext(), R.color.constant_black20)));
                            }
                        }
                    });
                    ((View)v).setVisibility(View.VISIBLE);
                    v.setImageUrlList(imageUrls);
                }
            }
        }));
    }

    /**
     * Returns null for a null source. Otherwise it delegates to BitmapUtils with a blur value of
     * 20, the ratio 20dp/140dp (about 0.143 on any density) and the black_30_p tint. The result
     * may still be null or recycled, which the caller checks before use.
     */
    public Bitmap blurBitmap(Bitmap srcBitmap){
        if(srcBitmap !=null) {
            float blurRadius = 20;
            float radius = DensityUtil.dpToPx(20.0F);
            float originRadius = DensityUtil.dpToPx(140.0F);
            return BitmapUtils.blurBitmap(
                    AppContext.getContext(),
                    srcBitmap,
                    (int) blurRadius,
                    radius / originRadius,
                    ContextCompat.getColor(AppContext.getContext(), R.color.black_30_p));
        }
        return null;
    }

    @Override
    protected void bindData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding vb, RecommendTagItem data, int position) {
        vb.setData(R.id.tv_title, data.data.title);
        vb.setData(R.id.tv_desc, data.data.description);
        vb.setData(R.id.image_scroll_view, data.data.templateList);

        // topic_id comes from the first template that has a hashTag; if no template has one, the
        // event is reported with an empty extra map.
        HashMap<String, String> extra = new HashMap<>();
        if(data.data!=null && !CollectionUtil.isEmpty(data.data.templateList)){
            for(Template template: data.data.templateList){
                if(template !=null && template.hashTag !=null){
                    extra.put("topic_id", String.valueOf(template.hashTag.id));
                    break;
                }
            }
        }
        AdStatReporter.report(data, vb.getItemView(), viewModel.pageName(), position, "topic_show", extra);
    }

    private static boolean isRecommendTagItem(Object obj) {
        return obj instanceof RecommendTagItem;
    }


    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        // Lets the recycler route only RecommendTagItem objects to this binder.
        return RecommendTagAdapter::isRecommendTagItem;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.layout_recommend_tag_list_item;
    }

}
