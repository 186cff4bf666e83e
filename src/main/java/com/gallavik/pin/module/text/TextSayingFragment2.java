/*
 * Hosts a two-tab dialog over the poster held in the activity-scoped PosterEditViewModel: a
 * text-style list and an emotion-text list. A pick in the text-style list reaches
 * handleTextSayingSelected, which parses the saying's JSON meta into ElementData and either adds
 * new elements or replaces the unlocked ancestor of the selected element. The fragment listens for
 * poster selection changes so the style list can follow the selected element. TouchDialog passes
 * touches that land on the app bar through to the host activity. onCreateDialog runs before
 * onViewCreated, which builds the views, then the tab controller, then the selection listener, in
 * that order.
 */
package com.gallavik.pin.module.text;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.uc.android.lib.valuebinding.mvvm.VmProviders;

import com.au.utils.collection.CollectionUtil;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.reflect.TypeToken;
import com.evroza.android.poster.GroupElement;
import com.evroza.android.poster.Poster;
import com.evroza.android.poster.PosterElement;
import com.evroza.android.poster.StickerElement;
import com.evroza.android.poster.model.ElementData;
import com.evroza.android.poster.model.ElementType;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.utils.GsonListStore;
import com.statusbar.util.StatusBarUtil;
import com.melbelio.easylib.base.view.FragmentController;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseDialogFragment;
import com.gallavik.pin.module.edit.poster.PosterEditViewModel;
import com.gallavik.pin.module.edit.poster.pojo.RecommendTextSaying;
import com.gallavik.pin.utils.PosterStatManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TextSayingFragment2 extends WeltezoBaseDialogFragment implements Poster.ElementSelectListener {
    private PosterEditViewModel mPosterEditViewModel;
    /**
     * Created in onCreateDialog, so it exists by the time initView gives it the app bar as anchor.
     */
    private TouchDialog mTouchDialog;
    private ImageView mIvStyle;
    private TextView mTvStyle;
    private ImageView mIvEmotionText;
    private TextView mTvEmotionText;
    private FragmentController mFragmentController;
    /**
     * Set for the whole replace branch of handleTextSayingSelected; while true, onElementSelect
     * does nothing, so selection callbacks fired during the remove-and-add are ignored.
     */
    private boolean isReplacing;
    /**
     * Compared by reference only in the replace branch, so picking the same saying object again
     * while an element is selected does nothing.
     */
    private RecommendTextSaying mLastAddOrReplaceTextSaying;
    /**
     * Position of the last single element added, in the same units as ElementData width and
     * height; the pair (0, 0) means nothing has been placed yet, and a replace resets it to that.
     */
    private float mLastAddElementX = 0f;
    private float mLastAddElementY = 0f;

    public static TextSayingFragment2 newInstance() {
        return new TextSayingFragment2();
    }

    /**
     * Keeps the text-style list in step with the poster's current selection, unless a replace is
     * in progress.
     */
    @Override
    public void onElementSelect(PosterElement posterElement) {
        if (isReplacing) {
            return;
        }
        Fragment fragment = mFragmentController.getOrCreateFragment(FragmentTag.TEXT_STYLE);
        if (fragment instanceof RecommendTextSayingListFragment) {
            RecommendTextSayingListFragment recommendTextSayingListFragment = (RecommendTextSayingListFragment) fragment;
            recommendTextSayingListFragment.updateSelectElement(mPosterEditViewModel.getPoster());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // initView must run before initFragmentController, because the controller's first
        // switchTag call recolors the tab views that initView looks up.
        super.onViewCreated(view, savedInstanceState);
        mPosterEditViewModel = VmProviders.of(getActivity()).get(PosterEditViewModel.class);
        initView(view);
        initFragmentController();
        addSelectElementListener();
    }

    /**
     * Registers both tab fragments under FragmentTag keys, gives the text-style fragment the
     * editor's emotion and hash tag ids as arguments, then shows the text-style tab first.
     */
    private void initFragmentController() {
        mFragmentController = new FragmentController(R.id.fragment_container,
                getChildFragmentManager());
        mFragmentController.addFragment(FragmentTag.TEXT_STYLE, RecommendTextSayingListFragment.class);
        mFragmentController.addFragment(FragmentTag.EMOTION_TEXT, EmotionTextFragment.class);
        {
            Bundle bundle = new Bundle();
            bundle.putLong("arg_emotion_id", mPosterEditViewModel.getEmotionId());
            bundle.putLong("arg_hash_tag_id", mPosterEditViewModel.getHashTagId());
            mFragmentController.setFragmentArguments(FragmentTag.TEXT_STYLE, bundle);
        }

        // When the text-style fragment is created it gets the current poster selection and its
        // picks are routed to handleTextSayingSelected; the emotion-text fragment gets no such
        // wiring here.
        mFragmentController.setOnFragmentCreateListener(new FragmentController.OnFragmentCreateListener() {
            @Override
            public void onFragmentCreate(String tag, Fragment fragment) {
                if (FragmentTag.TEXT_STYLE.equals(tag)) {
                    RecommendTextSayingListFragment textStyleFragment = (RecommendTextSayingListFragment) fragment;
                    textStyleFragment.updateSelectElement(mPosterEditViewModel.getPoster());
                    textStyleFragment.setOnTextSayingSelectListener(new RecommendTextSayingListFragment.OnTextSayingSelectListener() {
                        @Override
                        public void onTextSayingSelected(RecommendTextSaying saying) {
                            TextSayingFragment2.this.handleTextSayingSelected(saying);
                        }
                    });
                }
            }
        });
        // Sends one stat event when a known tab is shown; any other tag leaves action null and
        // nothing is sent.
        mFragmentController.setOnFragmentChangeListener(new FragmentController.OnFragmentChangeListener() {
            @Override
            public void onFragmentShow(Fragment fragment) {
                String action = null;
                String tag = mFragmentController.getFragmentTag(fragment);
                if (FragmentTag.TEXT_STYLE.equalsIgnoreCase(tag)) {
                    action = "textstyle_click";
                } else if (FragmentTag.EMOTION_TEXT.equalsIgnoreCase(tag)) {
                    action = "emotiontab_click";
                }
                if (!TextUtils.isEmpty(action)) {
                    StatUtil.event("edit_page", action)
                            .params(PosterStatManager.createStatParams(mPosterEditViewModel.getPosterDraftInfo(),
                                    mPosterEditViewModel.getPoster()))
                            .send();
                }
            }

            @Override
            public void onFragmentHide(Fragment fragment) {
            }
        });
        switchTag(FragmentTag.TEXT_STYLE);
    }

    /**
     * Applies one picked saying to the poster. It returns early, with a log and a debug-only
     * toast, when the saying, view model, poster, meta or parsed list is missing; parse and insert
     * errors are caught and shown as a toast.
     */
    private void handleTextSayingSelected(RecommendTextSaying recommendTextSaying) {
        if (recommendTextSaying == null || mPosterEditViewModel == null) {
            AppLogger.error("handleTextSayingSelected error: recommendTextSaying或者mPosterEditViewModel为空");
            if (AppContext.isDebug()) {
                ToastUtils.showShort("recommendTextSaying或者mPosterEditViewModel为空");
            }
            return;
        }
        Poster poster = mPosterEditViewModel.getPoster();
        if (poster == null) {
            AppLogger.error("poster is null");
            if (AppContext.isDebug()) {
                ToastUtils.showShort("poster为空");
            }
            return;
        }
        PosterElement selectedElement = poster.getSelectedElement();
        // Start time for the parse duration logged before each element is inserted.
        long t1 = System.currentTimeMillis();

        // 没有选中元素、选中元素类型为 1 或所属元素只含贴纸时，走添加流程
        // 其他情况走替换流程
        if (selectedElement == null
                || selectedElement.getData().type == ElementType.IMAGE
                || onlyHasSticker(poster.findUnlockedAncestor(selectedElement))) {

            if (TextUtils.isEmpty(recommendTextSaying.meta)) {
                AppLogger.error("add new element error: meta is empty");
                if (AppContext.isDebug()) {
                    ToastUtils.showShort("meta信息为空");
                }
                return;
            }
            try {
                List<ElementData> elementDataList = parseElementList(recommendTextSaying.meta);
                if (CollectionUtil.isEmpty(elementDataList)) {
                    AppLogger.error("add new element error: elementDataList is null");
                    if (AppContext.isDebug()) {
                        ToastUtils.showShort("meta转换对象结果为空");
                    }
                    return;
                }

                // With no selection this is the result of findUnlockedAncestor(null); a
                // sticker-only ancestor is removed first, so the new text takes its place rather
                // than stacking on it.
                PosterElement replaceElement = poster.findUnlockedAncestor(selectedElement);
                if (onlyHasSticker(replaceElement)) {
                    mPosterEditViewModel.removePosterElement(replaceElement);
                }

                // Tags every parsed element as coming from the style list and with the saying's
                // template id, before sorting by z-order and inserting.
                for (ElementData data : elementDataList) {
                    if (data != null) {
                        data.sentenceSource = PosterStatManager.SentenceSource.STYLE;
                        data.textTemplateId = recommendTextSaying.textTemplateId;
                    }
                }
                ElementData.sortByZOrder(elementDataList);
                // Explicit placement is applied only when the meta holds exactly one element;
                // multi-element sayings keep the positions in their meta.
                final int totalCount = elementDataList.size();
                for (ElementData data : elementDataList) {
                    if (data != null) {
                        if (totalCount == 1) {
                            if (mLastAddElementX == 0 && mLastAddElementY == 0) {
                                // The first element is centered: width 0.4 and scale 1 give x = (1
                                // - 0.4) / 2 = 0.3.
                                mLastAddElementX = (1f - data.width * data.scale) / 2;
                                mLastAddElementY = (1f - data.height * data.scale) / 2;
                            } else {
                                // Later adds step down and right from the previous position: with
                                // width 0.4 and scale 1 the offset is 0 + 0.02, so x goes 0.3,
                                // 0.32, 0.34.
                                mLastAddElementX += data.width * (1 - data.scale) / 2 + 0.02f;
                                mLastAddElementY += data.height * (1 - data.scale) / 2 + 0.02f;
                            }
                            data.x = mLastAddElementX;
                            data.y = mLastAddElementY;
                        }
                        AppLogger.info("parse duration: " + (System.currentTimeMillis() - t1));
                        mPosterEditViewModel.addOrReplaceTextSaying(data, recommendTextSaying.resPath);
                    }
                }
            } catch (Exception e) {
                AppLogger.error("add new element error: " + Log.getStackTraceString(e));
                ToastUtils.showShort("添加元素出错");
            }
        } else {
            // Replace branch: the selection is a non-image element whose unlocked ancestor is not
            // sticker-only.
            isReplacing = true;
            PosterElement replaceElement = poster.findUnlockedAncestor(selectedElement);
            if (mLastAddOrReplaceTextSaying == recommendTextSaying) {
                AppLogger.info("replace element is last add element, return");
                isReplacing = false;
                return;
            }

            // Replace uses replaceMeta, not meta, and each early return here clears isReplacing
            // itself.
            if (TextUtils.isEmpty(recommendTextSaying.replaceMeta)) {
                AppLogger.error("replace element error: replaceMeta is null");
                if (AppContext.isDebug()) {
                    ToastUtils.showShort("replaceMeta信息为空");
                }
                isReplacing = false;
                return;
            }

            try {
                List<ElementData> elementDataList = parseElementList(recommendTextSaying.replaceMeta);
                if (CollectionUtil.isEmpty(elementDataList)) {
                    AppLogger.error("replace element error: elementDataList is null");
                    if (AppContext.isDebug()) {
                        ToastUtils.showShort("meta转换对象结果为空");
                    }
                    isReplacing = false;
                    return;
                }
                for (ElementData data : elementDataList) {
                    if (data != null) {
                        data.textTemplateId = recommendTextSaying.textTemplateId;
                    }
                }
                // The old element is removed only after replaceMeta parses to a non-empty list, so
                // a bad or empty replaceMeta leaves the poster unchanged.
                mPosterEditViewModel.removePosterElement(replaceElement);
                ElementData.sortByZOrder(elementDataList);
                final int totalCount = elementDataList.size();
                for (ElementData data : elementDataList) {
                    if (data != null) {
                        // A single replacement element takes the removed element's x and y;
                        // multi-element replacements keep their meta positions.
                        if (totalCount == 1 && replaceElement.getData() != null) {
                            data.x = replaceElement.getData().x;
                            data.y = replaceElement.getData().y;
                        }
                        AppLogger.info("parse duration: " + (System.currentTimeMillis() - t1));
                        mPosterEditViewModel.addOrReplaceTextSaying(data, recommendTextSaying.resPath);
                    }
                }
            } catch (Exception e) {
                AppLogger.error("replace element error: " + Log.getStackTraceString(e));
                ToastUtils.showShort("替换元素出错");
            }
            // Reached after a replace even if it threw, so the next add is centered again.
            mLastAddElementX = 0f;
            mLastAddElementY = 0f;
        }
        // Also reached after a caught exception in either branch, so a failed saying still counts
        // as the last one applied.
        mLastAddOrReplaceTextSaying = recommendTextSaying;
        isReplacing = false;
    }

    /**
     * True for a sticker, or for a non-empty group whose descendants hold no invalid, image or
     * text element; an empty group, null or any other type gives false.
     */
    private boolean onlyHasSticker(PosterElement posterElement) {
        if (posterElement instanceof StickerElement) {
            return true;
        } else if (posterElement instanceof GroupElement) {
            GroupElement groupElement = (GroupElement) posterElement;
            if (CollectionUtil.isEmpty(groupElement.getAllElements())) {
                return false;
            }
            boolean onlySticker = true;
            for (PosterElement element : groupElement.getAllElements()) {
                if (element.getType() == ElementType.INVALID
                        || element.getType() == ElementType.IMAGE
                        || element.getType() == ElementType.TEXT) {
                    onlySticker = false;
                    break;
                } else if (element.getType() == ElementType.GROUP) {
                    onlySticker = onlyHasSticker(element);
                    if (!onlySticker) {
                        break;
                    }
                }
            }
            return onlySticker;
        }
        return false;
    }

    /**
     * Accepts either a JSON array of elements or a single element object. If the list parse
     * throws, the error is reported and the text is parsed as one ElementData wrapped in a list;
     * if that also fails, the exception reaches the caller's catch.
     */
    private List<ElementData> parseElementList(String meta) {
        try {
            Type type = new TypeToken<List<ElementData>>() {
            }.getType();
            return GsonListStore.gson.fromJson(meta, type);
        } catch (Throwable e) {
            e.printStackTrace();
            Poster.getExceptionReporter().reportNormalException(e);
            // A JSON null or empty input can yield a null element here, which the callers' null
            // checks on each item skip.
            ElementData elementData = GsonListStore.gson.fromJson(meta, ElementData.class);
            List<ElementData> list = new ArrayList<>();
            list.add(elementData);
            return list;
        }
    }

    /**
     * Sets the placeholder height once, after the first layout, and wires the confirm button and
     * both tab buttons with throttled clicks.
     */
    private void initView(final View view) {
        final View rootContainer = view.findViewById(R.id.root_container);
        ViewUtils.addOneShotGlobalLayoutListener(rootContainer, new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View placeHolder = view.findViewById(R.id.place_holder);
                ViewGroup.LayoutParams lp = placeHolder.getLayoutParams();
                // Space left for the placeholder: a 2000 px root, 310 dp at 3x density (930 px)
                // and a 75 px status bar give 995 px.
                lp.height = rootContainer.getHeight() - DensityUtil.dp2px(310.0F)
                        - StatusBarUtil.getStatusBarHeight(getContext());
                placeHolder.setLayoutParams(lp);
            }
        });
        AppBarLayout appBarLayout = view.findViewById(R.id.app_bar);
        if (mTouchDialog != null) {
            mTouchDialog.setAnchorView(appBarLayout);
        }
        ViewUtils.setThrottledClickListener(view.findViewById(R.id.iv_confirm), (v) -> TextSayingFragment2.this.dismiss());
        ViewUtils.setThrottledClickListener(view.findViewById(R.id.style), (v) -> {
            switchTag(FragmentTag.TEXT_STYLE);
        });
        ViewUtils.setThrottledClickListener(view.findViewById(R.id.emotion_text), (v) -> {
            switchTag(FragmentTag.EMOTION_TEXT);
        });

        mIvStyle = view.findViewById(R.id.iv_style);
        mTvStyle = view.findViewById(R.id.tv_style);
        mIvEmotionText = view.findViewById(R.id.iv_emotion_text);
        mTvEmotionText = view.findViewById(R.id.tv_emotion_text);
    }

    /**
     * Shows the tab's fragment and gives its icon and label the highlight colors while dimming the
     * other tab; any other tag changes nothing.
     */
    private void switchTag(String tag) {
        if (FragmentTag.EMOTION_TEXT.equals(tag)) {
            mFragmentController.showFragment(FragmentTag.EMOTION_TEXT);
            mTvEmotionText.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text1));
            mIvEmotionText.setColorFilter(ContextCompat.getColor(getContext(), R.color.default_text1));
            mIvEmotionText.setBackgroundResource(R.color.primarytheme1);
            DrawableUtils.roundCorners(mIvEmotionText);

            mTvStyle.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text3));
            mIvStyle.setColorFilter(ContextCompat.getColor(getContext(), R.color.default_text3));
            mIvStyle.setBackgroundResource(R.color.default_background2);
            DrawableUtils.roundCorners(mIvStyle);
        } else if (FragmentTag.TEXT_STYLE.equals(tag)) {
            mFragmentController.showFragment(FragmentTag.TEXT_STYLE);
            mTvStyle.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text1));
            mIvStyle.setColorFilter(ContextCompat.getColor(getContext(), R.color.default_text1));
            mIvStyle.setBackgroundResource(R.color.primarytheme1);
            DrawableUtils.roundCorners(mIvStyle);

            mIvEmotionText.setColorFilter(ContextCompat.getColor(getContext(), R.color.default_text3));
            mTvEmotionText.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text3));
            mIvEmotionText.setBackgroundResource(R.color.default_background2);
            DrawableUtils.roundCorners(mIvEmotionText);
        }
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.fragment_text_saying_2;
    }

    /**
     * Builds the TouchDialog that the view later anchors to the app bar, and stops taps outside
     * the dialog from cancelling it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mTouchDialog = new TouchDialog(getActivity(), getTheme());
        if (transparencyStatusBar()) {
            final View decorView = mTouchDialog.getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // The listener removes itself on the first pre-draw, so the status bar
                            // background is made transparent once.
                            decorView.getViewTreeObserver().removeOnPreDrawListener(this);
                            View statusBarBackground = decorView.findViewById(
                                    android.R.id.statusBarBackground);
                            if (statusBarBackground != null) {
                                statusBarBackground.setBackground(new ColorDrawable(Color.TRANSPARENT));
                            }
                            return true;
                        }
                    });
        }
        mTouchDialog.setCanceledOnTouchOutside(false);
        return mTouchDialog;
    }

    /**
     * Registered only if a poster exists at view creation. dismiss and onDestroyView unregister it.
     */
    private void addSelectElementListener() {
        Poster poster = mPosterEditViewModel.getPoster();
        if (poster != null) {
            poster.addSelectListener(this);
        }
    }

    /**
     * Safe to call before onViewCreated or twice, because both the view model and the poster are
     * null-checked; dismiss and onDestroyView each call it.
     */
    private void removeSelectElementListener() {
        if (mPosterEditViewModel == null) {
            return;
        }
        Poster poster = mPosterEditViewModel.getPoster();
        if (poster != null) {
            poster.removeSelectListener(this);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        removeSelectElementListener();
    }

    @Override
    public void onDestroyView() {
        removeSelectElementListener();
        super.onDestroyView();
    }

    @Override
    public int getTheme() {
        return R.style.TextSaying2DialogStyle;
    }

    /**
     * Source-only marker type; its constants are the tags shared by the fragment controller,
     * switchTag and the stat event mapping.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface FragmentTag {
        String TEXT_STYLE = "text_style";
        String EMOTION_TEXT = "emotion_text";
    }

    @Override
    public void onElementUnSelect(PosterElement posterElement) {

    }

    @Override
    public void onSelectElementClick(PosterElement posterElement) {

    }

    // 触摸落在锚点视图范围内时，把事件交给宿主 Activity 处理
    static class TouchDialog extends Dialog {

        /**
         * Reused buffer for the anchor's position, filled on each touch.
         */
        private int[] screenLocation = new int[2];

        private View anchorView;

        public void setAnchorView(View anchorView) {
            this.anchorView = anchorView;
        }

        public TouchDialog(@NonNull Context context, int themeResId) {
            super(context, themeResId);
        }

        /**
         * A touch inside the anchor's measured bounds, using its window position, goes to the
         * owner activity instead of the dialog; this needs both an owner activity and an anchor,
         * otherwise the dialog handles every touch.
         */
        @Override
        public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
            if (getOwnerActivity() != null && anchorView != null) {
                anchorView.getLocationInWindow(screenLocation);
                int left = screenLocation[0];
                int top = screenLocation[1];
                int right = left + anchorView.getMeasuredWidth();
                int bottom = top + anchorView.getMeasuredHeight();
                // Edges count as inside, so a touch exactly on the anchor's right or bottom edge
                // is also passed to the activity.
                if (ev.getY() >= top && ev.getY() <= bottom && ev.getX() >= left && ev.getX() <= right) {
                    return getOwnerActivity().dispatchTouchEvent(ev);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
    }
}
