/*
 * Binds each PhotoFilter row in the filter strip. FilterListViewModel supplies the list and the
 * per-row values, and this binder turns them into the name style, a selection marker, a dimmed or
 * clear preview with a progress bar, and a round thumbnail. onBindItemView wires the row's views
 * to value bindings once, keyed by view id or by KEY_ITEM_SELECTED_STATE. onBindItemData then
 * pushes a filter's values under those same keys. Each data bind also schedules the view model's
 * auto-download for that filter, and the resulting state changes come back through the same keys.
 */
package com.gallavik.pin.module.edit.poster.filter;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.evroza.android.transformation.FilterTransformation;
import com.weltezo.android.util.DrawableUtils;
import com.draratro.android.app.AppContext;
import com.gallavik.pin.R;
import com.gallavik.pin.module.edit.poster.element.ResourceManager;
import com.gallavik.pin.module.edit.poster.filter.pojo.PhotoFilter;

public class FilterListAdapter extends RecyclerItemBinder<PhotoFilter> {

  /**
   * Receives an auto-download request for each row as it is bound.
   */
  private FilterListViewModel viewModel;

  public FilterListAdapter(FilterListViewModel viewModel) {
    this.viewModel = viewModel;
  }

  @Override
  public int getLayoutResId() {
    return R.layout.item_filter_list;
  }

  @Nullable
  @Override
  public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
    return null;
  }

  @Override
  protected void onBindItemView(RecyclerView view, RecyclerViewBinding.ItemViewBinding viewBinding) {
    ImageView ivAdjustment = viewBinding.getView(R.id.iv_adjustment);

    DrawableUtils.roundCorners(ivAdjustment);

    // Keyed by KEY_ITEM_SELECTED_STATE, which both onBindItemData and the view model's selection
    // updates set. True gives a bold default_text1 name and shows the adjustment icon; false gives
    // plain default_text3 text and hides it.
    viewBinding.bind(FilterListViewModel.KEY_ITEM_SELECTED_STATE, new ValueBinding<>(
        viewBinding.getView(R.id.tv_name), (TextView binding, Boolean unused) ->
    {
      if (unused) {
        binding.setTextColor(
            ContextCompat.getColor(view.getContext(), R.color.default_text1));
        binding.setTypeface(Typeface.DEFAULT_BOLD);
        ivAdjustment.setVisibility(View.VISIBLE);
      } else {
        binding.setTextColor(
            ContextCompat.getColor(view.getContext(), R.color.default_text3));
        binding.setTypeface(Typeface.DEFAULT);
        ivAdjustment.setVisibility(View.GONE);
      }
    }));

    ImageView ivFilterPreview = viewBinding.getView(R.id.iv_filter_preview);
    ProgressBar pb = viewBinding.getView(R.id.progress_bar);

    // Runs whenever a PhotoFilter is set under iv_download. A filter that is neither the none
    // entry nor present on disk gets its preview dimmed with constant_black30, and the progress
    // bar shows only while isDownloading. Otherwise both the dim and the bar are cleared. The
    // download icon itself is hidden in every case.
    viewBinding.bind(R.id.iv_download, new ValueBinding<>(
        viewBinding.getView(R.id.iv_download), (ImageView view1, PhotoFilter filter) ->
    {

      if (!ResourceManager.isResourceFileExists(filter) && !filter.isNoneFilter()) {
        if (filter.isDownloading) {
          pb.setVisibility(View.VISIBLE);
        } else {
          pb.setVisibility(View.GONE);
        }
        ivFilterPreview
            .setColorFilter(ContextCompat.getColor(
                ivFilterPreview.getContext(), R.color.constant_black30));
      } else {
        pb.setVisibility(View.GONE);
        ivFilterPreview.setColorFilter(0);
      }
      view1.setVisibility(View.GONE);

    }));

    ImageView iv_normal = viewBinding.getView(R.id.iv_filter_normal);

    // The none entry shows the static iv_filter_normal image instead of the preview. Other filters
    // load a round thumbnail: the filter's icon when no bitmap has been assigned yet, or else the
    // shared imageBmp passed through FilterTransformation with the file from
    // ResourceManager.getResourcePath.
    viewBinding.bind(R.id.iv_filter_preview, new ValueBinding<>(
        ivFilterPreview, (ImageView imageView, PhotoFilter filter) -> {
      if (filter.isNoneFilter()) {
        imageView.setImageDrawable(null);
        DrawableUtils.roundCorners(iv_normal);
        iv_normal.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
      } else {
        RequestBuilder<Drawable> builder;
        if (filter.imageBmp == null) {
          builder = Glide.with(imageView)
              .load(filter.icon)
              .apply(new RequestOptions().transform(new CircleCrop()).dontAnimate());
        } else {
          // Only this branch clears the dim and the progress bar from Glide's callbacks, on both
          // failure and success. Returning false in each lets Glide go on to set the result or the
          // error on the target.
          builder = Glide.with(imageView)
              .load(filter.imageBmp)
              .apply(new RequestOptions()
                  .transform(new FilterTransformation(ResourceManager.getResourcePath(filter)),
                      new CircleCrop())
                  .dontAnimate())
              .listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                            Target<Drawable> target, boolean isFirstResource)
                {
                  pb.setVisibility(View.GONE);
                  imageView.setColorFilter(0);
                  return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model,
                                               Target<Drawable> target,
                                               DataSource dataSource, boolean isFirstResource)
                {
                  pb.setVisibility(View.GONE);
                  imageView.setColorFilter(0);
                  return false;
                }
              });
        }
        builder.into(imageView);
        iv_normal.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
      }
    }));
  }

  @Override
  protected void onBindItemData(RecyclerView list, RecyclerViewBinding.ItemDataBinding dataBinding, PhotoFilter data, int position)
  {
    // These keys must match the ones bound in onBindItemView. The filter object goes to both the
    // preview and the download bindings, so every re-bind re-evaluates the dimming and the
    // thumbnail.
    dataBinding.setData(R.id.tv_name, data.name);
    dataBinding.setData(R.id.iv_filter_preview, data);
    dataBinding.setData(R.id.iv_download, data);
    dataBinding.setData(FilterListViewModel.KEY_ITEM_SELECTED_STATE, data.isSelected);

    // Posting defers the download check until after binding, and runs it only while the hosting
    // activity is alive. The list's context must be an Activity, or the cast throws
    // ClassCastException.
    AppContext.postIfActivityAlive(((Activity) list.getContext()), () -> autoDownload(data));
  }

  private void autoDownload(PhotoFilter data) {
    viewModel.autoDownloadFilter(data);
  }
}
