/*
 * Shows the emotions of one category in a five-column grid that pages in more items on scroll.
 * newInstance stores the category. onViewCreated disables pull-to-refresh, binds the grid to the
 * view model's "dataList", and then hands the category to the view model. The view model seeds the
 * list with the category's memoList and uses its id for later pages. Scrolling near the end asks
 * the view model for more, and a tap passes the EmotionInfo to the listener.
 */
package com.draratro.android.comment.emotion;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.pojo.EmotionCategoryInfo;
import com.draratro.android.pojo.EmotionInfo;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.lib.base.component.SmartRefreshComponent;

import java.util.Collections;

public class EmotionListFragment extends WeltezoBaseFragment<EmotionListViewModel> {
  protected SmartRefreshLayout mSmartRefreshLayout;
  private static final int ITEM_COUNT_PER_LINE = 5;
  /**
   * Load-more threshold: more is requested once the last visible position is past this many items
   * from the start and within this many of the end.
   */
  public static final int LAST_COUNT_TO_LOAD_MORE = 5;

  private RecyclerView mRecyclerView;
  private EmotionCategoryInfo mEmotionCategoryInfo;
  private OnEmotionClickListener mEmotionClickListener;

  public static EmotionListFragment newInstance(EmotionCategoryInfo emotionCategoryInfo) {
    EmotionListFragment fragment = new EmotionListFragment();
    // Kept only in this field, not in the arguments bundle, so a recreated instance has it as
    // null.
    fragment.mEmotionCategoryInfo = emotionCategoryInfo;
    return fragment;
  }

  public void setOnEmotionClickListener(OnEmotionClickListener emotionClickListener) {
    this.mEmotionClickListener = emotionClickListener;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    getViewDelegate().showContent();

    mSmartRefreshLayout = view.findViewById(R.id.refresh_layout);
    // Pull-to-refresh is off; the layout is left for load-more.
    mSmartRefreshLayout.setEnableRefresh(false);
    new SmartRefreshComponent(mSmartRefreshLayout, getViewDelegate(), vm()).bindLoadingState();

    mSmartRefreshLayout.setReboundInterpolator(
        (float interpolatorRate) -> EaseInterpolators.reboundInterpolator.getInterpolation(interpolatorRate));
    mRecyclerView = view.findViewById(R.id.emotion_list);

    final SpaceItemDecoration itemDecoration =
        new SpaceItemDecoration(
            ContextCompat.getColor(getContext(), android.R.color.transparent),
            SpaceItemDecoration.SIDE_BOTTOM,
            (int side, int position, int index) -> DensityUtil.dpToPx(4.0F));

    mRecyclerView.addOnScrollListener(
        new RecyclerView.OnScrollListener() {
          @Override
          public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            // The cast relies on the GridLayoutManager set in the binding below.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            int count = vm().getCount();

            // Example: with 40 items, a last visible position of 35 passes both checks (35 > 5 and
            // 35 >= 35) and loads more. With 8 items, position 5 fails the first check even though
            // it is near the end. Any scroll state change, including the stop, runs this check.
            if (lastVisibleItem > (LAST_COUNT_TO_LOAD_MORE)
                && lastVisibleItem >= (count - LAST_COUNT_TO_LOAD_MORE)) {
              vm().loadMore();
            }
          }
        });

    RecyclerViewBinding binding =
        new RecyclerViewBinding.Builder()
            .setRecyclerView(mRecyclerView)
            .setLayoutManager(new GridLayoutManager(getContext(), ITEM_COUNT_PER_LINE))
            .setItemDecoration(itemDecoration)
            .setClickHandler(
                "",
                (ListItemViewEventHandler<EmotionInfo>) (event, position, emotion, extra, subView) -> {
                  if (mEmotionClickListener != null) {
                    mEmotionClickListener.onClick(emotion);
                  }
                })
            .addItemBinder(new EmotionGifItemBinding(vm()))
            .build();

    // Same key that the view model seeds in setEmotionCategoryInfo and updates in onLoadMoreList.
    // The empty list is the fallback until then.
    vm().bind("dataList", Collections.emptyList(), binding);
    // Must run before the view model's model is first built, which reads the category id once and
    // falls back to -1 without it. A page restored by the system has no category.
    if (mEmotionCategoryInfo != null) {
      vm().setEmotionCategoryInfo(mEmotionCategoryInfo);
    }
  }

  @Override
  protected int getContentLayoutResId() {
    return R.layout.fragment_emotion_list;
  }
}
