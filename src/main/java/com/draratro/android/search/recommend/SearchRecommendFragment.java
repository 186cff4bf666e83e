/*
 * Hosts the search-recommend page with three lists and binds each to keys of
 * SearchRecommendViewModel: hot words in a flexbox layout, recent searches in a horizontal row,
 * and hot topics in a vertical list. onViewCreated finds the views before it wires the bindings,
 * and onActivityCreated then asks the view model to refresh, which fills the bound values. Taps on
 * hot words and hot topics are logged and then passed to the optional SearchItemSelectHandler. The
 * recent-search close icon and the clear button change the history through the view model.
 */
package com.draratro.android.search.recommend;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.pojo.SearchHotWord;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.StatUtil;
import com.melbelio.easylib.base.vm.ValueObserver;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;

import java.util.Collections;

@PageName("search_page")
public class SearchRecommendFragment extends WeltezoBaseFragment<SearchRecommendViewModel> {

    private RecyclerView mRvHotWord;
    private TextView mTvHotSearch;
    private TextView mTvLatestSearch;
    private TextView mTvClearHistory;
    private RecyclerView mRvLatestSearch;
    private TextView mTvHotTopic;
    private RecyclerView mRvHotTopic;

    /**
     * Every click path checks this handler for null, so without one a hot-word or hot-topic tap is
     * only logged and a recent-search tap does nothing.
     */
    public void setSelectHandler(SearchItemSelectHandler selectHandler) {
        mSearchItemSelectHandler = selectHandler;
    }

    private SearchItemSelectHandler mSearchItemSelectHandler;

    /**
     * Callbacks the host receives when an entry is picked from one of the three lists.
     */
    public interface SearchItemSelectHandler {
        void onSelectHotWord(String name, String jumpUrl);

        void onSelectHistory(String title);

        void onSelectHotTopic(HashTagInfo tag);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first, because doBindings attaches bindings and observers to the
        // RecyclerViews and TextViews that it assigns.
        this.initViews(view);
        this.doBindings();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads history and hot-word data; the results reach the views through the bindings
        // already set up in onViewCreated.
        vm().refresh();
    }

    /**
     * Top and bottom spaces are 4dp and right spaces are 8dp. Each list gets its
     * own decoration instance.
     */
    private SpaceItemDecoration horizontalItemDecoration() {
        return new SpaceItemDecoration(0,13, (side, position, index) -> {
            if (side == SpaceItemDecoration.SIDE_TOP || side == SpaceItemDecoration.SIDE_BOTTOM) {
                return DensityUtil.dp2px(4.0F);
            }
            return DensityUtil.dp2px(8.0F);
        });
    }

    private void initViews(View view) {
        mTvHotSearch = view.findViewById(R.id.tv_hot_search);
        mRvHotWord = view.findViewById(R.id.rv_hot_search);
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
        mRvHotWord.setLayoutManager(layoutManager);
        mRvHotWord.addItemDecoration(horizontalItemDecoration());

        mTvLatestSearch = view.findViewById(R.id.tv_latest_search);
        mTvClearHistory = view.findViewById(R.id.tv_clear_history);
        // SearchRecommendViewModel.clearHistories resets the bound list and hides the section at
        // once, then deletes the stored history.
        ViewUtils.setThrottledClickListener(mTvClearHistory, v -> vm().clearHistories());

        mRvLatestSearch = view.findViewById(R.id.rv_latest_search);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mRvLatestSearch.setLayoutManager(layoutManager2);
        mRvLatestSearch.addItemDecoration(horizontalItemDecoration());

        mTvHotTopic = view.findViewById(R.id.tv_hot_topic);
        mRvHotTopic = view.findViewById(R.id.rv_hot_topic);
        LinearLayoutManager layoutManager3 = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        mRvHotTopic.setLayoutManager(layoutManager3);
        // Hot topics get a 0.5dp divider in divider_color on the bottom side of each row, instead
        // of the spacing used by the other two lists.
        mRvHotTopic.addItemDecoration(new SpaceItemDecoration(getResources().getColor(R.color.divider_color), SpaceItemDecoration.SIDE_BOTTOM, (side, position, index)
                -> DensityUtil.dp2px(0.5f)));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_search_recommend;
    }

    @Override
    public void onPageShow() {
        super.onPageShow();
        // Registers the hot-topic list for exposure tracking while the page is shown;
        // onDestroyView removes it again.
        addExposureViewContainer(mRvHotTopic);
    }

    private void doBindings() {
        // Each section's title views are shown or hidden together with its list whenever the
        // visibility value changes.
        vm().bind(SearchRecommendViewModel.HOT_WORD_VISIBLE, new ValueObserver<Boolean>() {
            @Override
            protected void onValueChanged(Boolean visible) {
                mRvHotWord.setVisibility(visible ? View.VISIBLE : View.GONE);
                mTvHotSearch.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
        RecyclerViewBinding hotWordBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRvHotWord)
                .setClickHandler("", (ListItemViewEventHandler<SearchHotWord>) (event, position, data, extra, view) -> {
                    StatUtil.click(pageName(), "every_tag")
                            .param("tag", data.name)
                            .extra("tag_id", data.bizId)
                            .param("keyword", data.name)
                            .send();
                    if (mSearchItemSelectHandler != null) {
                        mSearchItemSelectHandler.onSelectHotWord(data.name, data.jumpUrl);
                    }
                })
                .addItemBinder(new SearchHotWordItemBinder(pageName()))
                .build();
        // The hot-word binding is attached to the "dataList" key, with an empty list passed as its
        // starting value.
        vm().bind("dataList", Collections.emptyList(), hotWordBinding);

        vm().bind(SearchRecommendViewModel.LATEST_VISIBLE, new ValueObserver<Boolean>() {
            @Override
            protected void onValueChanged(Boolean visible) {
                mRvLatestSearch.setVisibility(visible ? View.VISIBLE : View.GONE);
                mTvLatestSearch.setVisibility(visible ? View.VISIBLE : View.GONE);
                // The clear button follows the recent-search visibility, so it is hidden whenever
                // the view model reports no history.
                mTvClearHistory.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
        RecyclerViewBinding latestBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRvLatestSearch)
                .setClickHandler("", (ListItemViewEventHandler<SearchHistory>) (event, position, data, extra, view) -> {
                    if (mSearchItemSelectHandler != null) {
                        mSearchItemSelectHandler.onSelectHistory(data.title);
                    }
                })
                .addItemBinder(new LatestSearchAdapter(vm()))
                .build();
        vm().bind(SearchRecommendViewModel.LATEST_LIST, Collections.emptyList(), latestBinding);
        // The view model fires this event with 0 after it prepends a new search, so the newest
        // entry scrolls into view.
        vm().bindVmEventHandler(SearchRecommendViewModel.VME_SCROLL_TO, (VmEventHandler<Integer>) position
                -> mRvLatestSearch.scrollToPosition(position));

        vm().bind(SearchRecommendViewModel.HOT_TOPIC_VISIBLE, new ValueObserver<Boolean>() {
            @Override
            protected void onValueChanged(Boolean visible) {
                mRvHotTopic.setVisibility(visible ? View.VISIBLE : View.GONE);
                mTvHotTopic.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
        RecyclerViewBinding hotTopicBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRvHotTopic)
                .setClickHandler("", (ListItemViewEventHandler<HashTagInfo>) (event, position, data, extra, view) -> {
                    // Hot-topic logging uses the topic's id as tag_id, where hot-word logging uses
                    // bizId.
                    StatUtil.click(pageName(), "hot_tag")
                            .param("tag", data.name)
                            .extra("tag_id", data.id)
                            .param("keyword", data.name)
                            .send();
                    if (mSearchItemSelectHandler != null) {
                        mSearchItemSelectHandler.onSelectHotTopic(data);
                    }
                })
                .addItemBinder(new HashTagItemBinder(pageName()))
                .build();
        vm().bind(SearchRecommendViewModel.HOT_TOPIC_LIST, Collections.emptyList(), hotTopicBinding);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removeExposureViewContainer(mRvHotTopic);
    }

    public void addSearchHistory(String mKeyword) {
        // The view model saves the keyword, moves or inserts it at the front of the recent-search
        // list, shows that section and scrolls it to the start.
        vm().addSearchHistory(mKeyword);
    }
}
