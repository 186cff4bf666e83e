/*
 * Shows the recommended feed as a pull-to-refresh list backed by RecommendViewModel, with an ad
 * item binder and an optional moment-entry header. A scroll listener reports the last visible
 * position to the view model for the home tab icon. When that position changes and the list is not
 * placeholder content, the listener also posts a RecommendScrollEvent on the default EventBus. A
 * global publish listener records the first successful publish in shared preferences and hides the
 * header. The header is only added while that flag is unset. createSpaceItemDecoration is public
 * and shared with NewestFragment.
 */
package com.draratro.android.module.home.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.refresh.RefreshStateHandler;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.SpUtils;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.edit.draft.ArticlePublishManager;
import com.draratro.android.edit.listener.ArticlePublishListenerAdapter;
import com.draratro.android.edit.pojo.ArticlePublishInfo;
import com.draratro.android.module.base.ContentListFragment;
import com.draratro.android.module.home.event.ChangeHomeTabIconEvent;
import com.draratro.android.module.home.item.AdContentItemBinder;
import com.draratro.android.module.home.listener.MainTabClickListener;
import com.draratro.android.module.home.viewmodel.RecommendViewModel;
import com.draratro.android.stat.PageName;
import com.draratro.android.utils.ResourceUtils;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.component.SmartRefreshComponent;

import org.greenrobot.eventbus.EventBus;

/**
 * 推荐页面
 */
@PageName("home_list")
public class RecommendFragment extends ContentListFragment<RecommendViewModel> implements MainTabClickListener {

    public static RecommendFragment newInstance() {
        return new RecommendFragment();
    }

    public RecommendFragment() {
        mSubItemDetailSingleMode = false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_common_smart_refresh_list;
    }

    @Override
    protected void initPageData() {
        vm().initPageData();
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        SmartRefreshComponent component = new SmartRefreshComponent(mSmartRefreshLayout, getViewDelegate(), vm());
        component.bindLoadingStateWithHandler(new RefreshStateHandler());
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Last position already posted. It starts at -1, the value findLastVisibleItemPosition
            // returns when nothing is visible, so the first call with a visible item always counts
            // as a change.
            private int mLastEndPosition = -1;

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Assumes a LinearLayoutManager or subclass. Any other layout manager makes this
                // cast throw ClassCastException.
                int lastItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                if (mLastEndPosition != lastItemPosition) {
                    // While placeholders are shown the position is not stored. Once real data
                    // arrives, the same position therefore counts as new and is posted.
                    if (!vm().isPlaceHolder()) {
                        mLastEndPosition = lastItemPosition;
                        EventBus.getDefault().post(new RecommendScrollEvent(mLastEndPosition));
                    }
                }
                // Runs on every scroll callback, even when the position is unchanged or the list
                // is placeholder content.
                vm().updateHomeIcon(lastItemPosition);
            }
        });
        // Removed again in onDestroyView, so the app-wide manager holds no old view.
        ArticlePublishManager.getInstance().addGlobalListener(mArticlePublishListener = new ArticlePublishListenerAdapter() {
            @Override
            public void onSuccess(ArticlePublishInfo info, Object result) {
                // The saved flag stops later bindings from adding the header at all. Hiding
                // mMomentEntry covers a header that is already in the list. mMomentEntry is null
                // when no header was created.
                SpUtils.putBoolean(AppContext.getContext(), "moment_published", true);
                if (mMomentEntry != null) {
                    mMomentEntry.setVisibility(View.GONE);
                }
            }
        });

        SpaceItemDecoration itemDecoration = createSpaceItemDecoration(ResourceUtils.getColor(R.color.content_list_divider_color));
        mRecyclerView.addItemDecoration(itemDecoration);
    }

    /**
     * Inner view of the moment header, set by createMomentEntry. It stays null when
     * moment_published was already true at binding time.
     */
    private View mMomentEntry;
    private ArticlePublishListenerAdapter mArticlePublishListener;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ArticlePublishManager.getInstance().removeGlobalListener(mArticlePublishListener);
    }

    public static SpaceItemDecoration createSpaceItemDecoration(int color) {
        // Resolved once when the decoration is built, so the lambda reuses the pixel value for
        // every item instead of reading the resource each time.
        final int dividerHeight = (int) ResourceUtils.getDimension(R.dimen.content_list_divider_height);
        // The top space is 4dp above the first item and 0 above the others. Every bottom space is
        // the divider height.
        return new SpaceItemDecoration(color, 9, (side, position, index) -> {
            if (SpaceItemDecoration.SIDE_TOP == side) {
                return position == 0 ? DensityUtil.dp2px(4.0F) : 0;
            } else {
                return dividerHeight;
            }
        });
    }

    @Override
    protected void doRecyclerViewBinding(RecyclerViewBinding.Builder builder) {
        super.doRecyclerViewBinding(builder);
        builder.addItemBinder(new AdContentItemBinder(vm()));
        // The flag is read each time the list binding is built. Once a publish has succeeded,
        // later bindings leave the header out.
        if (!SpUtils.getBoolean(getContext(), "moment_published", false)) {
            builder.addHeaderView(createMomentEntry(), true);
        }
        bindHomeRecyclerViewBinding(builder);
    }

    private View createMomentEntry() {
        // Inflated with the RecyclerView as parent but not attached, so its layout params come
        // from the list. It is then wrapped in a FrameLayout, and the wrapper becomes the header.
        mMomentEntry = LayoutInflater.from(getContext()).inflate(R.layout.layout_moment_entry, mRecyclerView, false);
        FrameLayout entryWidget = new FrameLayout(getContext());
        entryWidget.addView(mMomentEntry);
        ViewUtils.setThrottledClickListener(mMomentEntry, v -> onMomentEntryClick());
        return entryWidget;
    }

    @Override
    protected void doBinding() {
        super.doBinding();
        vm().bindVmEventHandler("VM_EVENT_SCROLL", event -> {
            // The event payload fills the %d slot, so it must be an integer type or String.format
            // throws. For example, 5 produces a toast saying 5 new items were loaded.
            ToastUtils.showShort(String.format("已为您更新了%d条内容", event));
            AppContext.post(() -> mRecyclerView.scrollToPosition(0));
        });
    }

    @Override
    public void onTabClick() {
        scrollToTopAndRefresh();
        // Besides scrolling and refreshing, the tab click resets the home tab icon by posting
        // ChangeHomeTabIconEvent with 0.
        EventBus.getDefault().post(new ChangeHomeTabIconEvent(0));
    }

    private void onMomentEntryClick() {
        ActivityNavigator.startMomentEdit(getContext(), null);
    }
}
