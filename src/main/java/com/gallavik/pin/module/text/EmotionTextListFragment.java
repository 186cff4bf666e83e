/*
 * Shows one tab's emotion-text presets in a three-column grid and turns a tapped preset into a new
 * text element on the poster being edited. Arguments built by newBundle carry the tab id and an
 * optional preloaded page. onViewCreated sizes the grid and calls doBinding, which binds the list
 * to the page view model under the "dataList" key. onPageInit then either seeds that view model
 * with the preloaded page or asks it to refresh. Clicks go to the activity-level
 * PosterEditViewModel, each bound item reports an exposure event, and the loading, error and empty
 * views are moved up by 50dp once shown.
 */
package com.gallavik.pin.module.text;

import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.BaseItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.mvvm.VmProviders;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.evroza.android.poster.model.EmotionEditableText;
import com.evroza.android.poster.model.TextData;
import com.weltezo.android.manager.oss.OssImageUrl;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.StateViewFinder;
import com.draratro.android.http.ListData;
import com.draratro.android.log.Logger;
import com.draratro.android.stat.AdStatReporter;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.StatUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.ListPageViewModel;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.lib.base.component.SmartRefreshComponent;
import com.gallavik.pin.module.edit.poster.EditIdUpdate;
import com.gallavik.pin.module.edit.poster.PosterEditViewModel;
import com.gallavik.pin.module.text.emotion.EmotionTextManager;
import com.gallavik.pin.module.text.pojo.EmotionText;
import com.gallavik.pin.utils.PosterStatManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 滑动切换界面，每个 Tab 下的文案列表
 */
@PageName( "emotiontext_page")
public class EmotionTextListFragment extends WeltezoBaseFragment<EmotionTextListViewModel> {

    /**
     * Fetched per activity in onViewCreated; the item binder and the click handler read draft info
     * from it, and clicks add new elements to it.
     */
    PosterEditViewModel mPosterEditViewModel;

    private RecyclerView mRvEmotionTextList;
    private SmartRefreshLayout mRefreshLayout;

    /**
     * Argument keys written by newBundle and read back in onPageInit and doBinding; the list and
     * header keys are present only when a preloaded page was passed.
     */
    private static final String EXTRA_EMOTION_TAB_ID = "extra_emotion_tab_id";
    private static final String EXTRA_EMOTION_TEXT_LIST = "extra_emotion_text_list";
    public static final String EXTRA_EMOTION_TEXT_LIST_HEADER = "extra_emotion_text_list_header";

    /**
     * The list is copied into an ArrayList because Bundle stores parcelable lists only as
     * ArrayList. With null listData only the tab id is stored, which later makes onPageInit call
     * refresh.
     */
    public static Bundle newBundle(int tabId, ListData<EmotionText> listData) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_EMOTION_TAB_ID, tabId);
        if (listData != null) {
            ArrayList<EmotionText> list = new ArrayList<>(listData.list);
            bundle.putParcelableArrayList(EXTRA_EMOTION_TEXT_LIST, list);
            bundle.putParcelable(EXTRA_EMOTION_TEXT_LIST_HEADER, listData.header);
        }
        return bundle;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPosterEditViewModel = VmProviders.of(getActivity()).get(PosterEditViewModel.class);
        mRvEmotionTextList = view.findViewById(R.id.recycler_view);
        mRefreshLayout = view.findViewById(R.id.refresh_layout);

        // Grid geometry in pixels. At a density of 1, padding is 12, columns are 77, itemWidth is
        // 77 * 3 + 12 * 2 = 255 and columnMargin is 255 / 3 = 85.
        final int padding = DensityUtil.dp2px(12.0F);
        final int columnWidth = DensityUtil.dp2px(77.0F);
        final int itemWidth = columnWidth * 3 + padding * 2;
        final int columnMargin = itemWidth / 3;//算上了左右的边距

        // Centers the grid block. On a 360px-wide screen at density 1, the side padding is (360 -
        // 72 - 255) / 2 = 16, using integer division.
        final int halfPadding = (DensityUtil.screenWidth() - DensityUtil.dp2px(72.0F) - itemWidth) / 2;
        mRvEmotionTextList.setPadding(halfPadding, 0, halfPadding, 0);

        // The column count 3 here must match the GridLayoutManager in doBinding and the position <
        // 3 check below; changing one means changing all three.
        final SpaceItemDecoration itemDecoration = SpaceItemDecoration.createGridLayoutDecoration(0, 3, padding, padding, columnWidth, columnMargin);
        mRvEmotionTextList.addItemDecoration(itemDecoration);

        final int itemGap = DensityUtil.dp2px(8.0F);
        // Adds the 8dp gap only on the top side, and only while position is below 3 (the column
        // count), so only above the first row. Every other case returns 0.
        SpaceItemDecoration itemDecoration2 = new SpaceItemDecoration(0, SpaceItemDecoration.SIDE_TOP, new SpaceItemDecoration.ItemDecorationProvider() {
            @Override
            public int itemDecorationSize(int side, int position, int index) {
                if (position < 3) {
                    if (side == SpaceItemDecoration.SIDE_TOP) {
                        return itemGap;
                    }
                }
                return 0;
            }
        });
        mRvEmotionTextList.addItemDecoration(itemDecoration2);

        // Registers the list for exposure tracking; onDestroyView removes it again.
        addExposureViewContainer(mRvEmotionTextList);

        // Runs after mPosterEditViewModel is fetched, because the item binder and the click
        // handler capture it.
        doBinding();

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Links the pull-to-refresh layout to the view model's loading state. The cast holds
        // because EmotionTextListViewModel extends ListPageViewModel, and mRefreshLayout is
        // already set by onViewCreated.
        new SmartRefreshComponent(mRefreshLayout, getViewDelegate(), (ListPageViewModel<?>) vm()).bindLoadingState();
    }

    @Override
    protected void onPageInit() {
        super.onPageInit();

        // The category id must reach the view model before anything calls model(), since the page
        // model is created once with the id current at that time.
        vm().setEmotionTextCategoryId(getArgumentsSafe().getInt(EXTRA_EMOTION_TAB_ID));

        // 预加载数据，可能为 null
        ArrayList<EmotionText> emotionTextList = getArgumentsSafe().getParcelableArrayList(EXTRA_EMOTION_TEXT_LIST);
        ListData.Header header = getArgumentsSafe().getParcelable(EXTRA_EMOTION_TEXT_LIST_HEADER);
        // The preload is reused only when both the list and the header are present; if either one
        // is missing, a refresh is used instead.
        if (header == null || emotionTextList == null) {
            // 预加载数据不可用，重新加载
            vm().refresh();
        } else {
            // 设置预加载数据
            ListData<EmotionText> listData = new ListData<>();
            listData.header = header;
            listData.list = emotionTextList;
            vm().initListData(listData);
        }
    }

    /**
     * Builds the grid binding from one item binder, a click handler that adds a text element, and
     * the initial list read from the arguments.
     */
    private void doBinding() {
        final int tabId = getArgumentsSafe().getInt(EXTRA_EMOTION_TAB_ID);
        mRvEmotionTextList.setLayoutManager(new GridLayoutManager(this.getContext(), 3));
        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRvEmotionTextList)
                .addItemBinder(new EmotionTextItemBinder(mPosterEditViewModel, tabId))
                .setClickHandler("", new ListItemViewEventHandler() {
                    @Override
                    public void onListItemViewEvent(String event, int position, Object data, Object extra, Object view) {
                        handleClick(event, position, (EmotionText) data, extra, view);
                    }

                    public void handleClick(String event, int position, EmotionText item, Object extra, Object view) {
                        TextData textData = TextData.newTextData(new TextData.Configurer() {
                            @Override
                            public void onConfigureTextData(TextData textData) {
                                if (textData.font == null) {
                                    textData.font = new TextData.Font();
                                }
                                // Font size is stored as a fraction of screen width: 30dp at
                                // density 1 on a 360px screen gives 30 / 360 ≈ 0.083.
                                float defaultSize = DensityUtil.dp2px(30.0F) * 1f / DensityUtil.screenWidth();
                                textData.font.size = defaultSize;
                                // The editable text is set first so its length can size the
                                // element. With 5 characters, the position strategy is asked for a
                                // slot about 5 * 0.083 ≈ 0.42 wide and 0.083 tall.
                                textData.emotionEditableText(EmotionTextManager.toEditableText(item));
                                String text = textData.emotionEditableText().getText();
                                PointF point = mPosterEditViewModel.getElementPositionStrategy().nextPosition(text.length() * defaultSize, defaultSize);
                                textData.x = point.x;
                                textData.y = point.y;

                                // The click event carries the preset id, the tab id as its type,
                                // source 3 and the draft parameters, the same fields the binder's
                                // exposure event sends.
                                StatUtil.newEvent("edit_page", "emotiontext_click")
                                        .putAll(PosterStatManager.getDraftParams(mPosterEditViewModel.getPosterDraftInfo()))
                                        .put("emotiontext_id", String.valueOf(item.id))
                                        .put("emotiontext_type", String.valueOf(tabId))
                                        .put("emotiontext_source", String.valueOf(3))
                                        .send();

                            }

                        });
                        // Adding the configured element to the editor view model is what places
                        // the text; the list itself is left unchanged.
                        mPosterEditViewModel.addPosterElement(textData);
                    }
                })
                .build();
        // Binds the same preloaded list that onPageInit hands to the view model, so the grid shows
        // it at once; without a preload, an empty list is bound.
        List<EmotionText> dataList = getArgumentsSafe().getParcelableArrayList(EXTRA_EMOTION_TEXT_LIST);
        if (dataList == null) {
            dataList = Collections.emptyList();
        }
        vm().bind("dataList", dataList, binding);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registration made in onViewCreated so exposure tracking no longer refers to
        // this destroyed view.
        removeExposureViewContainer(mRvEmotionTextList);
    }

    @Override
    public void onErrorClick(View view) {
        super.onErrorClick(view);
        // Both the error state and the empty state retry by calling refresh on the list view
        // model.
        vm().refresh();
    }

    @Override
    public void onEmptyClick(View view) {
        super.onEmptyClick(view);
        vm().refresh();
    }

    @Override
    protected void onLoadingViewShown(View loadingView) {
        super.onLoadingViewShown(loadingView);
        // fix margin
        LottieAnimationView lottieAnimationView = StateViewFinder.findProgressLottie(loadingView);
        // The layout params are cast to the parent's type, so the -50dp top margin is applied only
        // when the parent is a FrameLayout; otherwise the view keeps its margins.
        if (lottieAnimationView.getParent() instanceof FrameLayout) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) lottieAnimationView.getLayoutParams();
            layoutParams.topMargin = -DensityUtil.dp2px(50.0F);
            lottieAnimationView.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void onErrorViewShown(View errorView) {
        super.onErrorViewShown(errorView);
        // fix margin
        View ve = StateViewFinder.findErrorButton(errorView);
        // Same guard as for the loading view: the margin is changed only under a LinearLayout
        // parent, where the cast is valid.
        if (ve.getParent() instanceof LinearLayout) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ve.getLayoutParams();
            layoutParams.topMargin = -DensityUtil.dp2px(50.0F);
            ve.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void onEmptyViewShown(View emptyView) {
        super.onEmptyViewShown(emptyView);
        // fix margin
        View ve = StateViewFinder.findEmptyTextView(emptyView);
        // Same LinearLayout guard as for the error view, applied to the empty-state text.
        if (ve.getParent() instanceof LinearLayout) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ve.getLayoutParams();
            layoutParams.topMargin = -DensityUtil.dp2px(50.0F);
            ve.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.layout_common_smart_refresh_list;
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
     * Binds each EmotionText cell. onBindItemView wires two value bindings and an exposure hook,
     * and onBindItemData pushes the item into both bindings by their keys and reports an exposure.
     */
    private static class EmotionTextItemBinder extends BaseItemBinder<EmotionText> {

        /**
         * Kept so that every exposure event can send the tab id as emotiontext_type.
         */
        private PosterEditViewModel posterEditViewModel;
        private int tabId;

        public EmotionTextItemBinder(PosterEditViewModel viewModel, int tabId) {
            posterEditViewModel = viewModel;
            this.tabId = tabId;
        }

        /**
         * 单个苦子项绑定
         */
        @Override
        protected void onBindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
            // This string key must match the one in onBindItemData; setting data under it runs
            // bindPreview on the item view.
            ValueBinding valueBinding = new ValueBinding<View, Object>(itemViewBinding.getItemView(),
                    (view, o) -> bindPreview(itemViewBinding, view, (EmotionText) o));
            itemViewBinding.bind("key_emotion_text_preview", valueBinding);

            ValueBinding bgBinding = new ValueBinding<View, Object>(
                    itemViewBinding.getView(R.id.ll_container),
                    (view, value) -> applyBackground(view, (EmotionText) value));
            // Keyed by the container's view id, which onBindItemData also uses, so the background
            // follows whichever item is bound.
            itemViewBinding.bind(R.id.ll_container, bgBinding);
            // Exposure callbacks from EditIdUpdate go through the same reportExposure as normal
            // binds, with the data cast to EmotionText.
            EditIdUpdate.bindExposure(itemViewBinding, new EditIdUpdate.OnExposureListener() {
                @Override
                public void exposure(Object data, View itemView, int position) {
                    onExposure((EmotionText) data, itemView, position);
                }

                public void onExposure(EmotionText text, View itemView, int position) {
                    reportExposure(itemView, text, position);
                }

            });

        }

        private static void bindPreview(RecyclerViewBinding.ItemViewBinding itemViewBinding, View rootView, final EmotionText emotionText) {
            ImageView imageView = (ImageView) itemViewBinding.getView(R.id.iv_emotion_text);
            TextView textView = (TextView) itemViewBinding.getView(R.id.tv_emotion_text);

            // Recycled views may have either child visible, so each branch sets both visibilities.
            // A non-empty icon shows the image; otherwise the text is rendered as a spannable.
            if (!TextUtils.isEmpty(emotionText.icon)) {
                imageView.setVisibility(View.VISIBLE);
                textView.setVisibility(View.GONE);

                // The image URL is limited to 70dp through OssImageUrl.withMaxSize before Glide
                // loads it.
                Glide.with(imageView)
                        .load(OssImageUrl.withMaxSize(emotionText.icon, DensityUtil.dp2px(70.0F)))
                        .override(Integer.MIN_VALUE)
                        .into(imageView);
            } else {
                imageView.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                EmotionEditableText editableText = EmotionTextManager.toSingleEditableText(emotionText);
                CharSequence spannable = EmotionTextManager.getInstance().buildSpannable(editableText);
                textView.setText(spannable);
            }

        }

        private static void applyBackground(View view, EmotionText emotionText) {
            // Falls back to this default when the item has no color string or Color.parseColor
            // rejects it. The exception is only logged, so a bad value does not stop the bind.
            int bgColor = Color.parseColor("#9AA297");
            if (!TextUtils.isEmpty(emotionText.bgColor)) {
                try {
                    bgColor = Color.parseColor(emotionText.bgColor);
                } catch (Exception e) {
                    Logger.d(Log.getStackTraceString(e));
                }
            }
            // A new drawable is built on every bind, so cells never share a background object.
            view.setBackground(DrawableUtils.createSolidDrawable(bgColor, DensityUtil.dp2px(8.0F)));
        }

        /**
         * head、foot、section 绑定，返回null表示无
         */
        @Override
        @Nullable
        public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
            return null;
        }

        @Override
        public int getLayoutResId() {
            return R.layout.item_emotion_text;
        }

        /**
         * 单个苦子项每条消息的绑定
         */
        @Override
        protected void onBindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemDataBinding, EmotionText emotionText, int position) {
            itemDataBinding.setData("key_emotion_text_preview", emotionText);
            itemDataBinding.setData(R.id.ll_container, emotionText);
            // Reports on every bind, so a position that is bound again is reported again.
            reportExposure(itemDataBinding.getItemView(), emotionText, position);
        }

        private void reportExposure(View itemView, EmotionText emotionText, int position) {
            HashMap<String, String> params = new HashMap<>();
            params.put("emotiontext_id", String.valueOf(emotionText.id));
            params.put("emotiontext_type", String.valueOf(tabId));
            params.put("emotiontext_source", String.valueOf(3));
            params.putAll(PosterStatManager.getDraftParams(posterEditViewModel.getPosterDraftInfo()));
            AdStatReporter.reportShow(emotionText, itemView, "emotiontext_page", position, "emotiontext_show", params);
        }
    }
}
