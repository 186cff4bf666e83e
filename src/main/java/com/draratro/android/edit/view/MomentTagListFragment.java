/*
 * Shows one tag category as a vertical list of tags with paged loading. newInstance stores the
 * category in the arguments, the parent then adds the already selected tags, and doBinding hands
 * both to the view model through initData. A scroll listener asks the view model for more items
 * near the end of the list. Taps on a tag's add action come back as vme_add_item and are forwarded
 * to the listener set by the parent, which also drives selection changes through selectTag and
 * unselectTag.
 */
package com.draratro.android.edit.view;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.ParcelableBundleUtils;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.edit.binding.CategoryTagBinding;
import com.draratro.android.edit.listener.OnTagItemClickListener;
import com.draratro.android.edit.pojo.CategoryTagInfo;
import com.draratro.android.edit.pojo.HashTagCategoryInfo;
import com.draratro.android.edit.viewmodel.MomentTagListViewModel;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.lib.base.component.SmartRefreshComponent;

import java.util.Collections;
import java.util.List;

public class MomentTagListFragment extends WeltezoBaseFragment<MomentTagListViewModel> {

    /**
     * Same key string as in MomentTagFragment, but stored in this fragment's own arguments.
     */
    private static final String ARG_SELECTED_TAG_LIST = "arg_selected_tag_list";
    private static final String ARG_TAG_CATEGORY = "arg_tag_category";

    private SmartRefreshLayout mSmartRefreshLayout;
    private RecyclerView mTagListView;
    private OnTagItemClickListener mTagItemClickListener;
    /**
     * Serves both as the minimum last visible position and as the distance from the end that
     * triggers a load more.
     */
    private static final int LAST_COUNT_TO_LOAD_MORE = 3;

    public static MomentTagListFragment newInstance(HashTagCategoryInfo tag) {
        MomentTagListFragment fragment = new MomentTagListFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_TAG_CATEGORY, tag);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.fragment_moment_tag_list;
    }

    public void setOnTagItemClickListener(OnTagItemClickListener listener) {
        mTagItemClickListener = listener;
    }

    public void setSelectedTagList(List<HashTagInfo> tagList) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        // Merges into the existing bundle so the category that newInstance placed there survives.
        args = ParcelableBundleUtils.putParcelableList(args, ARG_SELECTED_TAG_LIST, tagList);
        setArguments(args); // 保存
    }

    public void unselectTag(HashTagInfo tagInfo) {
        // Calls from the parent can arrive while this page's view model is not available; those
        // calls are dropped.
        if (vm() == null) {
            return;
        }
        vm().unselectTag(tagInfo);
    }

    public void selectTag(HashTagInfo tagInfo) {
        if (vm() == null) {
            return;
        }
        vm().selectTag(tagInfo);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        doBinding();
    }

    private void initView(View rootView) {
        mSmartRefreshLayout = rootView.findViewById(R.id.refresh_layout);
        // Pull-to-refresh is off; the layout is used only for load more and the loading-state
        // display.
        mSmartRefreshLayout.setEnableRefresh(false);
        SmartRefreshComponent smartRefreshComponent = new SmartRefreshComponent(mSmartRefreshLayout, getViewDelegate(), vm());
        smartRefreshComponent.bindLoadingState();
        mSmartRefreshLayout.setReboundInterpolator(input -> EaseInterpolators.interpolator.getInterpolation(input));

        mTagListView = rootView.findViewById(R.id.recycler_view);
    }

    private void doBinding() {
        SpaceItemDecoration decoration = new SpaceItemDecoration(ContextCompat.getColor(getContext(), android.R.color.transparent),
                SpaceItemDecoration.SIDE_BOTTOM, (side, position, index) -> DensityUtil.dp2px(4.0f));


        mTagListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // The cast holds because the binding below installs a LinearLayoutManager. With a
                // count of 20, reaching last visible position 17 triggers loadMore, while a list
                // of 4 or fewer items never does, since its positions never exceed 3. This runs on
                // every scroll state change, so one gesture can call loadMore more than once.
                int lastPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                int count = vm().getCount();
                if (lastPosition > LAST_COUNT_TO_LOAD_MORE && lastPosition >= (count - LAST_COUNT_TO_LOAD_MORE)) {
                    vm().loadMore();
                }
            }
        });

        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mTagListView)
                .setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false))
                .setItemDecoration(decoration)
                .addItemBinder(new CategoryTagBinding(vm()))
                .setClickHandler("view_event_click_item_add", vm())
                .build();

        // The list is bound empty before initData is called below.
        vm().bind("dataList", Collections.emptyList(), binding);

        HashTagCategoryInfo info = getArgumentsSafe().getParcelable(ARG_TAG_CATEGORY);

        // Load more is enabled only when the category reports hasMore; a missing category disables
        // it.
        if (info != null && info.hasMore) {
            mSmartRefreshLayout.setEnableLoadMore(true);
        } else {
            mSmartRefreshLayout.setEnableLoadMore(false);
        }

        // 获取已选标签列表
        List<HashTagInfo> selectedTags = ParcelableBundleUtils.getParcelableList(getArgumentsSafe(), ARG_SELECTED_TAG_LIST);
        // info is null when the arguments carry no category, and it is passed on as is.
        vm().initData(info, selectedTags);

        vm().bindVmEventHandler("vme_add_item", (VmEventHandler<CategoryTagInfo>) data -> {
            if (mTagItemClickListener != null) {
                mTagItemClickListener.onItemClick(data);
            }
        });
    }

    @Override
    public void onEmptyClick(View emptyView) {
        // Only defers to the base class; no reload is requested.
        super.onEmptyClick(emptyView);
    }


}
