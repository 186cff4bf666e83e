/*
 * Shows a horizontal list of text sayings and, below it, a horizontal list of emotion-text groups,
 * each managed by TextSayingViewModel through value bindings. The activity-scoped
 * PosterEditViewModel is the other side. Its ids decide when the sayings reload, its editable-text
 * map fills the emotion groups, and its events select a saying or refresh or hide the groups. In
 * turn this fragment forwards the view model's replace event to it and keeps its original-photo
 * view visible exactly when the emotion list is hidden. Views are sized and bound in
 * onViewCreated, and the state view click binder is attached later in onActivityCreated.
 */
package com.gallavik.pin.module.text;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.BaseItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;
import cn.uc.android.lib.valuebinding.mvvm.VmProviders;

import com.au.utils.collection.CollectionUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.evroza.android.poster.PosterElement;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.guide.GuideTargetHolder;
import com.draratro.android.log.AppLogger;
import com.draratro.android.app.AppContext;
import com.melbelio.easylib.base.vm.ValueObserver;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.lib.base.component.StateViewBinder;
import com.gallavik.pin.module.edit.poster.PosterEditViewModel;
import com.gallavik.pin.module.text.emotion.EmotionTextGroup;
import com.gallavik.pin.module.text.emotion.EmotionTextManager;
import com.gallavik.pin.module.text.pojo.EmotionText;
import com.gallavik.pin.module.text.pojo.TextSaying;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class TextSayingFragment
        extends WeltezoBaseFragment<TextSayingViewModel> {

    private PosterEditViewModel mPosterEditViewModel;
    private RecyclerView mRvTextSaying;
    private RecyclerView mRvEmotionText;

    @Override
    public void onPageShow() {
        super.onPageShow();
        AppLogger.debug("onPageShow~~");
        // The banner flag is copied from the poster view model each time the page is shown, not
        // only on first load.
        vm().setFromBannerUseEmotionText(mPosterEditViewModel.isFromBannerUseEmotionText());
        final int sentenceId = mPosterEditViewModel.getSentenceId();
        final long emotionId = mPosterEditViewModel.getEmotionId();
        final long sceneId = mPosterEditViewModel.getSceneId();
        final long hashTagId = mPosterEditViewModel.getHashTagId();

        AppLogger.debug("sentenceId = " + sentenceId + ",emotionId = " + emotionId + " ,sceneId = " + sceneId + " ,hashTagId = " + hashTagId);

        // Reload only when the emotion id or the sentence id differs. If only sceneId or hashTagId
        // changes, setIds is skipped as well, so the view model keeps the old scene and hashtag
        // ids.
        if (vm().mEmotionId != emotionId
                || vm().mSentenceId != sentenceId) {
            vm().setIds(emotionId, sentenceId, sceneId, hashTagId);
            vm().loadData();
        }

        // Emotion groups are refreshed on every show, whether or not a reload happened.
        Map emotionTextGroupMap = mPosterEditViewModel.getEmotionEditableText();
        AppLogger.debug("当前文字主题有 " + emotionTextGroupMap.size() + "个编辑区域");
        vm().showEmotionTextGroup(emotionTextGroupMap);
    }

    @Override
    public void onPageHide() {
        super.onPageHide();
        // Leaving the page shows the original-photo view again, undoing the hide done when the
        // emotion list became visible.
        mPosterEditViewModel.setViewOriginalPhotoVisibility(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fetched before doBinding, which binds handlers to this view model.
        mPosterEditViewModel = VmProviders.of(getActivity()).get(PosterEditViewModel.class);

        initView(view);
        doBinding();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLogger.debug("onActivityCreated~~");
        setStateViewClickListener(new StateViewBinder(getViewDelegate(), vm()));
    }

    private void initView(@NonNull View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // The panel height is fixed at 210dp, whatever the layout file gives.
        layoutParams.height = DensityUtil.dpToPx(210f);
        view.setLayoutParams(layoutParams);

        // State views 1 and 2 get a 60dp top margin and view 3 gets 30dp; changeViewTopMargin
        // changes nothing when the parent is not a FrameLayout.
        changeViewTopMargin(getViewDelegate().getStateView(1), DensityUtil.dpToPx(60f));
        changeViewTopMargin(getViewDelegate().getStateView(2), DensityUtil.dpToPx(60f));
        changeViewTopMargin(getViewDelegate().getStateView(3), DensityUtil.dpToPx(30f));

        mRvTextSaying = view.findViewById(R.id.rv_text_saying);
        mRvEmotionText = view.findViewById(R.id.rv_emotion_text);

        // The emotion list is registered with addExposureViewContainer; its group containers are
        // added and removed again in doEmotionTextBinding.
        addExposureViewContainer(mRvEmotionText);
    }

    private void changeViewTopMargin(View parentView, int topMargin) {
        // The cast to FrameLayout.LayoutParams is valid only when the parent is a FrameLayout, so
        // other parents keep their margins.
        if (parentView.getParent() instanceof FrameLayout) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)
                    parentView.getLayoutParams();
            layoutParams.topMargin = topMargin;
            parentView.setLayoutParams(layoutParams);
        }
    }

    private void doBinding() {
        mPosterEditViewModel.bindVmEventHandler("vm_event_select_text_element", new VmEventHandler<PosterElement>() {
            @Override
            public void onEvent(PosterElement element) {
                int sentenceId = element.getData().sentenceId;
                // getAndSet(true) returns the previous flag and sets it. While the flag is false,
                // the element's sentenceId goes only to AppContext.toastIfConditionMet with the
                // check sentenceId <= 0. Once the flag is true, selectOrAppendTextSaying gets the
                // id.
                boolean isUserSelectElement = vm().mUserSelectElement.getAndSet(true);
                AppLogger.debug("mLastSelectTextSaying = " + vm().mLastSelectTextSaying);
                if (isUserSelectElement) {
                    vm().selectOrAppendTextSaying(sentenceId);
                } else {
                    AppContext.toastIfConditionMet(() -> sentenceId <= 0, "文字主题ID小于等于0");
                }
            }
        });

        // The lambda gives position 0 a 14dp left gap, every item a 5dp right gap and 0 otherwise.
        // Item 0 thus gets 14dp plus 5dp, item 3 gets 0dp plus 5dp.
        final int itemSpacing = DensityUtil.dpToPx(14f);
        final int firstItemSpacing = DensityUtil.dpToPx(5f);
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(
                -1,
                6,
                (side, position, index) -> {
                    if (position == 0 && side == SpaceItemDecoration.SIDE_LEFT) {
                        return itemSpacing;
                    } else if (side == SpaceItemDecoration.SIDE_RIGHT) {
                        return firstItemSpacing;
                    } else {
                        return 0;
                    }
                }
        );

        mRvTextSaying.addItemDecoration(spaceItemDecoration);
        mRvTextSaying.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRvTextSaying)
                .addItemBinder(new TextSayingItemBinder(vm()))
                .setClickHandler("view_click_text_saying", vm())
                .build();
        // The list is bound under "key_text_saying", and clicks are sent to the view model under
        // "view_click_text_saying".
        vm().bind("key_text_saying", binding);

        // The poster replaces its text element first, and only then is the saying marked selected
        // in this list.
        vm().bindVmEventHandler("vm_event_replace_text", new VmEventHandler<TextSaying>() {
            @Override
            public void onEvent(TextSaying textSaying) {
                mPosterEditViewModel.replaceTextElement(textSaying);
                vm().selectTextSaying(textSaying);
            }
        });

        vm().bindVmEventHandler("vm_event_download_text_saying_failure",
                new VmEventHandler<Object>() {
                    @Override
                    public void onEvent(Object obj) {
                        ToastUtils.showShort("文字样式下载失败...");
                    }
                });

        // Scrolls to the index sent by the view model and does nothing if the list has no layout
        // manager.
        vm().bindVmEventHandler("vm_event_scroll_to", (VmEventHandler<Integer>) integer -> {
            RecyclerView.LayoutManager layoutManager = mRvTextSaying.getLayoutManager();
            if (layoutManager != null) {
                layoutManager.scrollToPosition(integer);
            }
        });

        // After a saying is selected, the emotion groups are rebuilt from the poster's current
        // editable-text map.
        vm().bindVmEventHandler("vm_event_select_text_saying", new VmEventHandler<Object>() {
            @Override
            public void onEvent(Object o) {
                Map emotionTextGroupMap = mPosterEditViewModel.getEmotionEditableText();
                AppLogger.debug("当前文字主题有 " + emotionTextGroupMap.size() + "个编辑区域");
                vm().showEmotionTextGroup(emotionTextGroupMap);
            }
        });

        doEmotionTextBinding();
    }

    private void doEmotionTextBinding() {
        final int itemSpacing = DensityUtil.dpToPx(9f);
        // The lambda returns 9dp for any side and position it is asked about.
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(0,
                SpaceItemDecoration.SIDE_RIGHT, (side, position, index) -> itemSpacing);

        mRvEmotionText.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mRvEmotionText.addItemDecoration(spaceItemDecoration);

        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRvEmotionText)
                .addItemTypeWithTeller(R.layout.layout_text_emoiton_clear, new RecyclerViewBinding.ItemViewBinder() {
                                           @Override
                                           public void onBindView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
                                               DrawableUtils.roundCorners(itemViewBinding.getView(R.id.iv_emotion_text_clear));
                                               itemViewBinding.getItemView().setOnClickListener(this::onClearClick);
                                           }

                                           private void onClearClick(View v) {
                                               vm().clearEmotionText();
                                           }
                                       },
                        new RecyclerViewBinding.ItemDataBinder<Object>() {
                            @Override
                            public void onBindData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding dataBinding, Object data, int position) {

                            }
                        }, new RecyclerViewBinding.ItemDataTypeTeller() {
                            @Override
                            public boolean isDataForCurrentItem(Object data) {
                                return EmotionTextGroup.TAG.equals(data);
                            }
                        }
                )
                .addItemBinder(new EmotionTextGroupItemBinder(1,
                                (emotionTextGroup, itemPosition, emotionText) -> {
                                    AppLogger.debug("emotionTextGroup = " + emotionTextGroup + ",itemPosition = " +
                                            itemPosition + ",emotionText = " + emotionText);
                                    vm().selectEmotionText(emotionTextGroup, itemPosition, emotionText);
                                },
                                new EmotionTextGroupItemBinder.ViewBindingListener() {
                                    @Override
                                    public void onBindView(ViewGroup container) {
                                        addExposureViewContainer(container);
                                    }

                                    @Override
                                    public void onDetachViews(List<ViewGroup> detachContainers) {
                                        // A null or empty detach list is skipped.
                                        if (!CollectionUtil.isEmpty((Collection) detachContainers)) {
                                            for (ViewGroup container : detachContainers) {
                                                removeExposureViewContainer(container);
                                            }
                                        }
                                    }
                                })

                )
                .build();

        vm().bind("key_emotion_text", binding);

        // The poster's original-photo view always takes the opposite of this value: true shows the
        // emotion list and hides that view, false removes the list with GONE and shows it.
        vm().bind("key_emotion_text_visibility", new ValueObserver<Boolean>() {
            @Override
            protected void onChanged(Boolean visible) {
                if (visible) {
                    mRvEmotionText.setVisibility(View.VISIBLE);
                } else {
                    mRvEmotionText.setVisibility(View.GONE);
                }
                mPosterEditViewModel.setViewOriginalPhotoVisibility(!visible);
            }
        });

        // Same refresh as on page show, triggered by the poster view model.
        mPosterEditViewModel.bindVmEventHandler("vm_event_update_text_saying_emotion_text",
                new VmEventHandler<Object>() {
                    @Override
                    public void onEvent(Object o) {
                        Map emotionTextGroupMap = mPosterEditViewModel.getEmotionEditableText();
                        AppLogger.debug("当前文字主题有 " + emotionTextGroupMap.size() + "个编辑区域");
                        vm().showEmotionTextGroup(emotionTextGroupMap);
                    }
                });

        // Hides the list and shows the original-photo view directly, without changing
        // "key_emotion_text_visibility".
        mPosterEditViewModel.bindVmEventHandler("vm_event_hide_text_saying_emotion_text",
                new VmEventHandler<Object>() {
                    @Override
                    public void onEvent(Object o) {
                        mRvEmotionText.setVisibility(View.GONE);
                        mPosterEditViewModel.setViewOriginalPhotoVisibility(true);
                    }
                });


    }


    @Override
    protected String customPageName() {
        return "text_saying";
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
    protected int getContentLayoutResId() {
        return R.layout.fragment_text_saying;
    }


    private static class TextSayingItemBinder extends BaseItemBinder<TextSaying> {

        /**
         * Color.parseColor throws on a malformed bgColor. Any throwable here falls back to the
         * bg_item_element background, and the icon is then loaded at its original size.
         */
        private static void bindIcon(ImageView imageView, TextSaying textSaying) {
            try {
                ViewUtils.setBackgroundKeepPadding(imageView,
                        new ColorDrawable(Color.parseColor(textSaying.bgColor)));
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                AppLogger.warn("Invalid color", textSaying.bgColor);
                imageView.setBackgroundResource(R.drawable.bg_item_element);
            }


            Glide.with(imageView)
                    .load(textSaying.icon)
                    .override(Target.SIZE_ORIGINAL)
                    .into(imageView);
        }

        /**
         * true shows the bg_select_res background and false removes the background altogether.
         */
        private static void bindSelection(View view, Boolean select) {
            if (select) {
                view.setBackgroundResource(R.drawable.bg_select_res);
            } else {
                view.setBackground(null);
            }
        }

        /**
         * The view is hidden when emotionText is null or its first resource path is empty.
         * Otherwise it is made visible, and its text is replaced only when at least one image span
         * comes back.
         */
        private static void bindEmotionText(TextView textView, EmotionText emotionText) {
            if (emotionText == null) {
                textView.setVisibility(View.GONE);
                return;
            }
            List<String> paths = EmotionTextManager
                    .getInstance()
                    .getResourcePaths(emotionText);
            String path = CollectionUtil.getFirst(paths);
            if (TextUtils.isEmpty(path)) {
                textView.setVisibility(View.GONE);
                return;
            }
            textView.setVisibility(View.VISIBLE);
            List<ImageSpan> imageSpans = EmotionTextManager.getInstance().createImageSpans(paths,
                    emotionText.transformColor, true
            );

            if (imageSpans.size() != 0) {
                try {
                    // Only the first character is kept and covered by the first span, so "ab"
                    // becomes "a" shown as the image. An empty text throws here, which hides the
                    // view and logs the error.
                    String text = emotionText.text.substring(0, 1);
                    SpannableStringBuilder ssb = new SpannableStringBuilder(text);
                    ssb.setSpan(imageSpans.get(0), 0, 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.setText(ssb);
                } catch (Throwable e) {
                    textView.setVisibility(View.GONE);
                    AppLogger.error(Log.getStackTraceString(e));
                }

            }

        }

        /**
         * Used in bindItemData to look up the emotion text for a saying and to check for the first
         * emotion-text saying.
         */
        private TextSayingViewModel viewModel;

        public TextSayingItemBinder(TextSayingViewModel viewModel) {
            this.viewModel = viewModel;
        }

        @Override
        public int getLayoutResId() {
            return R.layout.item_text_saying;
        }

        @Nullable
        @Override
        public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
            return null;
        }

        @Override
        protected void bindItemView(
                RecyclerView recyclerView,
                RecyclerViewBinding.ItemViewBinding itemViewBinding) {
            // The id and string keys bound here must match the keys that bindItemData sets data
            // under, or the values never reach these views.
            itemViewBinding.bind(R.id.iv_text_saying,
                    new ValueBinding<>(itemViewBinding.getView(R.id.iv_text_saying),
                            TextSayingItemBinder::bindIcon)
            );

            itemViewBinding.bind("key_select_item", new ValueBinding<>(itemViewBinding.getView(R.id.layout_selected),
                    TextSayingItemBinder::bindSelection));

            // Rounds the emotion icon's corners to 18dp once, when the item view is bound rather
            // than per data item.
            DrawableUtils.roundCorners(itemViewBinding.getView(R.id.emotion_icon), DensityUtil.dpToPx(18f));

            itemViewBinding.bind(R.id.emotion_icon,
                    new ValueBinding<>(itemViewBinding.getView(R.id.emotion_icon),
                            TextSayingItemBinder::bindEmotionText));
        }

        @Override
        protected void bindItemData(RecyclerView recyclerView,
                                    RecyclerViewBinding.ItemDataBinding dataBinding,
                                    TextSaying data,
                                    int position) {
            dataBinding.setData(R.id.iv_text_saying, data);
            // Drives bindSelection through the "key_select_item" key bound in bindItemView.
            dataBinding.setData("key_select_item", data.selected);
            dataBinding.setData(R.id.emotion_icon, viewModel.getEmotionText(data.id()));
            // A GuideTargetHolder for the anchor view is posted to the default EventBus on every
            // bind for which the view model reports this saying as the first emotion-text saying.
            if (viewModel.isFirstEmotionTextSaying(data)) {
                EventBus.getDefault()
                        .post(new GuideTargetHolder(dataBinding.getView(R.id.anchor_view)));
            }
        }
    }


}
