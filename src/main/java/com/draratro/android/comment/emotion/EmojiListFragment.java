/*
 * Shows every emoji in an eight-column grid and reports taps to a listener. The view model fills
 * DATA_EMOJI_LIST when it is built, and onViewCreated binds that key to a RecyclerViewBinding, so
 * the grid shows the full list as soon as the binding is made. The empty list passed to bind is
 * only the fallback value. A tap hands the item's EmojiEntry to whichever listener is set at that
 * moment.
 */
package com.draratro.android.comment.emotion;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.weltezo.android.util.DensityUtil;
import com.draratro.android.edit.binding.EmojiItemBinding;
import com.draratro.android.utils.EmojiUtils;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;

import java.util.Collections;

public class EmojiListFragment extends WeltezoBaseFragment<EmojiListViewModel> {
  private static final int ITEM_COUNT_PER_LINE = 8;

  private RecyclerView mEmojiListView;
  /**
   * Read at click time rather than copied when the view is created, so it may be set before or
   * after onViewCreated. While it is null, taps do nothing.
   */
  private OnEmotionClickListener mEmotionClickListener;

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    View refreshLayout = view.findViewById(R.id.refresh_layout);
    refreshLayout.setBackgroundColor(Color.TRANSPARENT);
    mEmojiListView = view.findViewById(R.id.emoji_list);

    // Converted to pixels once here and captured by the lambda, so every decoration query returns
    // the same value.
    int itemMargin = DensityUtil.dpToPx(8.0F);
    final SpaceItemDecoration itemDecoration =
        new SpaceItemDecoration(
            Color.TRANSPARENT,
            12,
            (int side, int position, int index) -> {
              // 8 dp below every item, and 8 dp right of items in the first two columns; every
              // other space is 0.
              if (index < 2 && side == SpaceItemDecoration.SIDE_RIGHT) {
                return itemMargin;
              }

              if (side == SpaceItemDecoration.SIDE_BOTTOM) {
                return itemMargin;
              }

              // Example: index 4 on the right side matches neither check and gets 0. The same item
              // still gets itemMargin on its bottom, and index 0 on the right gets itemMargin from
              // the first check.
              return 0;
            });

    RecyclerView.LayoutManager lm = new GridLayoutManager(getContext(), ITEM_COUNT_PER_LINE);

    RecyclerViewBinding binding =
        new RecyclerViewBinding.Builder()
            .setRecyclerView(mEmojiListView)
            .setLayoutManager(lm)
            .setItemDecoration(itemDecoration)
            .setClickHandler(
                "",
                (ListItemViewEventHandler<EmojiUtils.EmojiEntry>) (event, position, emoji, extra, subView) -> {
                  if (mEmotionClickListener != null) {
                    mEmotionClickListener.onClick(emoji);
                  }
                })
            .addItemBinder(new EmojiItemBinding())
            .build();

    // The view model has already set this key in its constructor, so the bound list replaces the
    // empty fallback at once.
    vm().bind(EmojiListViewModel.DATA_EMOJI_LIST, Collections.emptyList(), binding);
  }

  public void setOnEmotionClickListener(OnEmotionClickListener emotionClickListener) {
    this.mEmotionClickListener = emotionClickListener;
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.fragment_emoji_list;
  }
}
