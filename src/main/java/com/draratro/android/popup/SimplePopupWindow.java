/*
 * Shows a white, round-cornered popup menu whose rows are the labels of a PopupItem array, bound
 * through a RecyclerViewBinding held by a small view model. The base constructor builds the
 * RecyclerView through createContentView before this constructor stores items and the view model,
 * and only then are the rows bound. The content height used by the base placement is the item
 * count times a fixed row height. Picking a row dismisses the popup, clears the view model and
 * calls the optional ItemClickListener with the position and item.
 */
package com.draratro.android.popup;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.avatar.AvatarBuilder;
import com.weltezo.android.widget.avatar.AvatarBuilderFactory;
import com.weltezo.android.widget.round.RoundFrameLayout;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.gallavik.pin.R;

import java.util.Arrays;

/**
 * 通用的一个 Popup Menu
 */
public class SimplePopupWindow extends BasePopup {

  public interface ItemClickListener {

    void onItemClick(int position, PopupItem item);
  }

  /**
   * view content
   */
  private RecyclerView recyclerView;

  /**
   * menu item data
   */
  private PopupItem[] items;
  private ItemClickListener itemClickListener;

  private PopupWindowViewModel viewModel;

  /**
   * items must not be null, because getContentHeight reads its length and bindItemList wraps it
   * with Arrays.asList. The background is set on the PopupWindow that super already created.
   */
  public SimplePopupWindow(Context context, PopupItem[] items) {
    super(context);

    popupWindow.setBackgroundDrawable(DrawableUtils
        .createSolidDrawable(Color.WHITE,
            context.getResources().getDimensionPixelSize(R.dimen.popup_menu_corner_radius)));
    this.items = items;
    viewModel = new PopupWindowViewModel((Application) context.getApplicationContext());
    // recyclerView was assigned during super(context), so it is already in place here.
    bindItemList(recyclerView);
  }

  public void setItemClickListener(ItemClickListener itemClickListener) {
    this.itemClickListener = itemClickListener;
  }

  /**
   * For example, three items with a 48 px row dimension give 144 px. The dividers between rows are
   * not counted.
   */
  @Override
  protected int getContentHeight() {
    Resources res = recyclerView.getContext().getResources();
    return items.length * res.getDimensionPixelSize(R.dimen.popup_menu_item_height);
  }

  @Override
  protected View createContentView(Context context) {
      // Runs inside the base constructor, before this class's constructor body. At that point
      // items and viewModel are still null, so this method must not touch them.
      recyclerView = new RecyclerView(context);
      ViewUtils
              .addSpaceDecoration(recyclerView, context.getResources().getColor(R.color.black_06_p),
                      DensityUtil.dp2px(1));
    recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

    RoundFrameLayout roundCornerLayout = new RoundFrameLayout(context);
    roundCornerLayout
        .setCornerRadii(context.getResources().getDimensionPixelSize(R.dimen.popup_menu_corner_radius));
    AvatarBuilder builder =
        AvatarBuilderFactory.from(roundCornerLayout)
            .add((View) recyclerView);
    builder.apply();
    return roundCornerLayout;
  }

  private void bindItemList(RecyclerView listView) {

    // The click key ve_item_click matches the one the view model registers, and both route to
    // onItemSelected.
    RecyclerViewBinding listItemBinding = new RecyclerViewBinding.Builder()
        .setRecyclerView(listView).setClickHandler("ve_item_click",
            (ListItemViewEventHandler<PopupItem>) (event, position, item, extra, view) ->
                onItemSelected(position, item))
        .addItemTypeSimple(R.layout.popup_item, new RecyclerViewBinding.ItemViewBinder() {
          @Override
          public void onBindView(RecyclerView view, RecyclerViewBinding.ItemViewBinding binding) {
            binding.bind(R.id.tv_popup_item);
          }
        }, new RecyclerViewBinding.ItemDataBinder() {
          @Override
          public void onBindData(RecyclerView view, RecyclerViewBinding.ItemDataBinding binding, Object b, int position) {
            bindItem(view, binding, (PopupItem) b, position);
          }

          public void bindItem(RecyclerView view, RecyclerViewBinding.ItemDataBinding binding, PopupItem b,
              int position) {
            binding.setData(R.id.tv_popup_item, b.label());
          }
        }).build();

    // Arrays.asList wraps the array as a fixed-size list view rather than copying it.
    viewModel.bind("prop_data_list", Arrays.asList(items), listItemBinding);
  }

  /**
   * Dismisses and clears the view model before notifying, so the listener runs after the popup has
   * closed. A null listener is skipped.
   */
  private void onItemSelected(int position, PopupItem item) {
    popupWindow.dismiss();
    viewModel.onCleared();
    if (itemClickListener != null) {
      itemClickListener.onItemClick(position, item);
    }
  }

  private class PopupWindowViewModel extends BaseViewModel {

    public PopupWindowViewModel(Application application) {
      super(application);
      registerViewEventHandlers();
    }

    private void registerViewEventHandlers() {
      // item is the clicked PopupItem; the event name, extra and view are ignored.
      bindListItemViewEventHandler(
          "ve_item_click",
          (ListItemViewEventHandler<PopupItem>) (event, position, item, extra, view) ->
              SimplePopupWindow.this.onItemSelected(position, item));
    }

  }
}
