/*
 * Shows one sticker category as a five-column grid of images that loads further pages while
 * scrolling. The base constructor calls initContent first, which wires a SmartRefreshComponent,
 * the spacing, a paging scroll listener and a RecyclerViewBinding to an EmotionListViewModel. Only
 * after that does this constructor hand the category to the view model. Taps on an EmotionInfo go
 * to the base class listener.
 */
package com.draratro.android.comment.emotion;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.app.AppContext;
import com.draratro.android.pojo.EmotionCategoryInfo;
import com.draratro.android.pojo.EmotionInfo;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.ListPageViewModel;
import com.gallavik.pin.lib.base.component.SmartRefreshComponent;

import java.util.Collections;

public class EmotionCategoryDelegate extends BaseEmotionPageDelegate {

    private EmotionCategoryInfo categoryInfo;
    private RecyclerView emotionList;
    protected SmartRefreshLayout refreshLayout;

    public EmotionCategoryDelegate(View view, EmotionCategoryInfo categoryInfo) {
        super(view);
        // Assigned after super returns, so categoryInfo is still null while initContent runs; the
        // view model receives it only on the next line.
        this.categoryInfo = categoryInfo;
        ((EmotionListViewModel) getViewModel()).setEmotionCategoryInfo(this.categoryInfo);
    }

    @Override
    protected BaseViewModel createViewModel() {
        return createEmotionListViewModel();
    }

    protected EmotionListViewModel createEmotionListViewModel() {
        return new EmotionListViewModel(AppContext.getApplication());
    }

    @Override
    protected void initContent() {
        View rootView = getRootView();
        // Content is shown right away; the SmartRefreshComponent bound below ties later loading
        // states of the view model to this delegate.
        getViewDelegate().showContent();
        refreshLayout = rootView.findViewById(R.id.refresh_layout);
        // Pull-to-refresh is off; more items come only through the scroll listener below.
        refreshLayout.setEnableRefresh(false);

        final SmartRefreshComponent srComponent = new SmartRefreshComponent(refreshLayout, getViewDelegate(), (ListPageViewModel) getViewModel());
        srComponent.bindLoadingState();

        //设置回弹插值器
        refreshLayout.setReboundInterpolator(fraction -> {
            return reboundInterpolate(fraction);
        });

        emotionList = rootView.findViewById(R.id.emotion_list);
        // Transparent color on SIDE_BOTTOM, with computeItemOffset supplying the size.
        final SpaceItemDecoration decor = new SpaceItemDecoration(
                ContextCompat.getColor(getContext(), android.R.color.transparent),
                SpaceItemDecoration.SIDE_BOTTOM,
                (side, position, index) -> {
                    return computeItemOffset(side, position, index);
                });

        //分页加载监听
        emotionList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // The cast holds because the binding below installs a GridLayoutManager on this
                // list.
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                int itemCount = ((EmotionListViewModel) getViewModel()).getCount();

                // Asks for more once the last visible item is past position 5 and within five of
                // the end. With 40 items, position 35 triggers a load and 34 does not; with 6
                // items, position 5 fails the first test. It runs on every scroll state change, so
                // one scroll gesture can call loadMore more than once.
                if (lastVisiblePosition > 5 && lastVisiblePosition >= itemCount - 5) {
                    ((EmotionListViewModel) getViewModel()).loadMore();
                }
            }
        });
        final RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(emotionList)
                .setLayoutManager(new GridLayoutManager(getContext(), 5))
                .setItemDecoration(decor)
                .setClickHandler("", (ListItemViewEventHandler<EmotionInfo>) (eventType, position, data, extra, eventView) ->
                        onEmotionClick(eventType, position, data, extra, eventView))
                .addItemBinder(new EmotionGifItemBinding((EmotionListViewModel) getViewModel()))
                .build();
        ((EmotionListViewModel) getViewModel()).bind("dataList", Collections.emptyList(), binding);
    }

    private static float reboundInterpolate(float fraction) {
        // Uses the shared rebound curve from EaseInterpolators for the refresh layout's rebound
        // animation.
        return EaseInterpolators.reboundInterpolator.getInterpolation(fraction);
    }

    /**
     * Every item gets the same 4dp offset, whatever its side, position or column.
     */
    private static int computeItemOffset(int side, int position, int index) {
        return DensityUtil.dp2px(4.0f);
    }

    /**
     * Forwards only the EmotionInfo; with no listener set the tap is dropped.
     */
    private void onEmotionClick(String eventType, int position, EmotionInfo data, Object extra, Object eventView) {
        if(emotionClickListener != null){
            emotionClickListener.onClick(data);
        }
    }
}
