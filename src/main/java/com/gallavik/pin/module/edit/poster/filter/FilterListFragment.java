/*
 * Shows a 150dp-tall horizontal strip of photo filters, loaded by this fragment's own list model
 * for the emotion and scene held in the activity-scoped PosterEditViewModel. Tapping an unselected
 * filter applies it to the editor when its resources are ready or it is the no-filter entry;
 * otherwise it starts a download. Either way the tapped filter becomes the list's selection.
 * Tapping the selected filter opens FilterAdjustDialogFragment, whose callbacks send previews,
 * cancels and confirmations to the models. Model events switch the page between loading, content,
 * empty and error states, and keep the list selection in step with the editor.
 */
package com.gallavik.pin.module.edit.poster.filter;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.module.edit.poster.PosterEditViewModel;
import com.gallavik.pin.module.edit.poster.element.ResourceManager;
import com.gallavik.pin.module.edit.poster.filter.pojo.PhotoFilter;

import java.util.Collections;

public class FilterListFragment extends WeltezoBaseFragment<FilterListViewModel> {
    private static final String ARG_EMOTION_ID = "arg_emotion_id";
    private static final String ARG_SCENE_ID = "arg_scene_id";

    private RecyclerView mFilterListView;
    private SmartRefreshLayout mSmartRefreshLayout;

	/**
	 * This is the editor model taken from the activity, so every fragment that asks the same
	 * activity for it shares one instance; vm() is this fragment's own list model.
	 */
	PosterEditViewModel mViewModel;

    public static FilterListFragment newInstance(int emotionId, int sceneId) {
        FilterListFragment fragment = new FilterListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_EMOTION_ID, emotionId);
        bundle.putInt(ARG_SCENE_ID, sceneId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
		// This must be assigned before doBinding, because its handlers read it.
		mViewModel = cn.uc.android.lib.valuebinding.mvvm.VmProviders.of(getActivity()).get(PosterEditViewModel.class);
        initView(view);
        doBinding();
    }

    private void initView(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // The height is forced to 150dp converted to pixels, which relies on the view already
        // having layout params.
        layoutParams.height = DensityUtil.dp2px(150f);
        view.setLayoutParams(layoutParams);

        mSmartRefreshLayout = view.findViewById(R.id.refresh_layout);
        mSmartRefreshLayout.setEnableLoadMore(false);
        mSmartRefreshLayout.setEnableRefresh(false);
        // Both pull gestures are off; the lambda adapts the shared ease curve to the interpolator
        // type the refresh layout expects.
        mSmartRefreshLayout.setReboundInterpolator((input) -> EaseInterpolators.interpolator.getInterpolation(input));

        mFilterListView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        mFilterListView.setLayoutManager(layoutManager);

        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(0, 6, (side, position, index) -> {
            // On the left side, only position 0 gets 16dp; every other case gets 16dp.
            if (side == SpaceItemDecoration.SIDE_LEFT && position != 0) {
                // For position 2 on the left side this returns 0, while the same position on any
                // other side gets 16dp converted to pixels.
                return 0;
            } else {
                return DensityUtil.dp2px(16.0f);
            }
        });
        mFilterListView.addItemDecoration(spaceItemDecoration);
    }

    private void doBinding() {
        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
            .setRecyclerView(mFilterListView)
            .setClickHandler("", (ListItemViewEventHandler<PhotoFilter>) (event, position, item, extra, view) -> {
				// A tap on the already selected filter opens the intensity dialog instead of
				// reselecting it; tapping the selected no-filter entry does nothing.
				if(item.isSelected){
					if(!item.isNoneFilter()){
						// The dialog starts from the editor's current intensity, not from a value
						// stored on the list item.
						FilterAdjustDialogFragment fragment = FilterAdjustDialogFragment.newInstance(item.filterId, item.name,
							mViewModel.getSelectedFilterIntensity());
						fragment.setOnFilterAdjustListener(new FilterAdjustDialogFragment.OnFilterAdjustListener() {
							@Override
							public void onCancel() {
								mViewModel.cancelFilterIntensityUpdate();
							}

							@Override
							public void onConfirm(long filterId, float intensity) {
								// The editor commits the intensity, and the list model records it
								// against the filter id that the dialog reports.
								mViewModel.confirmFilterIntensityUpdate(intensity);
								vm().updateFilterIntensity(filterId, intensity);
							}

							@Override
							public void onUpdateIntensity(float intensity) {
								mViewModel.updatePhotoFilterIntensityPreview(intensity);
							}
						});
						fragment.showFragment(getActivity().getSupportFragmentManager());
					}
				} else {
				    // A filter whose resources are ready, or the no-filter entry, applies at once.
				    // Otherwise a download starts unless this item is already downloading, and the
				    // download success handler applies the filter later.
				    if((ResourceManager.isResourceReady(item) || item.isNoneFilter())) {
                        mViewModel.updatePhotoFilter(item);
                    } else {
                        if(!item.isDownloading) {
                            vm().downloadPhotoFilter(item);
                        }
                    }

					// The selection moves to the tapped item even while its download runs, and the
					// success handler relies on this to tell whether that filter is still wanted.
					vm().updateCurrentSelectedFilterId(item.filterId);
				}
            })
            .addItemBinder(new FilterListAdapter(vm()))
            .build();

        vm().bind("data_list", Collections.emptyList(), binding);

        vm().bindVmEventHandler("vm_event_request_data_success", new VmEventHandler<Object>() {
            @Override
            public void onEvent(Object value) {
                // Once data arrives, the list model is given the editor's image path, and the
                // editor's current filter is selected in the list.
                if (vm().hasData()) {
                    getViewDelegate().showContent();
                    vm().updateFilterImage(mViewModel.getImagePath());
                    vm().updateCurrentSelectedFilterId(mViewModel.getSelectedFilterId());
                } else {
                    getViewDelegate().showEmpty();
                }
            }
        });

        vm().bindVmEventHandler("vm_event_request_data_failure", new VmEventHandler<Object>() {
            @Override
            public void onEvent(Object value) {
                getViewDelegate().showError();
            }
        });

        vm().bindVmEventHandler("vm_event_download_photo_filter_success", new VmEventHandler<PhotoFilter>() {
            @Override
            public void onEvent(PhotoFilter value) {
                handleDownloadedFilter(value);
            }

            public void handleDownloadedFilter(PhotoFilter filter) {
                // A download that finishes after the user has moved on is not applied. For
                // example, tap A, which starts downloading, then tap B: A's completion leaves the
                // editor on B.
                if(vm().getCurrentSelectedFilterId() == filter.filterId) {
                    mViewModel.updatePhotoFilter(filter);
                }
            }
        });

        vm().bindVmEventHandler("vm_event_download_photo_filter_failure", new VmEventHandler<Object>() {
            @Override
            public void onEvent(Object value) {
                ToastUtils.showShort("下载滤镜失败");
            }
        });

        // This listens on the editor model rather than the list model, so filter changes made
        // through the editor also move the list's highlight.
        mViewModel.bindVmEventHandler("vm_event_filter_changed", new VmEventHandler<Long>() {
            @Override
            public void onEvent(Long value) {
                handleFilterChanged(value);
            }

            public void handleFilterChanged(Long value) {
                // -1 means no filter, which the list shows as id 0
                if(value == -1) {
                    // The Long is unboxed for the comparison above, and the replacement keeps its
                    // boxed type.
                    value = 0L;
                }
                vm().updateCurrentSelectedFilterId(value);
            }
        });
        // Loading stays on screen until a success or failure event arrives; the request itself is
        // sent from onPageInit.
        getViewDelegate().showLoading();
    }

    @Override
    protected void onPageInit() {
        super.onPageInit();
        requestData();
    }

    private void requestData() {
        // Both ids are read from the shared editor model at the moment of the request.
        vm().requestRecommendList(mViewModel.getEmotionId(), mViewModel.getSceneId());
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.fragment_filter_list;
    }

    /**
     * These layouts back the empty, error and loading states that getViewDelegate switches between
     * in the event handlers above.
     */
    @Override
    protected int getEmptyLayoutId() {
        return R.layout.layout_simple_empty;
    }

    @Override
    protected int getErrorLayoutId() {
        return R.layout.layout_simple_error;
    }

    @Override
    protected int getLoadingLayoutId() {
        return R.layout.layout_simple_loading;
    }
}
