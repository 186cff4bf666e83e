/*
 * Shows a post detail page on top of BaseArticleDetailActivity and links sentence ("saying") taps
 * in the web view to a SayingActionDialogFragment. A tap stores the web view's CompletionHandler
 * and opens the dialog. Like-change events from the view model are then sent back as intermediate
 * results, and dismissing the dialog completes the handler. The activity also fills the error
 * view, telling a deleted post apart from a failed load.
 */
package com.draratro.android.article.view;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.util.StateViewFinder;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBack;
import com.draratro.android.article.cache.ArticleWebViewManager;
import com.draratro.android.article.pojo.Article;
import com.draratro.android.article.pojo.SayingActionResult;
import com.draratro.android.article.viewmodel.ArticleViewModel;
import com.draratro.android.dsbridge.CompletionHandler;
import com.draratro.android.dsbridge.pojo.ResultForJs;
import com.draratro.android.guide.GuideManager;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.PageName;
import com.gallavik.pin.R;

@ParallaxBack(edgeMode = ParallaxBack.EdgeMode.EDGE)
@PageName("post_detail")
public class ArticleActivity extends BaseArticleDetailActivity<ArticleViewModel> {

    /**
     * Handler for the most recent sentence tap; each tap replaces it, and onDestroy clears it.
     */
    private CompletionHandler<ResultForJs> mSayingClickHandler;
    private SayingActionDialogFragment mSayingActionDialogFragment;

    @Override
    protected boolean tryToShowLikeGuide() {
        return GuideManager.getInstance().showLikeGuide(findViewById(R.id.cb_like_count));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Like success and like error both send an intermediate result, and only the dismiss event
        // completes the handler.
        vm().bindVmEventHandler("vme_change_saying_like_status_success",
                (VmEventHandler<Article.Sentence>) (sentence) ->
                        handleChangeSayingLikeStatusResult(true, sentence, false))
                .bindVmEventHandler("vme_change_saying_like_status_error",
                        (VmEventHandler<Article.Sentence>) (sentence) ->
                                handleChangeSayingLikeStatusResult(false, sentence, false))
                .bindVmEventHandler("vme_saying_action_dialog_dismiss",
                        (VmEventHandler<Article.Sentence>) (sentence) -> {
                            // A dismiss without a sentence sends nothing, so the handler is not
                            // completed.
                            if (sentence != null) {
                                handleChangeSayingLikeStatusResult(true, sentence, true);
                            }
                        });
    }

    /**
     * Does nothing when no tap has stored a handler yet or after onDestroy has cleared it.
     */
    private void handleChangeSayingLikeStatusResult(boolean success, Article.Sentence item,
                                                    boolean shouldComplete) {
        AppLogger.log("result: " + item.toString());
        if (mSayingClickHandler != null) {
            SayingActionResult result = new SayingActionResult(success, item);
            // Only the dismiss path ends the exchange with complete; like changes are sent through
            // intermediateResult.
            if (shouldComplete) {
                mSayingClickHandler.complete(ResultForJs.newSuccessInstance(result));
            } else {
                mSayingClickHandler.intermediateResult(ResultForJs.newSuccessInstance(result));
            }
        }
    }

    @Override
    protected void setupArticleWebView(long articleId) {
        super.setupArticleWebView(articleId);
        mArticleWebView.setAudioListener(vm());
        mArticleWebView.setOnSayingClickListener(
                (liked, sentence, mDisc, sayingClickHandler) -> {
                    // A tap without a sentence is ignored and keeps the previous handler and
                    // dialog.
                    if (sentence == null) {
                        return;
                    }
                    // The handler is stored before the dialog opens, so results from that dialog
                    // go back to this tap's caller.
                    mSayingClickHandler = sayingClickHandler;
                    showSayingActionDialogFragment(sentence, mDisc, liked);
                }
        );
    }

    @Override
    protected void onErrorViewShown(View view) {
        // The check is keyed by the "extra_article_id" intent extra, which defaults to 0 when
        // absent.
        if (ArticleWebViewManager.getInstance().isNotFound(getIntent().getLongExtra("extra_article_id", 0))) {
            // A deleted post gets the empty-list image and no retry button; any other failure
            // keeps the button and labels it for retry.
            StateViewFinder.findErrorImageView(view).setImageResource(R.drawable.user_article_list_empty);
            StateViewFinder.findErrorTextView(view).setText("故事已被删除");
            StateViewFinder.findErrorButton(view).setVisibility(View.GONE);
        } else {
            StateViewFinder.findErrorTextView(view).setText("加载失败");
            StateViewFinder.findErrorButton(view).setText("重试");
        }
    }

    @Override
    protected int contentType() {
        // ARTICLE here; MomentActivity returns MOMENT.
        return ArticleWebViewManager.ContentType.ARTICLE;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any open dialog and drops the handler, so later view-model events send nothing
        // back to the web view.
        dismissSayingActionDialogFragment();
        mSayingClickHandler = null;
    }

    private void showSayingActionDialogFragment(Article.Sentence sentence, String mDisc,
                                                boolean liked) {
        AppLogger.log("showSayingActionDialogFragment: " + sentence.toString());
        // At most one dialog is open at a time; any earlier one is dismissed before the new one is
        // created.
        dismissSayingActionDialogFragment();

        mSayingActionDialogFragment =
                SayingActionDialogFragment.newInstance(vm(), sentence, mDisc, liked);
        mSayingActionDialogFragment
                .show(getSupportFragmentManager(), "saying_action");
    }

    private void dismissSayingActionDialogFragment() {
        if (mSayingActionDialogFragment != null) {
            // The reference is cleared even when the dialog is no longer showing, so a stale
            // fragment is never reused.
            if (mSayingActionDialogFragment.isShowing()) {
                mSayingActionDialogFragment.dismiss();
            }
            mSayingActionDialogFragment = null;
        }
    }

    @Override
    protected String getBanDialogMessage() {
        return "屏蔽故事？";
    }

}
