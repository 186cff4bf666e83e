/*
 * A floating, draggable playback bubble that sits over activities while global audio plays. It
 * shows the current cover through Glide, a progress bar, and a Lottie animation tinted white. When
 * a drag starts, a delete strip is added to the bottom of the top activity's content view.
 * Dropping the bubble low enough hides it and forgets its position. Each position change is saved
 * and reused when new window params are built. The bubble is kept off a fixed set of activities,
 * and a tap opens the page for the current playable.
 */
package com.draratro.android.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.SimpleColorFilter;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.article.view.ArticleActivity;
import com.draratro.android.article.view.MomentActivity;
import com.draratro.android.audio.pojo.AudioDetailPlayable;
import com.draratro.android.audio.view.AudioDetailActivity;
import com.draratro.android.edit.view.ArticleEditActivity;
import com.draratro.android.edit.view.AudioArticleActivity;
import com.draratro.android.edit.view.MomentEditActivity;
import com.draratro.android.edit.view.MomentPreviewActivity;
import com.draratro.android.manager.ActivityLifecycleManager;
import com.draratro.android.player.IPlayable;
import com.draratro.android.player.global.GlobalPlayController;
import com.draratro.android.web.BrowserActivity;
import com.draratro.android.widget.floatview.FloatWindowView;
import com.gallavik.pin.R;
import com.gallavik.pin.module.preview.PreviewActivity;
import com.gallavik.pin.module.share.ShareActivity;
import com.gallavik.pin.module.user.login.LoginActivity;
import com.zhihu.matisse.ui.TdMatisseActivity;

import java.util.Arrays;
import java.util.List;

public class AudioFloatView extends FloatWindowView {

    /**
     * Matched by simple class name, so an activity in another package with the same simple name is
     * also hidden; both shouldShow and checkActivityHidden read this list.
     */
    private static final List<String> HIDDEN_ACTIVITY_NAMES = Arrays.asList(
            LoginActivity.class.getSimpleName(),
            ArticleEditActivity.class.getSimpleName(),
            AudioArticleActivity.class.getSimpleName(),
            AudioDetailActivity.class.getSimpleName(),
            ArticleActivity.class.getSimpleName(),
            PreviewActivity.class.getSimpleName(),
            ShareActivity.class.getSimpleName(),
            BrowserActivity.class.getSimpleName(),
            MomentActivity.class.getSimpleName(),
            MomentEditActivity.class.getSimpleName(),
            TdMatisseActivity.class.getSimpleName(),
            MomentPreviewActivity.class.getSimpleName()
    );

    /**
     * Computed once, when the class loads, from the screen height at that time; for example, a
     * 2400 px tall screen gives 1800.
     */
    private static final int DEFAULT_Y = DensityUtil.getScreenHeight() * 3 / 4; //首次显示在右侧, 屏幕高度的3/4处

    private View floatView;
    private boolean inHiddenActivity;
    private LottieAnimationView lottieView;
    private ImageView coverView;
    private ProgressBar progressBar;

    /**
     * -1 means no position has been saved yet; createDefaultLayoutParams checks only savedX, so
     * the drop-to-delete path resets both values together.
     */
    private int savedX = -1;
    private int savedY = -1;

    private String currentCoverUrl;

    private View deleteArea;

    public AudioFloatView() {
        super(true);
        setListening(true);
        setOnDragListener(this::onDragEvent);

        // Inflated once with no parent and reused; showDeleteArea and hideDeleteArea move this
        // same view in and out of the top activity's content.
        deleteArea = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.view_audio_float_delete_area, null);
    }

    private void onDragEvent(View v, DragEvent event) {
        DragEvent.Action action = event.getAction();
        switch (action) {
            case DRAG_DROP:
                hideDeleteArea();
                // savedY is the last value from onPositionChanged, and the strip's height is its
                // last laid-out height. Example: screen 2400, strip 165, bubble 276 (half 138),
                // status bar 72 gives 2400-165-138-72 = 2025, so a drop at y >= 2025 deletes.
                if (savedY >= DensityUtil.getScreenHeight() - deleteArea.getHeight() - getContentView().getHeight() / 2 - DensityUtil.getStatusBarHeight((Activity) getContext())) {
                    //delete
                    isFullScreen();
                    hide(true);
                    // With savedX back at -1, the next createDefaultLayoutParams falls back to
                    // DEFAULT_Y.
                    savedX = -1;
                    savedY = -1;
                }
                break;
            case DRAG_START:
                showDeleteArea();
                break;
        }
    }

    private void showDeleteArea() {
        // Removing the strip first means it never has a parent when addView runs; Android throws
        // if a child that already has a parent is added.
        hideDeleteArea();

        //加在底部
        Activity topActivity = ActivityLifecycleManager.getInstance().getTopActivity();
        // In this case no strip is shown, and the hideDeleteArea call on drop does nothing.
        if (topActivity == null || topActivity.isFinishing()) {
            return;
        }

        FrameLayout contentViewTop = topActivity.findViewById(android.R.id.content);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.height = DensityUtil.dp2px(60.0F);
        params.gravity = Gravity.BOTTOM;
        contentViewTop.addView(deleteArea, params);
    }

    private void hideDeleteArea() {
        // The cast holds because showDeleteArea only ever adds the strip to the
        // android.R.id.content FrameLayout.
        if (deleteArea.getParent() != null) {
            ((FrameLayout) deleteArea.getParent()).removeView(deleteArea);
        }
    }

    protected void isFullScreen(){
    }

    @Override
    protected View createView(Context context, boolean isFullScreen) {
        // Each call inflates a new view and rebinds all view fields, so later calls such as
        // loadCover and stopAnimation act on the newest view.
        floatView = LayoutInflater.from(context).inflate(R.layout.view_audio_float, null);

        progressBar = floatView.findViewById(R.id.progress_bar);
        coverView = floatView.findViewById(R.id.iv_cover);
        DrawableUtils.roundCorners(floatView.findViewById(R.id.iv_cover_fg));
        lottieView = floatView.findViewById(R.id.play_lottie);
        // The "**" key path matches every layer, so every color in the animation is replaced by
        // the white filter.
        lottieView.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER, AudioFloatView::createWhiteFilter);

        ViewUtils.setThrottledClickListener(floatView, this::onFloatClick);
        checkActivityHidden(context);

        // Cleared so that the first loadCover after a re-create is not skipped by the same-URL
        // check, because the new ImageView starts empty.
        currentCoverUrl = null;

        if (GlobalPlayController.getInstance().isPlaying()) {
            // 此处只在正在播放的情况下显示动画
            registerListener();
        }
        return floatView;
    }

    /**
     * Ignores the frame info and returns a new white filter for every frame and layer it is asked
     * for.
     */
    private static ColorFilter createWhiteFilter(LottieFrameInfo<ColorFilter> value) {
        return new SimpleColorFilter(Color.WHITE);
    }

    private void onFloatClick(View v) {
        // Only an AudioDetailPlayable navigates, and only for biz types 13, 14 and 7; any other
        // playable or biz type makes the tap do nothing.
        IPlayable iPlayable = GlobalPlayController.getInstance().getPlayModel().getCurrent();
        if (iPlayable instanceof AudioDetailPlayable) {
            AudioDetailPlayable detailPlayable = (AudioDetailPlayable) iPlayable;
            switch (detailPlayable.getAudioBizType()) {
                case 13:
                    ActivityNavigator.startAudioDetailAtComment(getContext(), detailPlayable.getAudioPostId(), 0L);
                    break;
                case 14:
                    ActivityNavigator.startAudioDetailAtCommentType(getContext(), detailPlayable.getAudioPostId(), 0L);
                    break;
                case 7:
                    ActivityNavigator.startArticle(getContext(), detailPlayable.getAudioPostId(), false, "audio_float");
                    break;
                default:
                    break;
            }
        }
    }

    private void checkActivityHidden(Context context) {
        // A context that is not an Activity leaves inHiddenActivity at its previous value.
        if (!(context instanceof Activity)) {
            return;
        }
        String simpleName = ((Activity) context).getClass().getSimpleName();
        if (HIDDEN_ACTIVITY_NAMES.contains(simpleName)) {
            inHiddenActivity = true;
        } else {
            inHiddenActivity = false;
        }
    }

    @Override
    protected WindowManager.LayoutParams createDefaultLayoutParams() {
        WindowManager.LayoutParams params = super.createDefaultLayoutParams();
        // A 92 dp square anchored top-right; with RIGHT gravity, x is the offset from the right
        // edge.
        int picWidth = DensityUtil.dp2px(92.0F);
        params.width = picWidth;
        params.height = picWidth;
        params.gravity = Gravity.RIGHT | Gravity.TOP;

        // When no position is saved, x keeps the superclass default.
        if (savedX == -1) {
            params.y = DEFAULT_Y;
        } else {
            params.x = savedX;
            params.y = savedY;
        }

        return params;
    }

    //position：位置变化会有回调,
    @Override
    protected void onPositionChanged(int x, int y, int statusBarHeight) {
        // The saved pair feeds both createDefaultLayoutParams and the drop-to-delete threshold in
        // onDragEvent.
        super.onPositionChanged(x, y, statusBarHeight);
        //保存位置
        savedX = x;
        savedY = y;
    }


    public void isValidType(int downType) {
        if (progressBar != null) {
            // Passes the value straight to the progress bar; before createView has run there is no
            // bar, so the call does nothing.
            progressBar.setProgress(downType);
        }
    }

    public void registerListener() {
        // Playing only when not already animating keeps repeated calls from restarting the
        // animation.
        if (lottieView != null && !lottieView.isAnimating()) {
            lottieView.playAnimation();
        }
    }

    public void stopAnimation(boolean pause) {
        if (lottieView != null && lottieView.isAnimating()) {
            // Pausing keeps the current frame, while cancelling stops the animation; the hide
            // check below runs either way.
            if (pause) {
                lottieView.pauseAnimation();
            } else {
                lottieView.cancelAnimation();
            }
        }

        if (isOnAudioPage()) {
            // 如果停止时在动频页面, 则隐藏悬浮窗
            hide(true);
        }
    }

    private boolean isOnAudioPage() {
        // Compares simple names only, so the article and audio detail screens count as audio
        // pages.
        Activity topActivity = ActivityLifecycleManager.getInstance().getTopActivity();
        if (topActivity == null) {
            return false;
        } else {
            String simpleName = topActivity.getClass().getSimpleName();

            return ArticleActivity.class.getSimpleName().equals(simpleName)
                    || AudioDetailActivity.class.getSimpleName().equals(simpleName);
        }
    }

    public void loadCover(String coverUrl) {
        // Skips the reload when the URL equals the last requested one; with no previous URL the
        // load always runs.
        if (currentCoverUrl != null && currentCoverUrl.equals(coverUrl)) {
            return;
        }

        // The cast relies on the window's context being an Activity.
        Activity activity = (Activity) getContext();
        if (activity == null) {
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        Glide
                .with(getContext())
                .load(coverUrl)
                .priority(Priority.IMMEDIATE)
                .apply(RequestOptions.circleCropTransform())
                .placeholder((Drawable) null)
                .into(coverView);

        // Recorded when the request is started, not when it succeeds, so a failed load of the same
        // URL is not retried until createView clears it.
        currentCoverUrl = coverUrl;
    }

    @Override
    protected void onAttached() {
        super.onAttached();

        // Both attaching and binding to a new activity refresh the cover from the global
        // controller, and the same-URL check makes repeated calls cheap.
        loadCover(GlobalPlayController.getInstance().getCoverUrl());
    }

    @Override
    protected boolean shouldShow(Activity activity) {
        String simpleName = activity.getClass().getSimpleName();
        // The hidden list is checked before the superclass rules, so a listed activity never shows
        // the bubble.
        if (HIDDEN_ACTIVITY_NAMES.contains(simpleName)) {
            return false;
        }

        return super.shouldShow(activity);
    }

    @Override
    protected void onActivityBound(Activity activity) {
        super.onActivityBound(activity);
        loadCover(GlobalPlayController.getInstance().getCoverUrl());
    }
}
