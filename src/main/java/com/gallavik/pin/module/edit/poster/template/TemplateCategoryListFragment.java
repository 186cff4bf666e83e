/*
 * Shows one emotion category's templates as a horizontal strip and turns taps into template
 * selection or download. The category arrives as a Parcelable argument and is handed to
 * TemplateCategoryListViewModel, which owns the list under the "dataList" binding key. The
 * "recent" category (id -1) is filled from locally stored templates. Other categories are
 * refreshed and paged by scrolling. Item clicks first centre the item, then either report a ready
 * template to the click listener or start a download and report its outcome. View-model events and
 * loading states drive the download listener and the loading, error, empty or content view.
 */
package com.gallavik.pin.module.edit.poster.template;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;
import cn.uc.android.lib.valuebinding.mvvm.VmProviders;

import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.StateViewFinder;
import com.weltezo.android.util.ToastUtils;
import com.draratro.android.log.AppLogger;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.melbelio.easylib.base.vm.ValueObserver;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.ListPageViewModel;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.module.edit.poster.PosterEditViewModel;
import com.gallavik.pin.module.edit.poster.element.ResourceManager;
import com.gallavik.pin.module.edit.poster.pojo.Emotion;
import com.gallavik.pin.module.edit.poster.pojo.Template;

import java.util.Collections;

public class TemplateCategoryListFragment extends WeltezoBaseFragment<TemplateCategoryListViewModel> {

    private static final String ARG_EMOTION = "arg_emotion";

    /**
     * Number of items from the end of the list at which scrolling requests the next page; it is
     * also the minimum last-visible position before paging is tried.
     */
    private static final int LAST_COUNT_TO_LOAD_MORE = 8;


    private RecyclerView mRecyclerView;
    private RefreshLayout mSmartRefreshLayout;

    private PosterEditViewModel mPosterEditViewModel;
    private OnTemplateItemClickListener mOnTemplateItemClickListener;
    private OnTemplateDownloadListener mOnTemplateDownloadListener;
    private Emotion mEmotion;


    /**
     * The emotion travels in the arguments bundle rather than a field, so it is restored along
     * with the fragment's arguments when the fragment is recreated.
     */
    static TemplateCategoryListFragment newInstance(Emotion emotion) {
        TemplateCategoryListFragment standardCategoryListFragment = new TemplateCategoryListFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_EMOTION, emotion);
        standardCategoryListFragment.setArguments(args);
        return standardCategoryListFragment;
    }

    void setOnTemplateItemClickListener(OnTemplateItemClickListener onTemplateItemClickListener) {
        mOnTemplateItemClickListener = onTemplateItemClickListener;
    }

    void setOnTemplateDownloadListener(OnTemplateDownloadListener onTemplateDownloadListener) {
        mOnTemplateDownloadListener = onTemplateDownloadListener;
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.fragment_template_category_list;
    }

    @Override
    protected int getLoadingLayoutId() {
        return R.layout.layout_simple_loading;
    }

    @Override
    protected int getErrorLayoutId() {
        return R.layout.layout_simple_error;
    }

    @Override
    protected int getEmptyLayoutId() {
        return R.layout.layout_simple_empty;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without an emotion the page shows the empty view and stops. It sets up no views,
        // bindings or view model state.
        mEmotion = getArgumentsSafe().getParcelable(ARG_EMOTION);
        if (mEmotion == null) {
            getViewDelegate().showEmpty();
            return;
        }
        // The editor view model is scoped to the activity, so every category page shares the same
        // instance; it is handed to each item binder.
        mPosterEditViewModel = VmProviders.of(getActivity()).get(PosterEditViewModel.class);
        initView(view);
        doBinding();
    }

    private void initView(View view) {
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setNestedScrollingEnabled(false);
        // Registered here and removed in onDestroyView, so the registration lasts exactly as long
        // as the view.
        addExposureViewContainer(mRecyclerView);
    }

    private void doBinding() {
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(
                ContextCompat.getColor(getContext(), android.R.color.transparent),
                6,
                new SpaceItemDecoration.ItemDecorationProvider() {
                    @Override
                    public int itemDecorationSize(int side, int position, int index) {
                        // Items get no left spacing and 6dp on every other side the decoration
                        // asks about.
                        if (side == SpaceItemDecoration.SIDE_LEFT) {
                            return 0;
                        }
                        return DensityUtil.dp2px(6.0F);
                    }
                });

        // Only server-backed categories page; the recent list (id -1) is loaded in one go and
        // marked as having no more data.
        if (mEmotion != null && mEmotion.id != -1) {
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    int totalItemCount = vm().getCount();
                    // judge is recycler view already scroll to the bottom
                    if (lastVisibleItem > LAST_COUNT_TO_LOAD_MORE && lastVisibleItem >= totalItemCount - LAST_COUNT_TO_LOAD_MORE) {
                        vm().loadMore();
                    }
                }
            });
        }
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        RecyclerViewBinding recyclerViewBinding =
                new RecyclerViewBinding.Builder()
                        .setRecyclerView(mRecyclerView)
                        .setLayoutManager(linearLayoutManager)
                        .setItemDecoration(spaceItemDecoration)
                        .addItemBinder(new CategoryTemplateItemBinder(mPosterEditViewModel))
                        .setClickHandler("", new ListItemViewEventHandler<CategoryTemplate>() {
                            @Override
                            public void onListItemViewEvent(String event, int position, CategoryTemplate item, Object extra, Object view) {
                                AppLogger.info(item.toString());
                                // Offsets the clicked item by half the leftover width so that an
                                // item 92dp wide sits centred. On a 1080px view at density 3
                                // (276px), that is an offset of 402px.
                                linearLayoutManager.scrollToPositionWithOffset(position, (mRecyclerView.getWidth() - DensityUtil.dp2px(92.0F)) / 2);
                                if (ResourceManager.isResourceReady(item)) {
                                    if (mOnTemplateItemClickListener != null) {
                                        mOnTemplateItemClickListener.onItemClick(item);
                                    }
                                } else {
                                    // Tapping an item that is already downloading neither starts a
                                    // second download nor reports a second start.
                                    if (!item.isDownloading) {
                                        vm().downloadTemplate(item);
                                        if (mOnTemplateDownloadListener != null) {
                                            mOnTemplateDownloadListener.onStart();
                                        }
                                    }
                                }
                                // Selection is recorded on every click, ready or not. The
                                // download-success handler relies on this to tell whether the
                                // finished template is still the selected one.
                                vm().updateSelectedItem(position);
                            }
                        })
                        .build();

        // Starts the binding with an empty list, so getCount reads 0 until the first load arrives.
        vm().bind("dataList", Collections.emptyList(), recyclerViewBinding);

        vm().bindVmEventHandler(TemplateCategoryListViewModel.VM_EVENT_DOWNLOAD_TEMPLATE_SUCCESS, new VmEventHandler<Template>() {
            @Override
            public void onEvent(Template data) {
                // Only the selected template's download is applied; if the user picked another
                // item meanwhile, the finished one is ignored. With nothing selected the id
                // compared is 0.
                if (vm().getCurrentSelectedItemId() == data.templateId) {
                    if (mOnTemplateDownloadListener != null) {
                        mOnTemplateDownloadListener.onSuccess();
                    }
                    if (mOnTemplateItemClickListener != null) {
                        mOnTemplateItemClickListener.onItemClick(data);
                    }
                }
            }
        });

        vm().bindVmEventHandler(TemplateCategoryListViewModel.VM_EVENT_DOWNLOAD_TEMPLATE_FAILURE, new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                if (mOnTemplateDownloadListener != null) {
                    mOnTemplateDownloadListener.onFailure();
                }
            }
        });

        vm().bindVmEventHandler(TemplateCategoryListViewModel.VM_EVENT_HAS_NO_MORE_DATA, new VmEventHandler() {
            @Override
            public void onEvent(Object data) {

            }
        });

        // Must run before loading starts, because it also gives the list model its page index from
        // the emotion id.
        vm().setEmotion(mEmotion);

        vm().bind("dataLoadingState", new ValueObserver<ListPageViewModel.State>() {
            @Override
            protected void onChanged(ListPageViewModel.State value) {
                AppLogger.info("loading state: " + value);
                // Maps list states onto the page views. Refresh and load-more errors only show a
                // short toast and keep the current content visible. The success, down-refreshing
                // and no-more-data cases all end on the content view.
                switch (value) {
                    case STATE_INIT_REFRESHING:
                        getViewDelegate().showLoading();
                        break;
                    case STATE_ERROR:
                        getViewDelegate().showError();
                        break;
                    case STATE_NO_DATA:
                        getViewDelegate().showEmpty();
                        break;
                    case STATE_REFRESH_ERROR:
                        ToastUtils.showShort("刷新失败");
                        break;
                    case STATE_LOAD_MORE_ERROR:
                        ToastUtils.showShort("加载失败");
                        break;
                    case STATE_SUCCESS:
                    case STATE_DOWN_REFRESHING:
                    case STATE_NO_MORE_DATA:
                        getViewDelegate().showContent();
                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected void onPageInit() {
        super.onPageInit();
        // The recent category is read from local storage. Any other category shows the loading
        // view and requests its first page from the model.
        if (mEmotion.id == -1) {
            vm().getRecentUsedTemplateList();
        } else {
            getViewDelegate().showLoading();
            vm().refresh();
        }
    }

    @Override
    protected void onEmptyViewShown(View view) {
        super.onEmptyViewShown(view);
        // 设置空白页为点击屏幕可以刷新
        StateViewFinder.findEmptyTextView(view).setText("点击刷新");
    }

    @Override
    public void onEmptyClick(View emptyContainer) {
        super.onEmptyClick(emptyContainer);
        // A page whose arguments held no emotion never set up its view model, so there is nothing
        // to refresh.
        if (mEmotion == null) {
            return;
        }
        // 立即刷新
        vm().refresh();
    }

    public void clearSelectedItem() {
        vm().clearSelectedItem();
    }

    void onSelected() {
        // Called when this page becomes the selected tab; jumps back to the first item only when
        // the list has content and the view exists.
        if (vm() != null && vm().getCount() > 0 && mRecyclerView != null) {
            mRecyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removeExposureViewContainer(mRecyclerView);
    }

    @Override
    protected String customPageName() {
        return "template_category";
    }
}
