/*
 * Binds a promotional banner card: a large cover image, title, description, optional icon and
 * button text, and a muted looping video that plays only while the item is selected. bindView
 * wires one value binding per slot; the video binding is keyed on key_selected and receives the
 * whole TemplateAdItem. bindData pushes the banner fields into those slots and reports a
 * banner_show exposure with the banner id. The cover stays visible until the video reports that it
 * is prepared.
 */
package com.gallavik.pin.module.home.templatelist;

import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.ItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.au.play.exo.view.ExoVideoCallback;
import com.au.play.exo.view.ExoVideoView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.model.GlideUrl;
import com.weltezo.android.util.cache.DataCacheKey;
import com.weltezo.android.util.DensityUtil;
import com.draratro.android.app.AppContext;
import com.draratro.android.download.glide.ImagePerfMonitor;
import com.draratro.android.stat.AdStatReporter;
import com.gallavik.pin.R;
import com.gallavik.pin.common.cache.ProxyCacheManager;
import com.gallavik.pin.module.edit.poster.pojo.TemplateAd;
import com.gallavik.pin.module.edit.poster.pojo.TemplateAdItem;

import java.util.HashMap;

public class TemplateAdAdapter extends ItemBinder<TemplateAdItem> {

    /**
     * Read once per adapter from the application context and used as the cover's placeholder
     * color.
     */
    private int defaultColor =
            ContextCompat.getColor(AppContext.getContext(), R.color.default_background2);
    private TemplateListViewModel viewModel;

    TemplateAdAdapter(TemplateListViewModel vm) {
        this.viewModel = vm;
    }

    private static boolean isTemplateAdItem(Object obj) {
        return obj instanceof TemplateAdItem;
    }

    @Override
    protected void bindView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding vb) {
        // The shadow is slightly wider than the screen, with a 4:3 aspect ratio.
        View vShadow = vb.getView(R.id.shadow_view);
        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) vShadow.getLayoutParams();
        // For example, a 1080px screen at density 3 gives a shadow 1104px wide and 828px high. The
        // params are rewritten only when the width differs.
        if (frameLayoutParams.width != (DensityUtil.getScreenWidth() + DensityUtil.dpToPx(8.0F))) {
            frameLayoutParams.width = DensityUtil.getScreenWidth() + DensityUtil.dpToPx(8.0F);
            frameLayoutParams.height = (int) (frameLayoutParams.width * 3 / 4.0F);
            frameLayoutParams.setMargins(-DensityUtil.dpToPx(24.0F), -DensityUtil.dpToPx(24.0F),
                    -DensityUtil.dpToPx(24.0F), -DensityUtil.dpToPx(24.0F));
            vShadow.setLayoutParams(frameLayoutParams);
        }

        vb.bind(R.id.iv_template_big_cover, new ValueBinding<ImageView, String>(vb.getView(R.id.iv_template_big_cover), null, null,
                (v, imgUrl) -> loadCover(v, imgUrl)));

        vb.bind(R.id.tv_use_template, new ValueBinding<>(vb.getView(R.id.tv_use_template), null, null,
                new ValueBinding.ValueConsumer<TextView, String>() {
                    @Override
                    public void consume(TextView v, String btnText) {
                        // An empty or null button text hides the button instead of showing a blank
                        // one.
                        if (TextUtils.isEmpty(btnText)) {
                            v.setVisibility(View.GONE);
                        } else {
                            v.setText(btnText);
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                }));

        vb.bind(R.id.iv_icon, new ValueBinding<>(vb.getView(R.id.iv_icon), null, null,
                new ValueBinding.ValueConsumer<ImageView, String>() {
                    @Override
                    public void consume(ImageView v, String iconUrl) {
                        if (TextUtils.isEmpty(iconUrl)) {
                            v.setVisibility(View.GONE);
                        } else {
                            Glide.with(v).load(iconUrl).into(v);
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                }));

        vb.bind("key_selected", new ValueBinding<>(vb.getView(R.id.video_view), null, null,
                new ValueBinding.ValueConsumer<ExoVideoView, TemplateAdItem>() {
                    @Override
                    public void consume(ExoVideoView v, TemplateAdItem adItem) {
                        // Items without a video keep the cover visible and the video view hidden,
                        // whatever their selection state.
                        if (TextUtils.isEmpty(adItem.data.videoUrl)) {
                            v.setVisibility(View.GONE);
                            vb.getView(R.id.iv_template_big_cover).setVisibility(View.VISIBLE);
                            return;
                        }
                        if (adItem.isSelected) {
                            // A selected item that is already playing is left as it is, so
                            // rebinding does not restart it.
                            if (v.isPlaying()) {
                                return;
                            }
                            if (TextUtils.isEmpty(adItem.data.videoUrl)) {
                                return;
                            }
                            // Position 0 is treated as never started, so playback is set up
                            // through the proxy cache URL; any other position resumes a paused
                            // video with start().
                            if (v.getCurrentPosition() == 0) {
                                String url = ProxyCacheManager.getInstance().getProxy()
                                        .getProxyUrl(adItem.data.videoUrl);
                                playVideo(v, url, (ImageView) vb.getView(R.id.iv_template_big_cover));
                            } else {
                                v.start();
                            }
                        } else {
                            // Deselecting only pauses, keeping the position so that a later
                            // selection resumes instead of reloading.
                            if (v.isPlaying()) {
                                v.pause();
                            }
                        }
                    }
                }));
    }

    private void loadCover(ImageView imageView, String imgUrl) {
        if (!TextUtils.isEmpty(imgUrl)) {
            // Starts a home_cover performance record for this URL before the request is made.
            ImagePerfMonitor.getInstance().startRecord(imgUrl, "home_cover");
            Glide.with(imageView).load(imgUrl)
                    .priority(Priority.IMMEDIATE)
                    .placeholder(new ColorDrawable(defaultColor))
                    .signature(new DataCacheKey(new GlideUrl(imgUrl + "tudingLowp=0"),
                            com.bumptech.glide.signature.EmptySignature.obtain()))
                    .into(imageView);
        }
    }

    /**
     * Returns without change when the video is already playing or the URL is empty. Otherwise it
     * installs the prepared callback, then sets looping, the path and mute before starting.
     */
    private void playVideo(final ExoVideoView videoView, String videoUrl,
            final ImageView cover) {
        if (videoView.isPlaying()) {
            return;
        }

        if (TextUtils.isEmpty(videoUrl)) {
            return;
        }

        // The cover is hidden only in onPrepared, so it stays on screen while the video buffers.
        videoView.setExoVideoCallback(new ExoVideoCallback() {
            @Override
            public void onPrepared() {
                videoView.setVisibility(View.VISIBLE);
                cover.setVisibility(View.GONE);
            }
        });
        videoView.setLooping(true);
        videoView.setVideoPath(videoUrl);
        videoView.mute();
        videoView.start();

    }

    @Override
    protected void bindData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding vb, TemplateAdItem data,
            int position) {
        // Each setData call feeds the matching binding from bindView. key_selected receives the
        // whole item so the video consumer can read both videoUrl and isSelected.
        vb.setData(R.id.iv_template_big_cover, data.data.imgUrl);
        vb.setData(R.id.tv_title, data.data.title);
        vb.setData(R.id.tv_desc, data.data.description);
        vb.setData(R.id.iv_icon, data.data.icon);
        vb.setData(R.id.tv_use_template, data.data.btnText);
        vb.setData("key_selected", data);

        HashMap<String, String> extra = new HashMap<>();
        extra.put("banner_id", String.valueOf(data.data.bannerId));
        AdStatReporter.report(data, vb.getItemView(), viewModel.pageName(), position, "banner_show", extra);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        // Routes only TemplateAdItem objects to this binder.
        return TemplateAdAdapter::isTemplateAdItem;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.layout_effect_ad_template_list_item;
    }
}
