/*
 * Binds one RecyclerView row, a grid of up to nine photos, to a list of photos and reports an
 * exposure statistic for each image shown. bindItemView passes each line layout to the binding
 * listener and forwards grid cell taps to the view model as VME_SUB_ITEM_CLICK. It also registers
 * two value bindings. The full-value binding replaces every image URL in the row. The
 * KEY_ITEM_UPDATE binding appends only newly merged photos and reports exposure for just the
 * appended views. bindItemData sets the line format and stores the row's photo list, which drives
 * the full-value binding.
 */
package com.gallavik.pin.module.square;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.ItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.au.utils.collection.CollectionUtil;
import com.draratro.android.stat.AdStatReporter;
import com.gallavik.pin.R;
import com.gallavik.pin.module.user.post.UserPhoto;
import com.gallavik.pin.widgets.MultiLinesGridLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SquareItemGroup extends ItemBinder<List<UserPhoto>> {

  private TuDingSquareViewModel viewModel;
  private ViewBindingListener bindingListener;

  public SquareItemGroup(TuDingSquareViewModel viewModel, ViewBindingListener bindingListener) {
    this.viewModel = viewModel;
    setBindingListener(bindingListener);
  }

  public void setBindingListener(ViewBindingListener bindingListener) {
    this.bindingListener = bindingListener;
  }

  @Nullable
  @Override
  public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
    return null;
  }

  @Override
  public int getLayoutResId() {
    return R.layout.layout_square_list_item;
  }

  /**
   * Reports one show event per image view, pairing the i-th view with the i-th photo, so list must
   * hold at least as many photos as there are views. The position is 9 * row + line + index. This
   * is the photo's flat index when every row above holds nine. For example, row 2, offset 0 and
   * the third view (index 2) give 20.
   */
  private void reportExposure(
          List<ImageView> imageViews,
          List<UserPhoto> list,
          int row,
          int line) {
    if (imageViews == null) {
      return;
    }
    int index = 0;
    for (ImageView imageView : imageViews) {
      HashMap<String, String> map = new HashMap<>();
      UserPhoto info = list.get(index);
      map.put("photo_id", String.valueOf(info.photoId));
      AdStatReporter.reportShow(
              info,
              imageView,
              "square_page",
              9 * row + line + index,
              "photo_show",
              map);
      ++index;
    }
  }

  @Override
  protected void bindItemView(
          RecyclerView rv,
          RecyclerViewBinding.ItemViewBinding itemViewBinding) {
    MultiLinesGridLayout gridLayout = itemViewBinding.getView(R.id.grid_layout);
    if (bindingListener != null) {
      // Each line layout goes to the listener; the square activity passes addExposureViewContainer
      // here.
      for (LinearLayout lineLayout : gridLayout.getViewGroupByLines()) {
        bindingListener.onBindView(lineLayout);
      }
    }
    // The cell position from the grid's click listener becomes the event data.
    // TuDingSquareViewModel reads it as the index inside this row.
    itemViewBinding.bindViewEvent(
        R.id.grid_layout,
        TuDingSquareViewModel.VME_SUB_ITEM_CLICK,
        (name, data, eventHandler) -> gridLayout.setItemClickListener(
                (view, pos) -> eventHandler.onViewEvent(name, data, pos)),
            viewModel);

    itemViewBinding.bind(
        R.id.grid_layout,
        new ValueBinding<>(
            gridLayout,
            (MultiLinesGridLayout layout, List<UserPhoto> userPhotos) -> {
                  layout.setImagesUrl(toImageUrls(userPhotos));
                  int adapterPosition = adapterPositionOf(itemViewBinding);
                  // A negative position, such as RecyclerView.NO_POSITION while a layout is
                  // pending, skips the report rather than computing a wrong index.
                  if (adapterPosition >= 0) {
                    reportExposure(layout.getVisibleImageViews(), userPhotos, adapterPosition, 0);
                  }
                }));
    itemViewBinding.bind(
        TuDingSquareViewModel.KEY_ITEM_UPDATE,
        new ValueBinding<>(
            gridLayout,
            (MultiLinesGridLayout layout, List<UserPhoto> userPhotos) -> {
                  // This is captured before appending, so its size is the offset of the first
                  // appended view. A row that showed 5 images at adapter position 3 reports its
                  // first new image at 9 * 3 + 5 + 0 = 32.
                  List<ImageView> visibleImageViews = layout.getVisibleImageViews();
                  List<ImageView> appendImageView =
                          layout.appendImageUrls(toImageUrls(userPhotos));
                  // If nothing was appended, nothing new was shown, so no exposure is reported.
                  if (CollectionUtil.isEmpty(appendImageView)) {
                    return;
                  }
                  int adapterPosition = adapterPositionOf(itemViewBinding);
                  if (adapterPosition >= 0) {
                    reportExposure(
                        appendImageView,
                        userPhotos,
                        adapterPosition,
                        CollectionUtil.size(visibleImageViews));
                  }
                }));
  }

  // Only view holders know their adapter position; anything else reports -1.
  private int adapterPositionOf(RecyclerViewBinding.ItemViewBinding itemViewBinding) {
    if (itemViewBinding instanceof RecyclerView.ViewHolder) {
      return ((RecyclerView.ViewHolder) itemViewBinding).getAdapterPosition();
    }
    return -1;
  }

  @Override
  protected void bindItemData(
          RecyclerView rv,
          RecyclerViewBinding.ItemDataBinding itemDataBinding,
          List<UserPhoto> data,
          int position) {
    MultiLinesGridLayout gridLayout = itemDataBinding.getView(R.id.grid_layout);
    // Even rows use line format 0 and odd rows use 1, so neighbouring rows alternate their layout.
    int mode = position % 2 == 0 ? 0 : 1;
    gridLayout.setLineFormat(mode);
    itemDataBinding.setData(R.id.grid_layout, data);
  }

  /**
   * Keeps the order and count of the photos, so URL i belongs to photo i, which the exposure and
   * click indexes rely on.
   */
  private List<String> toImageUrls(List<UserPhoto> urls) {
    List<String> res = new ArrayList<>();
    for (UserPhoto photoBean : urls) {
      res.add(photoBean.photoUrl);
    }
    return res;
  }

  /**
   * Lets the owner reach each line layout of the grid whenever a row view is bound.
   */
  public interface ViewBindingListener {
    void onBindView(ViewGroup layout);
  }
}
