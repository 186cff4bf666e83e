/*
 * Runs the app's one-time newbie guides from a process-wide singleton: a hollow overlay around an
 * article target inflated from a ViewStub, anchored guide popups keyed by string, and the
 * first-click-effect video dialog. Whether each guide was shown is stored as a boolean in shared
 * preferences through SpUtils. The foggy popup is the exception and only sets an in-memory flag.
 * Show methods that meet a zero-sized view register a layout listener and call themselves again
 * after layout. Open popups stay in the popups map under their key until their dismiss listener
 * removes them, and animated keys get a floating animator that is cancelled on dismiss.
 */
package com.draratro.android.guide;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import com.au.utils.check.Preconditions;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.SpUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.app.AppContext;
import com.draratro.android.popup.BasePopup;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;

import java.util.HashMap;
import java.util.Map;

public class GuideManager {

    /**
     * These are shared-preferences keys for the persisted shown flags. The first-click-effect key
     * is also written by the dialog fragment.
     */
    public static final String SP_RECOMMEND_ARTICLE_GUIDE_KEY = "recommend_article_guide_shown";

    public static final String SP_ARTICLE_LIKE_GUIDE_KEY = "article_like_guide";

    public static final String SP_NEWBIE_GUIDE_RECOMMEND_TEMPLATE_KEY = "use_recommend_template_guide";

    public static final String SP_NEWBIE_GUIDE_ONE_CLICK_TYPESETTING_KEY = "one_click_typesetting_guide";

    public static final String SP_NEWBIE_GUIDE_FIRST_TIME_CLICK_EFFECT_SHOWN_KEY = "first_time_click_effect_guide";
    private static final String SP_NEWBIE_GUIDE_EMOTION_TEXT_SAYING_KEY = "emotion_text_saying";

    /**
     * Keys for entries in popups. In showGuidePopup they choose which animator runs and which
     * shown flag is recorded.
     */
    private static final String POPUP_ARTICLE_LIKE_GUIDE = "popup_article_like_guide";

    private static final String POPUP_USE_RECOMMEND_TEMPLATE_GUIDE = "popup_use_recommend_template_guide";

    private static final String POPUP_ONE_CLICK_TYPESETTING_GUIDE = "popup_one_click_typesetting_guide";
    public static final String POPUP_USE_FOGGY_EFFECT_GUIDE = "popup_use_foggy_effect_guide";
    public static final String POPUP_FIRST_TIME_CLICK_EFFECT_GUIDE = "popup_first_time_click_effect_guide";

    private static final String POPUP_EMOTION_TEXT_SAYING_GUIDE = "popup_emotion_text_saying_guide";

    /**
     * Open popups by key. An entry is added once its popup is shown and removed by that popup's
     * dismiss listener.
     */
    private Map<String, GuidePopup> popups = new HashMap<>();
    /**
     * There is one floating animator per animated popup key. Each is replaced on every show and
     * cancelled on dismiss.
     */
    private ObjectAnimator templateAnimator;
    private ObjectAnimator oneClickAnimator;
    private ObjectAnimator foggyAnimator;
    /**
     * The last created click-effect dialog. Its isShowing is checked so a second dialog is not
     * created while this one is still up.
     */
    private FirstTimeClickEffectGuideDialogFragment guideFragment;
    /**
     * Set when the foggy popup is shown. It lives only in this singleton's memory, not in
     * preferences.
     */
    private boolean foggyEffectShown;
    private ObjectAnimator emotionAnimator;

    private GuideManager() {
    }

    public static GuideManager getInstance() {
        return ManagerHolder.INSTANCE;
    }

    public boolean isArticleGuideShown() {
        return SpUtils.getBoolean(AppContext.getContext(), SP_RECOMMEND_ARTICLE_GUIDE_KEY, false);
    }

    /**
     * Returns false when either argument is null, the guide was already shown, or the target is
     * laid out but not on screen. Returns true when the overlay is shown or when it is waiting for
     * layout to retry.
     */
    public boolean showArticleGuide(@Nullable ViewStub articleGuideVsStub, @Nullable View targetView) {
        if (articleGuideVsStub == null || targetView == null) {
            return false;
        }
        if (isArticleGuideShown()) {
            return false;
        }
        // The target is not laid out yet, so this retries through showArticleGuide after layout
        // and reports true now.
        if (targetView.getWidth() <= 0 || targetView.getHeight() <= 0) {
            ViewUtils.addOneShotGlobalLayoutListener(targetView,
                    () -> retryShowArticleGuide(articleGuideVsStub, targetView));
            return true;
        }
        // Only a target that ViewUtils.isViewInScreen accepts gets the overlay.
        if (ViewUtils.isViewInScreen(targetView)) {
            articleGuideVsStub.setLayoutResource(R.layout.layout_newbie_main_article_guide);
            // A ViewStub can be inflated only once. The shown flag written below keeps this path
            // from running again.
            View guideRoot = articleGuideVsStub.inflate();
            TextView guideTv = guideRoot.findViewById(R.id.tv_guide_text);
            guideTv.setText("来看超甜的真实恋爱故事，成为恋爱达人");
            TouchThroughHollowFrameLayout hollowFl = guideRoot.findViewById(R.id.fl_hollow);
            // A click on the hollow layout removes the whole overlay.
            hollowFl.setClickListener((boolean inside) -> removeGuideView(guideRoot, inside));
            // The window position is read into the shared locationBuffer and copied out at once,
            // because updatePopupPosition also writes that array.
            targetView.getLocationInWindow(ViewUtils.locationBuffer);
            int targetLeft = ViewUtils.locationBuffer[0];
            int targetTop = ViewUtils.locationBuffer[1];
            Rect targetRect = new Rect();
            targetView.getLocalVisibleRect(targetRect);
            // The hole covers the target's window position and full width but only its visible
            // height. A target at top 900 with a visible height of 120 gets a hole from 900 to
            // 1020.
            hollowFl.setHollowRect(new RectF(targetLeft, targetTop,
                    targetLeft + targetView.getWidth(),
                    targetRect.height() + targetTop));
            View heartRoot = guideRoot.findViewById(R.id.fl_newbie_guide_heart_root);
            // The heart's height is known only after layout, so its margin is set once layout has
            // run.
            ViewUtils.addOneShotGlobalLayoutListener(heartRoot, () -> {
                setHeartTopMargin(heartRoot, targetTop);
            });
            // The flag is written right after inflation, before the user has closed the overlay.
            SpUtils.putBoolean(AppContext.getContext(), SP_RECOMMEND_ARTICLE_GUIDE_KEY, true);
            return true;
        }
        return false;
    }

    private void retryShowArticleGuide(@Nullable ViewStub articleGuideVsStub, @Nullable View targetView) {
        showArticleGuide(articleGuideVsStub, targetView);
    }

    /**
     * Removal runs in a task posted through AppContext instead of inside the click callback.
     */
    private static void removeGuideView(View guideRoot, boolean inside) {
        AppContext.post(() -> {
            detachView(guideRoot);
        });

    }

    /**
     * A null parent means the view is already detached, so nothing is removed.
     */
    private static void detachView(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }

    /**
     * Sets the top margin so that the heart's bottom plus its bottom margin lands on the target's
     * top. With targetTop 800, bottomMargin 20 and height 100 the margin is 680.
     */
    private static void setHeartTopMargin(View heartRoot, int targetTop) {
        MarginLayoutParams params = (MarginLayoutParams) heartRoot.getLayoutParams();
        params.topMargin = targetTop - params.bottomMargin - heartRoot.getHeight();
        heartRoot.setLayoutParams(params);
    }

    /**
     * Marks the like guide shown whenever showPopup returns true, and that includes the case where
     * it is still waiting for layout.
     */
    public boolean showLikeGuide(@Nullable View targetView) {
        if (isLikeGuideShown()) {
            return false;
        }
        if (showPopup(targetView, POPUP_ARTICLE_LIKE_GUIDE,
                R.layout.layout_newbie_guide_left_heart, null, false)) {
            SpUtils.putBoolean(AppContext.getContext(), SP_ARTICLE_LIKE_GUIDE_KEY, true);
            return true;
        }
        return false;
    }

    public boolean isLikeGuideShown() {
        return SpUtils.getBoolean(AppContext.getContext(), SP_ARTICLE_LIKE_GUIDE_KEY, false);
    }

    /**
     * Any Throwable from dismiss is caught and printed, so the caller never sees it.
     */
    public void dismissLikeGuide() {
        GuidePopup guidePopup = popups.get(POPUP_ARTICLE_LIKE_GUIDE);
        if (guidePopup != null) {
            try {
                guidePopup.dismiss();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a popup without closing an existing popup under the same key, and without animation or
     * shown flags. A null anchor calls Preconditions.checkArgument(false) and returns false. A
     * zero-sized anchor defers to a retry after layout but still returns true.
     */
    public boolean showPopup(@Nullable View anchor, String popupKey,
                             @LayoutRes int contentLayoutId,
                             String textString, boolean alignRight) {
        if (anchor == null) {
            Preconditions.checkArgument(false);
            return false;
        }
        int anchorWidth = anchor.getWidth();
        int anchorHeight = anchor.getHeight();
        if (anchorWidth <= 0 || anchorHeight <= 0) {
            ViewUtils.addOneShotGlobalLayoutListener(anchor,
                    () -> retryShowPopup(anchor, popupKey, contentLayoutId, textString, alignRight));
        } else {
            GuidePopup guidePopup = new GuidePopup(anchor.getContext(), contentLayoutId, textString, alignRight);
            // Dismissing removes the map entry for this key.
            guidePopup.setOnDismissListener(() -> removePopup(popupKey));
            guidePopup.show(anchor);
            popups.put(popupKey, guidePopup);
        }
        return true;
    }

    private void retryShowPopup(@Nullable View anchor, String popupKey, @LayoutRes int contentLayoutId,
                                String textString, boolean alignRight) {
        showPopup(anchor, popupKey, contentLayoutId, textString, alignRight);
    }

    private void removePopup(String popupKey) {
        popups.remove(popupKey);
    }

    /**
     * Passes empty text, so GuidePopup leaves the layout's own text in place.
     */
    public boolean showPopupNoText(@Nullable View anchor, String popupKey,
                                   @LayoutRes int contentLayoutId, boolean alignRight) {
        return showGuidePopup(anchor, popupKey, contentLayoutId, "", alignRight);
    }

    /**
     * Like showPopup, but it first closes any open popup with this key, starts the floating
     * animator and records the shown flag for the key. The flag is written only when the popup is
     * actually shown, not while it waits for layout.
     */
    public boolean showGuidePopup(@Nullable View anchor, String popupKey,
                                  @LayoutRes int contentLayoutId,
                                  String textString, boolean alignRight) {
        if (anchor == null) {
            Preconditions.checkArgument(false);
            return false;
        }
        // Closes any open popup under this key before a new one is built.
        dismissPopup(popupKey);
        int anchorWidth = anchor.getWidth();
        int anchorHeight = anchor.getHeight();
        if (anchorWidth <= 0 || anchorHeight <= 0) {
            ViewUtils.addOneShotGlobalLayoutListener(anchor,
                    () -> retryShowGuidePopup(anchor, popupKey, contentLayoutId, textString, alignRight));
        } else {
            GuidePopup guidePopup = new GuidePopup(anchor.getContext(), contentLayoutId, textString, alignRight);
            guidePopup.setOnDismissListener(() -> onGuidePopupDismissed(popupKey));
            guidePopup.show(anchor);
            startPopupAnimation(popupKey, guidePopup);
            popups.put(popupKey, guidePopup);
            // Each known key sets its persisted flag, except the foggy key, which sets
            // foggyEffectShown. Other keys record nothing.
            if (isRecommendTemplatePopup(popupKey)) {
                SpUtils.putBoolean(AppContext.getContext(), SP_NEWBIE_GUIDE_RECOMMEND_TEMPLATE_KEY, true);
            } else if (isOneClickPopup(popupKey)) {
                SpUtils.putBoolean(AppContext.getContext(), SP_NEWBIE_GUIDE_ONE_CLICK_TYPESETTING_KEY, true);
            } else if (isFoggyPopup(popupKey)) {
                foggyEffectShown = true;
            } else if (isEmotionPopup(popupKey)) {
                SpUtils.putBoolean(AppContext.getContext(), SP_NEWBIE_GUIDE_EMOTION_TEXT_SAYING_KEY, true);
            }
        }
        return true;
    }

    private void retryShowGuidePopup(@Nullable View anchor, String popupKey, @LayoutRes int contentLayoutId, String textString, boolean alignRight) {
        showGuidePopup(anchor, popupKey, contentLayoutId, textString, alignRight);
    }

    /**
     * Removes the entry and cancels the animator tied to the key, so its endlessly repeating
     * animation stops along with the popup.
     */
    private void onGuidePopupDismissed(String popupKey) {
        popups.remove(popupKey);
        if (isRecommendTemplatePopup(popupKey)) {
            cancelAnimator(templateAnimator);
        } else if (isOneClickPopup(popupKey)) {
            cancelAnimator(oneClickAnimator);
        } else if (isFoggyPopup(popupKey)) {
            cancelAnimator(foggyAnimator);
        } else if (isEmotionPopup(popupKey)) {
            cancelAnimator(emotionAnimator);
        }
    }

    public boolean isRecommendTemplateGuideShown() {
        return SpUtils.getBoolean(AppContext.getContext(), SP_NEWBIE_GUIDE_RECOMMEND_TEMPLATE_KEY, false);
    }

    public boolean isOneClickTypesettingGuideShown() {
        return SpUtils.getBoolean(AppContext.getContext(), SP_NEWBIE_GUIDE_ONE_CLICK_TYPESETTING_KEY, false);
    }

    public boolean isFirstClickEffectGuideShown() {
        return SpUtils.getBoolean(AppContext.getContext(), SP_NEWBIE_GUIDE_FIRST_TIME_CLICK_EFFECT_SHOWN_KEY, false);
    }

    public boolean isEmotionTextSayingGuideShown() {
        return SpUtils.getBoolean(AppContext.getContext(), SP_NEWBIE_GUIDE_EMOTION_TEXT_SAYING_KEY, false);
    }

    private boolean isRecommendTemplatePopup(String popupKey) {
        return POPUP_USE_RECOMMEND_TEMPLATE_GUIDE.equals(popupKey);
    }

    private boolean isOneClickPopup(String popupKey) {
        return POPUP_ONE_CLICK_TYPESETTING_GUIDE.equals(popupKey);
    }

    private boolean isFoggyPopup(String popupKey) {
        return POPUP_USE_FOGGY_EFFECT_GUIDE.equals(popupKey);
    }

    private boolean isEmotionPopup(String popupKey) {
        return POPUP_EMOTION_TEXT_SAYING_GUIDE.equals(popupKey);
    }

    /**
     * Turns off clipping on the content root so that content drawn past its padding or bounds is
     * not cut. It then replaces and starts the animator for the key. Keys that have no animator
     * field get no animation.
     */
    private void startPopupAnimation(String popupKey, BasePopup popup) {
        ViewGroup guidePopupContentView = (ViewGroup) popup.getPopupWindow().getContentView();
        guidePopupContentView.setClipToPadding(false);
        guidePopupContentView.setClipChildren(false);
        if (isRecommendTemplatePopup(popupKey)) {
            cancelAnimator(templateAnimator);
            templateAnimator = createFloatAnimator(guidePopupContentView);
            if (templateAnimator != null) {
                templateAnimator.start();
            }
        } else if (isOneClickPopup(popupKey)) {
            cancelAnimator(oneClickAnimator);
            oneClickAnimator = createFloatAnimator(guidePopupContentView);
            if (oneClickAnimator != null) {
                oneClickAnimator.start();
            }
        } else if (isFoggyPopup(popupKey)) {
            cancelAnimator(foggyAnimator);
            foggyAnimator = createFloatAnimator(guidePopupContentView);
            if (foggyAnimator != null) {
                foggyAnimator.start();
            }
        } else if (isEmotionPopup(popupKey)) {
            cancelAnimator(emotionAnimator);
            emotionAnimator = createFloatAnimator(guidePopupContentView);
            if (emotionAnimator != null) {
                emotionAnimator.start();
            }
        }
    }

    /**
     * Loops translationY from +3 dp to -3 dp and back over 3000 ms, repeating forever, since a
     * repeat count of -1 is ValueAnimator.INFINITE. EaseInterpolators.repeatInterpolator shapes
     * each cycle. Returns null for a null view.
     */
    private ObjectAnimator createFloatAnimator(View popupContentView) {
        if (popupContentView == null) {
            return null;
        }
        float dest = DensityUtil.dpToPx(3f);
        ObjectAnimator playFloatAnimator = ObjectAnimator.ofFloat(popupContentView,
                View.TRANSLATION_Y, dest, -dest, dest);
        playFloatAnimator.setDuration(3000);
        playFloatAnimator.setRepeatCount(-1);
        playFloatAnimator.setRepeatMode(ValueAnimator.RESTART);
        playFloatAnimator.setInterpolator(EaseInterpolators.repeatInterpolator);
        return playFloatAnimator;
    }

    private void cancelAnimator(Animator animator) {
        if (animator != null) {
            animator.cancel();
        }
    }

    /**
     * Does nothing when no popup is open under the key.
     */
    public void dismissPopup(String popupKey) {
        GuidePopup guidePopup = popups.get(popupKey);
        if (guidePopup != null) {
            try {
                guidePopup.dismiss();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns without showing when the init config lacks a guide video URL, which matches the
     * check inside the dialog. It also returns when the previous dialog is still showing. It does
     * not check the shown flag; callers can read that through isFirstClickEffectGuideShown.
     */
    public void showFirstClickEffectGuide(WeltezoBaseActivity baseActivity) {
        if (AppContext.getInitConfig() == null
                || AppContext.getInitConfig().foggyGuideVideoInfo == null
                || TextUtils.isEmpty(AppContext.getInitConfig().foggyGuideVideoInfo.url)) {
            return;
        }
        if (guideFragment != null && guideFragment.isShowing()) {
            return;
        }
        guideFragment = FirstTimeClickEffectGuideDialogFragment.newInstance();
        guideFragment.show(baseActivity.getSupportFragmentManager(), "firstClickEffect");
    }

    public FirstTimeClickEffectGuideDialogFragment getFirstClickEffectFragment() {
        return guideFragment;
    }

    /**
     * Closes the five keyed popups listed, then the click-effect dialog if it is showing.
     */
    public void dismissAllPopups() {
        dismissPopup(POPUP_USE_RECOMMEND_TEMPLATE_GUIDE);
        dismissPopup(POPUP_ONE_CLICK_TYPESETTING_GUIDE);
        dismissPopup(POPUP_USE_FOGGY_EFFECT_GUIDE);
        dismissPopup(POPUP_FIRST_TIME_CLICK_EFFECT_GUIDE);
        dismissPopup(POPUP_EMOTION_TEXT_SAYING_GUIDE);
        if (guideFragment != null && guideFragment.isShowing()) {
            guideFragment.dismiss();
        }
    }

    /**
     * A popup whose content view is inflated from the base popup's style field. After its first
     * layout it is placed above its anchor and centred on it, and tapping the content closes it.
     */
    public static class GuidePopup extends BasePopup {
        private View contentView;

        public GuidePopup(Context context, @LayoutRes int contentViewLayoutId, String textString, boolean alignRight) {
            super(context, contentViewLayoutId, alignRight);
            // contentView is non-null here only if createContentView ran during super's
            // construction. The field has no initializer, so a value set then is kept. Empty text
            // leaves the layout's text alone, and a layout without tv_popup_text_content calls
            // Preconditions.checkArgument(false).
            if (contentView != null && !TextUtils.isEmpty(textString)) {
                TextView tvContent = contentView.findViewById(R.id.tv_popup_text_content);
                if (tvContent != null) {
                    tvContent.setText(textString);
                } else {
                    Preconditions.checkArgument(false);
                }
            }
        }

        @Override
        protected View createContentView(Context context) {
            contentView = LayoutInflater.from(context).inflate(style, null, false);
            contentView.setOnClickListener(this::onContentClicked);
            // Placement depends on the content's measured size, so it is set after the first
            // layout.
            ViewUtils.addOneShotGlobalLayoutListener(contentView, this::updatePopupPosition);
            return contentView;
        }

        private void onContentClicked(View view) {
            popupWindow.dismiss();
        }

        /**
         * Places the popup 4 dp above the anchor with its centre on the anchor's centre, shifted
         * right by half the container's side margins. An anchor at x 100 and width 200 has its
         * centre at 200, so a popup 300 wide with margins of 40 gets x 70. With RIGHT gravity the
         * x is measured from the right edge of the display: 1080 - 200 - 150 + 20 = 750 on a 1080
         * px display.
         */
        private void updatePopupPosition() {
            View anchor = getAnchorView();
            if (anchor != null) {
                View contentContainerView = contentView.findViewById(R.id.fl_content);
                MarginLayoutParams containerLayoutParams = (MarginLayoutParams) contentContainerView.getLayoutParams();
                anchor.getLocationInWindow(ViewUtils.locationBuffer);
                int popupHeight = contentView.getHeight();
                int popupWidth = contentView.getWidth();
                int anchorCenter = ViewUtils.locationBuffer[0] + anchor.getWidth() / 2;
                int popupTop = ViewUtils.locationBuffer[1] - popupHeight - DensityUtil.dpToPx(4f);
                int lrMargin = containerLayoutParams == null ? 0 : containerLayoutParams.leftMargin + containerLayoutParams.rightMargin;
                // right-aligned popups are positioned from the right edge of the screen
                int popupStart = (gravity & Gravity.RIGHT) == Gravity.RIGHT
                        ? DensityUtil.getDisplayWidth() - anchorCenter - popupWidth / 2 + lrMargin / 2
                        : anchorCenter - popupWidth / 2 + lrMargin / 2;
                popupWindow.update(popupStart, popupTop, popupWidth, popupHeight);
                // Sizes the arrow view to the container's inner area, that is, its width and
                // height minus the padding on each side.
                View arrowView = contentView.findViewById(R.id.arrow_view);
                if (arrowView != null) {
                    ViewGroup.LayoutParams arrowParams = arrowView.getLayoutParams();
                    arrowParams.width = contentContainerView.getWidth() - contentContainerView.getPaddingStart() - contentContainerView.getPaddingEnd();
                    arrowParams.height = contentContainerView.getHeight() - contentContainerView.getPaddingTop() - contentContainerView.getPaddingBottom();
                    arrowView.setLayoutParams(arrowParams);
                }
            }
        }
    }

    /**
     * INSTANCE is created when ManagerHolder is first initialized, which happens on the first
     * getInstance call.
     */
    private static class ManagerHolder {
        private static GuideManager INSTANCE = new GuideManager();
    }

}
