/*
 * Shows a four-column grid of recommended text styles for the poster editor and keeps it in step
 * with the element the user has selected on the poster. onViewCreated takes the activity-wide
 * PosterEditViewModel, binds the list and the view-model events, and starts in the loading state.
 * The host then calls updateSelectElement, unselectElement or reloadTextChange, and handleRequest
 * chooses between requestInit and requestElementChange. Request events switch the page between
 * loading, content, empty and error. A tap on an item reports a stat and calls replaceText, and
 * the view-model's click event passes the chosen style to the listener and then to
 * selectTextSaying.
 */
package com.gallavik.pin.module.text;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.ItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;
import cn.uc.android.lib.valuebinding.mvvm.VmProviders;

import com.airbnb.lottie.LottieAnimationView;
import com.au.utils.collection.CollectionUtil;
import com.bumptech.glide.Glide;
import com.evroza.android.poster.GroupElement;
import com.evroza.android.poster.Poster;
import com.evroza.android.poster.PosterElement;
import com.evroza.android.poster.model.ElementType;
import com.weltezo.android.manager.oss.OssImageUrl;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.StateViewFinder;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.AdStatReporter;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.StatUtil;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.module.edit.poster.EditIdUpdate;
import com.gallavik.pin.module.edit.poster.PosterEditViewModel;
import com.gallavik.pin.module.edit.poster.pojo.RecommendTextSaying;
import com.gallavik.pin.utils.PosterStatManager;

import java.util.Collections;
import java.util.HashMap;

@PageName("texttheme_page")
public class RecommendTextSayingListFragment extends WeltezoBaseFragment<RecommendTextSayingListViewModel> {

    /**
     * 情绪id
     */
    public static final String ARG_EMOTION_ID = "arg_emotion_id";
    /**
     * 标签id
     */
    public static final String ARG_HASH_TAG_ID = "arg_hash_tag_id";

    /**
     * The element that recommendations are requested for: the unlocked ancestor of the poster's
     * selection, not the selected element itself; null means init recommendations are requested,
     * as long as a poster is known.
     */
    @Nullable
    private PosterElement mCurrentSelectedElement;
    private PosterEditViewModel mPosterEditViewModel;

    private RecyclerView mTextSayingRecyclerView;
    private OnTextSayingSelectListener mOnTextSayingSelectListener;
    /**
     * Last poster passed to updateSelectElement; handleRequest sends requestInit only when this is
     * non-null.
     */
    private Poster mPoster;

    public interface OnTextSayingSelectListener {
        void onTextSayingSelected(RecommendTextSaying recommendTextSaying);
    }

    public void setOnTextSayingSelectListener(OnTextSayingSelectListener onTextSayingSelectListener) {
        this.mOnTextSayingSelectListener = onTextSayingSelectListener;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view model comes from the activity, so this fragment shares draft info with the
        // editor instead of holding a copy of its own.
        mPosterEditViewModel = VmProviders.of(getActivity()).get(PosterEditViewModel.class);
        initView(view);
        doBinding();
        getViewDelegate().showLoading();
    }

    private void initView(View view) {
        mTextSayingRecyclerView = view.findViewById(R.id.recycler_view);
        addExposureViewContainer(mTextSayingRecyclerView);
    }

    private void doBinding() {
        // Missing arguments fall back to 0 for both ids, and the view model receives those zeros
        // as they are.
        long emotionId = getArgumentsSafe().getLong(ARG_EMOTION_ID, 0);
        long hashTagId = getArgumentsSafe().getLong(ARG_HASH_TAG_ID, 0);
        vm().setEmotionId(emotionId);
        vm().setHashTagId(hashTagId);

        mTextSayingRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        final int itemSpace = DensityUtil.dp2px((float) 12);
        // The provider returns the same 12dp pixel value for every side and position, so all gaps
        // in the grid are equal.
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(0, 12, new SpaceItemDecoration.ItemDecorationProvider() {
            @Override
            public int itemDecorationSize(int side, int position, int index) {
                return itemSpace;
            }
        });
        RecyclerViewBinding groupRecyclerViewBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mTextSayingRecyclerView)
                .setItemDecoration(spaceItemDecoration)
                .addItemBinder(new TextSayingAdapter(vm(), mPosterEditViewModel))
                .setClickHandler("", new ListItemViewEventHandler() {
                    @Override
                    public void onListItemViewEvent(String eid, int position, Object data, Object extra, Object view) {
                        // The bound list holds RecommendTextSaying items, so the cast of data is
                        // expected to succeed.
                        onItemClick(eid, position, (RecommendTextSaying) data, extra, view);
                    }

                    public void onItemClick(String eid, int position, RecommendTextSaying data, Object extra, Object view) {
                        StatUtil.event("edit_page", "texttheme_click")
                                .putAll(PosterStatManager.getDraftParams(mPosterEditViewModel.getPosterDraftInfo()))
                                .put("text_theme_id", String.valueOf(data.textTemplateId))
                                .report();
                        // The stat is reported before replaceText, using the draft params as they
                        // are before the replacement.
                        vm().replaceText(data, position);
                    }
                }).build();
        // The key string must match the name the view model uses when it publishes its list; the
        // list starts empty until a request returns.
        vm().bind("data_list", Collections.<RecommendTextSaying>emptyList(), groupRecyclerViewBinding);

        // Event names are matched as plain strings against those the view model fires, so renaming
        // one side silently breaks the link.
        vm().bindVmEventHandler("request_data_success", new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                if (getViewDelegate() != null) {
                    // Example: a request that succeeds with zero items shows the empty view, whose
                    // click calls handleRequest again.
                    if (vm().hasData()) {
                        getViewDelegate().showContent();
                    } else {
                        getViewDelegate().showEmpty();
                    }
                }
            }
        });
        vm().bindVmEventHandler("request_data_failure", new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                if (getViewDelegate() != null) {
                    getViewDelegate().showError();
                }
            }
        });
        vm().bindVmEventHandler("request_data_start", new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                getViewDelegate().showLoading();
            }
        });

        vm().bindVmEventHandler("vme_click_text_saying", new VmEventHandler<RecommendTextSaying>() {
            @Override
            public void onEvent(RecommendTextSaying recommendTextSaying) {
                selectSaying(recommendTextSaying);
            }

            // The listener runs first so the host reacts before the view model updates its own
            // selection.
            public void selectSaying(RecommendTextSaying recommendTextSaying) {
                if (mOnTextSayingSelectListener != null) {
                    mOnTextSayingSelectListener.onTextSayingSelected(recommendTextSaying);
                }
                vm().selectTextSaying(recommendTextSaying);
            }
        });
        vm().bindVmEventHandler("vme_download_text_saying_failure", new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                ToastUtils.showShort("文字样式下载失败...");
            }
        });
    }

    /**
     * Example: if nothing is selected or an image is selected, mCurrentSelectedElement becomes
     * null and handleRequest calls requestInit(null). If a text element inside a locked group is
     * selected, its unlocked ancestor is stored and requested instead. Stickers, invalid elements
     * and sticker-only groups return after the old data is cleared, so no request is made and the
     * previous target is kept. A null poster is stored and nothing else happens.
     */
    void updateSelectElement(Poster poster) {
        this.mPoster = poster;
        if (poster == null) {
            return;
        }
        if (vm() != null) {
            // Old results are dropped before any early return, so a skipped selection leaves no
            // stale styles on screen.
            vm().clearPrevData();
        }
        if (poster.getSelectedElement() != null &&
                poster.getSelectedElement().getData().type != ElementType.IMAGE) {
            PosterElement selectedElement = poster.getSelectedElement();
            // elements of type 3 and 0 do not trigger a recommendation request
            if (selectedElement.getType() == ElementType.STICKER || selectedElement.getType() == ElementType.INVALID) {
                return;
            }
            // Resolving to the unlocked ancestor means two children of one locked group map to the
            // same target, and the comparison in unselectElement relies on this.
            PosterElement curFindSelectedElement = poster.findUnlockedAncestor(selectedElement);
            if (onlyHasStickerGroup(curFindSelectedElement)) {
                return;
            }
            if (mCurrentSelectedElement != curFindSelectedElement) {
                mCurrentSelectedElement = curFindSelectedElement;
            }
        } else {
            mCurrentSelectedElement = null;
        }
        handleRequest();
    }

    /**
     * 只有贴纸的组合,判断它下面的元素是否只有贴
     *
     * @return true只有贴, false不再是只有贴了
     */
    private boolean onlyHasStickerGroup(PosterElement element) {
        if (!(element instanceof GroupElement)) {
            return false;
        }

        if (CollectionUtil.isEmpty(((GroupElement) element).getAllElements())) {
            return false;
        }

        boolean justHasSticker = true;
        for (PosterElement subElement : ((GroupElement) element).getAllElements()) {
            // types 0, 1 and 2 are not stickers; type 99 is a nested group checked recursively
            if (subElement.getType() == ElementType.INVALID ||
                    subElement.getType() == ElementType.IMAGE ||
                    subElement.getType() == ElementType.TEXT) {
                justHasSticker = false;
                break;
            }
            // A nested group counts only if it is itself sticker-only; the first non-sticker found
            // stops the loop.
            if (subElement.getType() == ElementType.GROUP) {
                justHasSticker = onlyHasStickerGroup(subElement);
                if (!justHasSticker) {
                    break;
                }
            }
        }
        return justHasSticker;
    }

    /**
     * Only clears the target when the unselected element resolves to the same ancestor, compared
     * by identity, so unselecting an unrelated element keeps the current one. No new request is
     * sent here; the view model is only told about the cleared selection.
     */
    void unselectElement(PosterElement element, Poster poster) {
        if (element == null || poster == null) {
            return;
        }
        PosterElement curFindSelectedElement = poster.findUnlockedAncestor(element);
        if (mCurrentSelectedElement == curFindSelectedElement) {
            mCurrentSelectedElement = null;
            if (vm() != null) {
                vm().updateCurrentSelectedElement(mCurrentSelectedElement);
            }
        }
    }

    /**
     * Resends the request for the current target without changing it.
     */
    void reloadTextChange() {
        handleRequest();
    }

    @Override
    protected void onPageInit() {
        super.onPageInit();
        // When the page first opens and no poster has been set yet, handleRequest sends no request
        // and the view model is only told about the null selection.
        handleRequest();
    }

    /**
     * updateCurrentSelectedElement runs after each branch, including the case where no request is
     * made, so the view model's selection always matches the field.
     */
    private void handleRequest() {
        if (vm() == null) {
            return;
        }
        if (mCurrentSelectedElement == null) {
            if (mPoster != null) {
                vm().requestInit(null);
            }
        } else {
            vm().requestElementChange(mCurrentSelectedElement);
        }
        vm().updateCurrentSelectedElement(mCurrentSelectedElement);
    }

    @Override
    protected void onErrorViewShown(View errorView) {
        super.onErrorViewShown(errorView);
        View btnErrorRetry = StateViewFinder.findErrorButton(errorView);
        // The margin is changed only when the parent is a LinearLayout, because the cast to
        // LinearLayout.LayoutParams would fail under any other parent; a negative 50dp top margin
        // moves the button up.
        if (btnErrorRetry.getParent() instanceof LinearLayout) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btnErrorRetry.getLayoutParams();
            layoutParams.topMargin = -DensityUtil.dp2px((float) 50);
            btnErrorRetry.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void onEmptyViewShown(View emptyView) {
        super.onEmptyViewShown(emptyView);
        View btnEmptyRetry = StateViewFinder.findEmptyTextView(emptyView);
        // Same 50dp upward shift as the error view, applied to the empty text under the same
        // parent check.
        if (btnEmptyRetry.getParent() instanceof LinearLayout) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btnEmptyRetry.getLayoutParams();
            layoutParams.topMargin = -DensityUtil.dp2px((float) 50);
            btnEmptyRetry.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void onLoadingViewShown(View loadingView) {
        super.onLoadingViewShown(loadingView);
        LottieAnimationView loading = StateViewFinder.findProgressLottie(loadingView);
        // Loading uses a FrameLayout parent check, since its Lottie view sits in a different
        // container type from the error and empty views.
        if (loading.getParent() instanceof FrameLayout) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) loading.getLayoutParams();
            layoutParams.topMargin = -DensityUtil.dp2px((float) 50);
            loading.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onErrorClick(View v) {
        super.onErrorClick(v);
        handleRequest();
    }

    @Override
    public void onEmptyClick(View v) {
        super.onEmptyClick(v);
        handleRequest();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addExposureViewContainer in initView so the exposure tracker lets go of the
        // destroyed RecyclerView.
        removeExposureViewContainer(mTextSayingRecyclerView);
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.fragment_text_saying_style_list;
    }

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

    /**
     * Binds one grid cell: a background color and icon, a Lottie loading indicator driven by the
     * item's showLoading flag, and exposure reporting.
     */
    private static class TextSayingAdapter extends ItemBinder<RecommendTextSaying> {

        private RecommendTextSayingListViewModel viewModel;
        private PosterEditViewModel posterEditViewModel;

        public TextSayingAdapter(RecommendTextSayingListViewModel viewModel, PosterEditViewModel posterEditViewModel) {
            this.viewModel = viewModel;
            this.posterEditViewModel = posterEditViewModel;
        }

        /**
         * Cell width for four columns after 20dp on each side and three 12dp gaps. Example: a
         * 1080px screen where dp2px gives 60 and 36 results in (1080 - 120 - 108) / 4 = 213px,
         * used as the icon's maximum size.
         */
        int itemWidth = (DensityUtil.getScreenWidth()
                - DensityUtil.dp2px(20F) * 2
                - DensityUtil.dp2px(12F) * 3) / 4;


        @Override
        protected void onBindItemView(RecyclerView recyclerView, final RecyclerViewBinding.ItemViewBinding viewBinding) {
            // The view id and the string key used here are the keys onBindItemData fills in, so
            // the two methods must use the same keys.
            viewBinding.bind(R.id.iv_text_saying, new ValueBinding<ImageView, RecommendTextSaying>(viewBinding.getView(R.id.iv_text_saying), (view, value) -> bindSaying(view, value)));
            LottieAnimationView lottieView = viewBinding.getView(R.id.lottie_loading);
            viewBinding.bind("key_show_loading", new ValueBinding<LottieAnimationView, Boolean>(lottieView, (view, showLoading) -> setLoadingState(view, showLoading)));
            EditIdUpdate.bindExposure(viewBinding, new EditIdUpdate.OnExposureListener() {
                @Override
                public void exposure(Object data, View itemView, int position) {
                    onExposure((RecommendTextSaying) data, itemView, position);
                }

                public void onExposure(RecommendTextSaying recommendTextSaying, View itemView, int position) {
                    reportExposure(recommendTextSaying, position, itemView);
                }
            });
        }

        private void bindSaying(ImageView view, RecommendTextSaying recommendTextSaying) {
            try {
                // Color.parseColor throws on a missing or malformed color string; catching
                // Throwable covers both, and the item then gets the default item background so the
                // cell is never left without a drawable.
                ViewUtils.setBackgroundKeepPadding(view, new ColorDrawable(Color.parseColor(recommendTextSaying.bgColor)));
            } catch (Throwable e) {
                e.printStackTrace();
                AppLogger.log("Invalid color", recommendTextSaying.bgColor);
                view.setBackgroundResource(R.drawable.bg_item_element);
            }
            Glide
                    .with(view)
                    .load(OssImageUrl.withMaxSize(recommendTextSaying.icon, itemWidth))
                    .override(Integer.MIN_VALUE)
                    .into(view);
        }

        /**
         * Hiding also cancels the animation and resets it to frame 0, so the next time it is shown
         * it plays from the start.
         */
        private static void setLoadingState(LottieAnimationView lottieAnimationView, Boolean showLoading) {
            if (showLoading) {
                lottieAnimationView.setVisibility(View.VISIBLE);
                lottieAnimationView.playAnimation();
            } else {
                lottieAnimationView.setVisibility(View.GONE);
                lottieAnimationView.cancelAnimation();
                lottieAnimationView.setFrame(0);
            }
        }

        @Override
        protected void onBindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemDataBinding, RecommendTextSaying recommendTextSaying, int position) {
            itemDataBinding.setData(R.id.iv_text_saying, recommendTextSaying);
            // The showLoading flag is read again on every bind, so changes to it show up whenever
            // the view model rebinds the item.
            itemDataBinding.setData("key_show_loading", recommendTextSaying.showLoading);
            // Exposure is reported on each data bind as well as through the exposure listener in
            // onBindItemView.
            reportExposure(recommendTextSaying, position, itemDataBinding.getItemView());
        }

        private void reportExposure(RecommendTextSaying recommendTextSaying, int position, View itemView) {
            HashMap<String, String> extraParams = new HashMap<>();
            extraParams.put("text_theme_id", String.valueOf(recommendTextSaying.textTemplateId));
            // The draft params are added after text_theme_id, so a draft param with the same key
            // would replace it.
            extraParams.putAll(PosterStatManager.getDraftParams(posterEditViewModel.getPosterDraftInfo()));
            AdStatReporter.reportExposure(recommendTextSaying, itemView, "texttheme_page", position, "texttheme_show", extraParams);
        }

        @Nullable
        @Override
        public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
            return null;
        }

        @Override
        public int getLayoutResId() {
            return R.layout.item_recommend_text_saying;
        }
    }
}
