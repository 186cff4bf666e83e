/*
 * Binds one CategoryTemplate row in a RecyclerView list. onBindItemView registers value bindings
 * once per item view, each keyed by a view id or a string key, and onBindItemData later pushes the
 * template, or values taken from it, under those same keys so the matching consumers redraw the
 * row. The cover loads through Glide with rounded corners. Selection puts a background behind the
 * cover, the download state shows or hides a progress bar, and two badges follow the effect flag
 * and the first emotion text. Exposure stats are sent both through the EditIdUpdate listener and
 * directly on every data bind, with draft parameters read from the shared PosterEditViewModel.
 */
package com.gallavik.pin.module.edit.poster.template;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.BaseItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.weltezo.android.manager.oss.OssImageUrl;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.draratro.android.stat.AdStatReporter;
import com.gallavik.pin.R;
import com.gallavik.pin.module.edit.poster.EditIdUpdate;
import com.gallavik.pin.module.edit.poster.PosterEditViewModel;
import com.gallavik.pin.module.edit.poster.element.ResourceManager;
import com.gallavik.pin.module.text.pojo.EmotionText;
import com.gallavik.pin.transform.RoundedCornersTransform;
import com.gallavik.pin.utils.PosterStatManager;

import java.util.HashMap;

public class CategoryTemplateItemBinder extends BaseItemBinder<CategoryTemplate> {

    /**
     * Read only when building exposure stats, to add the current poster draft's parameters.
     */
    private PosterEditViewModel viewModel;

    public CategoryTemplateItemBinder(PosterEditViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_category_template_list;
    }

    @Override
    protected void onBindItemView(RecyclerView rv, RecyclerViewBinding.ItemViewBinding binding) {
        // Looked up once per item view and captured by the download-state consumer, so each rebind
        // reuses it instead of searching the view again.
        ProgressBar progressBar = (ProgressBar) binding.getView(R.id.progress_bar);
        // Keyed by the cover view id, so this consumer runs whenever onBindItemData sets data
        // under R.id.cover.
        binding.bind(
                R.id.cover,
                new ValueBinding<>(binding.getView(R.id.cover), new ValueBinding.ValueConsumer<ImageView, CategoryTemplate>() {
                    @Override
                    public void consume(ImageView imageView, CategoryTemplate template) {
                        bindCover(imageView, template);
                    }

                    public void bindCover(ImageView iv, CategoryTemplate template) {
                        // The icon URL is asked for at no more than 92dp in pixels, and the result
                        // is clipped to 6dp rounded corners before it is shown.
                        Glide.with(iv)
                                .load(OssImageUrl.withMaxSize(template.icon, DensityUtil.dpToPx(92.0F)))
                                .apply(RequestOptions.bitmapTransform(new RoundedCornersTransform(DensityUtil.dpToPx(6.0F))))
                                .into(iv);
                    }
                })
        );

        // 已选择状态改变
        binding.bind(
                "key_select_state",
                new ValueBinding<>(null,
                        (Void v, CategoryTemplate t) -> updateSelectState(binding, v, t))
        );

        // 下载状态改变
        binding.bind(
                "key_download_state",
                new ValueBinding<>(null, (Void v, CategoryTemplate t) -> updateDownloadState(binding, progressBar, v, t))
        );

        // The listener casts the exposed data to CategoryTemplate, so this binder's items must be
        // of that type.
        EditIdUpdate.bindExposure(binding, new EditIdUpdate.OnExposureListener() {
            @Override
            public void exposure(Object data, View view, int position) {
                reportExposure((CategoryTemplate) data, view, position);
            }

            public void reportExposure(CategoryTemplate data, View view, int position) {
                CategoryTemplateItemBinder.this.reportExposure(data, view, position);
            }
        });

        binding.bind(
                R.id.effect_icon,
                new ValueBinding<>(binding.getView(R.id.effect_icon), new ValueBinding.ValueConsumer<View, Boolean>() {
                    @Override
                    public void consume(View view, Boolean hasEffect) {
                        setEffectVisibility(view, hasEffect);
                    }

                    public void setEffectVisibility(View iv, Boolean hasEffect) {
                        // A null flag counts as no effect. GONE, rather than INVISIBLE, also frees
                        // the badge's layout space.
                        if (hasEffect != null && hasEffect) {
                            iv.setVisibility(View.VISIBLE);
                        } else {
                            iv.setVisibility(View.GONE);
                        }
                    }
                })
        );

        binding.bind(
                R.id.emotion_icon,
                new ValueBinding<>(binding.getView(R.id.emotion_icon), new ValueBinding.ValueConsumer<ImageView, EmotionText>() {
                    @Override
                    public void consume(ImageView view, EmotionText emotionText) {
                        setEmotionVisibility(view, emotionText);
                    }

                    public void setEmotionVisibility(ImageView iv, EmotionText emotionText) {
                        // The badge shows whenever a first emotion text exists, whatever that text
                        // contains.
                        if (emotionText == null) {
                            iv.setVisibility(View.GONE);
                        } else {
                            iv.setVisibility(View.VISIBLE);
                        }
                    }
                })
        );
        // Corner rounding of 18dp is applied once, when the item view is set up, not on each data
        // bind.
        DrawableUtils.roundCorners(binding.getView(R.id.effect_icon), DensityUtil.dpToPx(18.0F));
        DrawableUtils.roundCorners(binding.getView(R.id.emotion_icon), DensityUtil.dpToPx(18.0F));

    }

    /**
     * Receives no target view (Void) and reads the cover from the binding. Clearing the background
     * when the item is not selected stops a recycled view from keeping an earlier row's highlight.
     */
    private static void updateSelectState(
            RecyclerViewBinding.ItemViewBinding binding,
            Void v, CategoryTemplate t
    ) {
        ImageView iv = (ImageView) binding.getView(R.id.cover);
        if (t.isSelected) {
            iv.setBackgroundResource(R.drawable.bg_template_category_item);
        } else {
            iv.setBackground(null);
        }
    }

    private static void updateDownloadState(
            RecyclerViewBinding.ItemViewBinding binding,
            ProgressBar progressBar,
            Void v,
            CategoryTemplate t
    ) {
        ImageView iv = (ImageView) binding.getView(R.id.cover);

        // A ready resource wins over the downloading flag, so a template that is both ready and
        // marked downloading hides the spinner. The spinner shows only when the resource is not
        // ready and isDownloading is true.
        if (ResourceManager.isResourceReady(t)) {
            progressBar.setVisibility(View.GONE);
        } else if (t.isDownloading) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Draft parameters are added after template_id, so a draft key with the same name would
     * replace it.
     */
    private void reportExposure(CategoryTemplate data, View view, int position) {
        HashMap<String, String> params = new HashMap<>();
        params.put("template_id", String.valueOf(data.id()));

        params.putAll(PosterStatManager.getDraftParams(viewModel.getPosterDraftInfo()));

        AdStatReporter.reportItemShow(data, view, "template_category", position, "template_show", params);
    }

    @Override
    protected void onBindItemData(
            RecyclerView rv,
            RecyclerViewBinding.ItemDataBinding binding,
            CategoryTemplate data,
            int position
    ) {
        // All three keys get the same template object. The two string keys have no target view and
        // act only through their consumers.
        binding.setData(R.id.cover, data);
        binding.setData("key_select_state", data);
        binding.setData("key_download_state", data);

        binding.setData(R.id.effect_icon, data.hasEffect());

        binding.setData(R.id.emotion_icon, data.firstEmotionText);

        // Sent on every data bind, so a row that is bound again reports again, apart from the
        // EditIdUpdate exposure listener.
        reportExposure(data, binding.getItemView(), position);
    }

    @Override
    @Nullable
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return null;
    }
}
