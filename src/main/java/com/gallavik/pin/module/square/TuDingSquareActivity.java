/*
 * Shows the square as a pull-to-refresh vertical list of nine-photo rows backed by
 * TuDingSquareViewModel. onCreate runs initViews before doBindings because the binding needs the
 * RecyclerView that initViews finds. Row data flows from the view model's DATA_GROUP_LIST through
 * SquareItemGroup. A photo tap returns as VME_SHOW_TEMPLATE_DETAIL, which opens the detail dialog.
 * A scroll listener asks for more data near the end, and the error and empty views retry by
 * refreshing.
 */
package com.gallavik.pin.module.square;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.StateViewFinder;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.utextend.PageStatTracker;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;
import com.gallavik.pin.lib.base.component.SmartRefreshComponent;

import java.util.Collections;

@PageName("square_page")
public class TuDingSquareActivity extends WeltezoBaseActivity<TuDingSquareViewModel> {

  private static final int LAST_COUNT_TO_LOAD_MORE = 2;
  private RecyclerView mRecyclerView;
  private SmartRefreshLayout mSmartRefreshLayout;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initViews();
    doBindings();
    PageStatTracker.getInstance().attach(this);
  }

  private void initViews() {
    getHeaderView().setTitle("发现");
    getHeaderView().setBackClickListener(v -> finish());
    mSmartRefreshLayout = findViewById(R.id.refresh_layout);
    // The rebound curve delegates to the shared REBOUND ease interpolator.
    mSmartRefreshLayout.setReboundInterpolator(new Interpolator() {
      @Override
      public float getInterpolation(float input) {
        return EaseInterpolators.REBOUND.getInterpolation(input);
      }
    });
    // Ties the refresh layout's spinner and footer state to the view model's loading state.
    new SmartRefreshComponent(mSmartRefreshLayout, getViewDelegate(), vm()).bindLoadingState();
    mRecyclerView = findViewById(R.id.recycler_view);
    // With no item animator, rows changed in place by incremental updates are redrawn without
    // change animations.
    mRecyclerView.setItemAnimator(null);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(this,
        LinearLayoutManager.VERTICAL, false));
    // Adds a 1 dp gap below every row.
    SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(
        0, SpaceItemDecoration.SIDE_BOTTOM,
            ((side, position, index) -> DensityUtil.dpToPx(1.0f)));
    mRecyclerView.addItemDecoration(spaceItemDecoration);
    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int lastVisibleItemPosition = manager.findLastVisibleItemPosition();
        int itemCount = vm().getItemCount();
        // Counts here are rows, not photos. More is loaded once the last visible row is within two
        // of the end, but never while that position is 2 or less. With 6 rows, reaching row 4
        // triggers it. With 3 rows (one page of 27) nothing fires, because 2 is not greater than
        // 2. The check runs on every scroll callback that qualifies.
        if (lastVisibleItemPosition > LAST_COUNT_TO_LOAD_MORE
            && lastVisibleItemPosition >= itemCount - LAST_COUNT_TO_LOAD_MORE) {
          vm().loadMore();
        }
      }
    });
  }

  private void doBindings() {
    RecyclerViewBinding squareBinding = new RecyclerViewBinding.Builder()
            .setRecyclerView(mRecyclerView)
            .addItemBinder(new SquareItemGroup(vm(), this::addExposureViewContainer))
            .build();
    // Starts from an empty list so the binding has a value before the first refresh arrives.
    vm().bind(TuDingSquareViewModel.DATA_GROUP_LIST, Collections.emptyList(), squareBinding);
    vm().bindVmEventHandler(TuDingSquareViewModel.VME_SHOW_TEMPLATE_DETAIL,
        new VmEventHandler<Integer>() {
          @Override
          public void onEvent(Integer value) {
            showDetail(value);
          }

          // pos is the flat photo index that TuDingSquareViewModel computes as row * 9 + cell. It
          // is passed to the dialog along with the page name.
          public void showDetail(Integer pos) {
            PhotoDetailDialogFragment.newInstance(
                pos,
                "square_page")
                    .showFragment(getSupportFragmentManager());
          }
        });
    // Refreshes only when no rows are bound yet, so a view model that already holds rows is not
    // reloaded.
    if (vm().getItemCount() == 0) {
      vm().refresh();
    }
  }

  @Override
  protected void onErrorViewShown(View errorView) {
    super.onErrorViewShown(errorView);
  }

  @Override
  public void onErrorClick(View errorView) {
    super.onErrorClick(errorView);
    vm().refresh();
  }

  @Override
  protected void onEmptyViewShown(View emptyView) {
    super.onEmptyViewShown(emptyView);
    // Sets the empty state's message text.
    StateViewFinder.findEmptyInfoView(emptyView).setText("暂无数据");
  }

  @Override
  public void onEmptyClick(View emptyView) {
    super.onEmptyClick(emptyView);
    vm().refresh();
  }

  @Override
  protected int getContentLayoutResId() {
    return R.layout.qx_layout_smart_refresh;
  }
}
