/*
 * Abstract base fragment that shows a view model's content list in a RecyclerView inside a
 * pull-to-refresh layout, and turns named view-model events into navigation, sharing, image
 * preview and item menu dialogs. onPageInit runs initView, doBinding and initPageData in that
 * order, because doBinding uses the views that initView looks up; an empty list gets placeholder
 * items in the meantime. Subclasses supply item binders through doRecyclerViewBinding, usually via
 * one of the two bind helpers, and can override cardType, isCardMenuEnable, itemExposureParams and
 * the vote and tag navigation. Scrolling preloads articles when idle and loads more near the end.
 * onPageShow registers the list for exposure statistics and retries after load errors, and
 * onDestroy unregisters it.
 */
package com.draratro.android.module.base;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.dialog.DialogHelper;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.polo.PreviewInfo;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.LoginHelper;
import com.weltezo.android.util.UriRouter;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.article.pojo.Article;
import com.draratro.android.audio.pojo.AudioDetail;
import com.draratro.android.log.AppLogger;
import com.draratro.android.edit.draft.ArticlePublishManager;
import com.draratro.android.edit.pojo.BaseArticleInfo;
import com.draratro.android.edit.pojo.MomentInfo;
import com.draratro.android.module.article.CardMenuBinder;
import com.draratro.android.module.home.item.AudioArticleBinder;
import com.draratro.android.module.home.item.HomeItemBinder;
import com.draratro.android.module.home.item.HomePlaceholderBinder;
import com.draratro.android.module.home.item.NetworkErrorBinder;
import com.draratro.android.module.home.viewmodel.ContentListViewModel;
import com.draratro.android.module.vote.pojo.VoteContentItem;
import com.draratro.android.pojo.AdContentItem;
import com.draratro.android.pojo.ArticleContentItem;
import com.draratro.android.pojo.AudioArticleContentItem;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.player.global.GlobalPlayController;
import com.draratro.android.popup.MenuDialog;
import com.draratro.android.stat.StatUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.ListPageViewModel;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.module.share.ShareActivity;
import com.gallavik.pin.module.share.ShareHelper;
import com.gallavik.pin.module.share.ShareInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public abstract class ContentListFragment<T extends ContentListViewModel> extends WeltezoBaseFragment<T> {

    /**
     * Distance from the end of the list at which scrolling calls loadMore; the last visible
     * position must also exceed this value before the check applies.
     */
    public static final int LAST_COUNT_TO_LOAD_MORE = 3;

    protected RecyclerView mRecyclerView;
    protected SmartRefreshLayout mSmartRefreshLayout;
    /**
     * Passed unchanged to startVoteDetail by navigateToVoteDetail, so subclasses can set it before
     * a vote item is opened.
     */
    protected boolean mSubItemDetailSingleMode = true;//子item详情单页面模式（投票）

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 为曝光统计加额外参数
        vm().setStatArgsProvider(() -> {
            // Evaluated on each request, so an override of itemExposureParams is used; the default
            // returns null.
            return itemExposureParams();
        });
    }

    @Override
    protected void onPageInit() {
        super.onPageInit();
        // initView must come first, since doBinding dereferences mRecyclerView, which stays null
        // until initView assigns it.
        initView(getView());
        doBinding();
        initPageData();

        // 先置成placeholder
        if (vm().getCount() == 0) {
            // Only when the view model has no items yet, so items already held are not replaced by
            // placeholders.
            vm().setPlaceHolderList();
        }
    }

    /**
     * Default loads by refreshing; subclasses can override to load differently.
     */
    protected void initPageData() {
        vm().refresh();
    }

    protected void initView(View view) {
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mSmartRefreshLayout = view.findViewById(R.id.refresh_layout);
        // Each rebound fraction is passed through the shared rebound ease curve.
        mSmartRefreshLayout.setReboundInterpolator(percent ->
                EaseInterpolators.rebound.getInterpolation(percent));
        // 关闭RecyclerView的item动画
        mRecyclerView.setItemAnimator(null);
    }

    protected void doBinding() {
        // When the view model needs a login, it hands over an action; the action is run after
        // login through LoginHelper, and the returned callback is kept with setDelayAction. The
        // callback ignores isSuccess and runs the action whenever it is invoked.
        vm().setLoginHandler(runnable -> {
            ContentListFragment.this.setDelayAction(
                    LoginHelper.runAfterLogin(getContext(), isSuccess -> runnable.run())
            );
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Item clicks are forwarded to the view model under the "view_event_click_item" key.
        RecyclerViewBinding.Builder builder = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRecyclerView)
                .setClickHandler("view_event_click_item", vm());


        // Subclass hook adds item binders before build; the default adds none.
        doRecyclerViewBinding(builder);
        RecyclerViewBinding binding = builder.build();
        // Ties the built binding to the view model's "dataList" value so list changes reach the
        // RecyclerView.
        vm().bind("dataList", binding);

        vm().bindVmEventHandler("vm_event_item_popup_report_dialog", new VmEventHandler<ContentItem>() {
            @Override
            public void onEvent(ContentItem data) {
                // doSafeAction drops the event when the fragment has no context, so dialogs and
                // navigation never start while detached.
                doSafeAction(() -> showMenuDialog(data));
            }
        });

        vm().bindVmEventHandler("vm_event_item_nav_to_article", new VmEventHandler<ContentListViewModel.ClickArgs>() {
            @Override
            public void onEvent(ContentListViewModel.ClickArgs data) {
                doSafeAction(() -> {
                    // The cast requires the view model to send this event only for article items.
                    ArticleContentItem articleItem = (ArticleContentItem) data.item;
                    // With publish info present, the page opens from an article object rebuilt
                    // locally rather than from an id.
                    if (articleItem.publishInfo != null) {
                        // 重新组装ArticleInfo
                        BaseArticleInfo articleInfo = ArticlePublishManager.getInstance().
                                buildArticleInfo(articleItem.publishInfo);
                        // Publish state 7 is mapped to 3 and any in-progress publish to 1; other
                        // states keep what buildArticleInfo set.
                        if (articleItem.publishInfo.state == 7) {
                            articleInfo.publishState = 3;
                        } else if (articleItem.publishInfo.isPublishing()) {
                            articleInfo.publishState = 1;
                        }
                        // The cast to MomentInfo or Article relies on the moment style matching
                        // the type that buildArticleInfo returned.
                        if (articleItem.isMomentStyle()) {
                            ActivityNavigator.startMoment(getContext(), (MomentInfo) articleInfo,
                                    true, pageName());
                        } else {
                            ActivityNavigator.startArticle(getContext(), (Article) articleInfo,
                                    true, pageName());
                        }
                    } else {
                        if (articleItem.isMomentStyle()) {
                            // Opened by id, passing through whether the click came from the
                            // comment area.
                            ActivityNavigator.startMoment(getContext(), articleItem.articleInfo.id,
                                    data.fromComment, pageName());
                        } else {
                            ActivityNavigator.startArticle(getContext(), articleItem.articleInfo.id,
                                    data.fromComment, pageName());
                        }
                    }
                });
            }
        });
        vm().bindVmEventHandler("vm_event_item_nav_to_vote", new VmEventHandler<VoteContentItem>() {
            @Override
            public void onEvent(VoteContentItem data) {
                doSafeAction(() -> {
                    navigateToVoteDetail(data); //投票详情
                });
            }
        });
        vm().bindVmEventHandler("vm_event_item_nav_to_tag", new VmEventHandler<HashTagInfo>() {
            @Override
            public void onEvent(HashTagInfo data) {
                doSafeAction(() -> {
                    navigateToTagDetail(data); //话题详情
                });
            }
        });
        vm().bindVmEventHandler("vm_event_item_nav_to_user", new VmEventHandler<ContentItem>() {
            @Override
            public void onEvent(ContentItem data) {
                doSafeAction(() ->
                        ActivityNavigator.startUserActivity(getContext(), data.userInfo));
            }
        });
        vm().bindVmEventHandler("vm_event_item_nav_article_comment", new VmEventHandler<ArticleContentItem>() {
            @Override
            public void onEvent(ArticleContentItem data) {
                openArticleComment(data);
            }

            public void openArticleComment(ArticleContentItem item) {
                // Both helpers read hotComment.id, so this event needs a non-null hot comment on
                // the article.
                AppLogger.log("hotComment " + item.articleInfo.hotComment);
                if (item.isMomentStyle()) {
                    doSafeAction(() -> openMomentHotComment(item));
                } else {
                    doSafeAction(() -> openArticleHotComment(item));
                }
            }

            private void openMomentHotComment(ArticleContentItem item) {
                ActivityNavigator.startMomentAtComment(getContext(),
                        item.articleInfo.id, item.articleInfo.hotComment.id,
                        false, pageName());
            }

            private void openArticleHotComment(ArticleContentItem item) {
                ActivityNavigator.startArticleAtComment(getContext(), item.articleInfo.id,
                        item.articleInfo.hotComment.id, false, pageName());
            }
        });
        vm().bindVmEventHandler("vm_event_item_nav_to_ad", new VmEventHandler<AdContentItem>() {
            @Override
            public void onEvent(AdContentItem data) {
                doSafeAction(() -> {
                    // The ad's jump URL is handed to UriRouter, which decides where it opens.
                    UriRouter.openUri(getContext(),
                            data.advertisingInfo.getJumpUrl(), false);
                });
            }
        });
        vm().bindVmEventHandler("vm_event_item_nav_to_audio_article", new VmEventHandler<ContentListViewModel.ClickArgs>() {
            @Override
            public void onEvent(@NonNull ContentListViewModel.ClickArgs clickArgs) {
                doSafeAction(() -> {
                    AudioArticleContentItem audioItem = (AudioArticleContentItem) clickArgs.item;
                    // A non-positive id gives nothing to open by, so a detail object is built from
                    // the item's data; otherwise the detail opens by id with comment id 0.
                    if (audioItem.getData().id <= 0) {//publishInfo的情况
                        AudioDetail audioDetail = ArticlePublishManager.getInstance().
                                buildAudioDetail(audioItem.getData());
                        ActivityNavigator.startAudioDetail(getContext(), audioDetail);
                    } else {
                        ActivityNavigator.startAudioDetailAtComment(getContext(), audioItem.getData().id, 0L);
                    }
                });
            }
        });

        //点击课程
        vm().bindVmEventHandler("vm_event_item_nav_to_audio_course", new VmEventHandler<ContentListViewModel.ClickArgs>() {
            @Override
            public void onEvent(ContentListViewModel.ClickArgs clickArgs) {
                // Unlike the audio article handler, the cast runs even without a context; only the
                // navigation is guarded.
                AudioArticleContentItem audioItem = (AudioArticleContentItem) clickArgs.item;
                doSafeAction(() -> {
                    ActivityNavigator.startAudioDetailAtCommentType(getContext(),
                            audioItem.getData().id, 0L);
                });
            }
        });
        //分享
        vm().bindVmEventHandler("vm_event_share", new VmEventHandler<ContentItem>() {
            @Override
            public void onEvent(ContentItem data) {
                doSafeAction(() -> {
                    // The share statistic is sent before the share info is built, so it is
                    // recorded even when no share info results and nothing opens.
                    StatUtil.event(pageName(), "post_share").put("post_id", data.postId())
                            .put("type", data.contentType()).putAll(itemExposureParams()).send();
                    ShareInfo item = null;
                    if (data != null) {
                        item = ShareHelper.shareContentItem(data);
                    }
                    if (item != null) {
                        ShareActivity.openShareActivity(getContext(), item, true);
                    }
                });
            }
        });
        //预览图片
        vm().bindVmEventHandler("vm_event_preview", new VmEventHandler<PreviewInfo>() {
            @Override
            public void onEvent(PreviewInfo data) {
                showPreview(data);
            }

            public void showPreview(PreviewInfo info) {
                doSafeAction(new Runnable() {
                    @Override
                    public void run() {
                        // Opens the image viewer at the tapped index, carrying the preview's own
                        // page name and statistic arguments.
                        ActivityNavigator.startPreview(getContext(), info.urls, info.index,
                                null, info.pageName, info.statArgs);
                    }
                });
            }
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                // Starts one item before the first visible one, floored at 0: first visible 5
                // gives 4, first visible 0 gives 0.
                int startPos = Math.max(layoutManager.findFirstVisibleItemPosition() - 1, 0);
                int endPos = layoutManager.findLastVisibleItemPosition();
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Preloading waits for the scroll to settle, so it does not run for every
                    // state change during a fling.
                    vm().preLoadArticles(startPos, endPos);
                }

                int dataCount = vm().getCount();
                // Near the top nothing loads: with 4 items, endPos 3 is not above 3. With 20
                // items, endPos 17 meets 17 >= 20 - 3 and calls loadMore. An empty list gives
                // endPos -1 and also skips.
                if (endPos > LAST_COUNT_TO_LOAD_MORE) {
                    // Placeholder items are not real data, so reaching their end must not request
                    // another page.
                    if (endPos >= dataCount - LAST_COUNT_TO_LOAD_MORE && !vm().isPlaceHolder()) {
                        vm().loadMore();
                    }
                }
            }
        });
    }

    protected void navigateToVoteDetail(VoteContentItem data) {
        ActivityNavigator.startVoteDetail(getContext(), data.voteInfo, mSubItemDetailSingleMode);
    }

    protected void navigateToTagDetail(HashTagInfo data) {
        ActivityNavigator.openHashTag(getContext(), data);
    }

    @Override
    public void onErrorClick(View view) {
        super.onErrorClick(view);
        // 点击刷新
        vm().refresh();
    }

    /**
     * The reason chosen in the dialog goes to the view model's report; the position is not used.
     */
    private void showReportDialog(ContentItem item) {
        // 发送report事件
        DialogHelper.show(getContext(), (position, reason) -> vm().report(item, reason));
    }

    /**
     * Own content offers only delete; anyone else's content offers shield and report.
     */
    private void showMenuDialog(ContentItem item) {
        List<MenuDialog.MenuItem> menuItems = new ArrayList<>();
        if (vm().isMyContent(item)) {
            // delete
            menuItems.add(MenuDialog.deleteItem);
        } else {
            // shield & report
            menuItems.add(MenuDialog.shieldItem);
            menuItems.add(MenuDialog.reportItem);
        }
        // MenuDialog takes an array, so the list is copied in the same order.
        MenuDialog.MenuItem[] menuItemsV = new MenuDialog.MenuItem[menuItems.size()];
        menuItems.toArray(menuItemsV);
        MenuDialog dialog = new MenuDialog(getContext())
                .addItems(menuItemsV)
                .setOnItemClickListener((index, selected) -> {
                    // The clicked index maps back into menuItems because the array keeps its
                    // order; items are matched by identity against the shared MenuDialog
                    // constants.
                    MenuDialog.MenuItem menuItemReal = menuItems.get(index);
                    if (menuItemReal == MenuDialog.shieldItem) {
                        // Records the shield click before shielding the item.
                        vm().clickBan(item);
                        vm().ban(item);
                    } else if (menuItemReal == MenuDialog.reportItem) {
                        // Records the report click, then asks for a reason before anything is
                        // reported.
                        vm().clickReport(item);
                        // pop report dialog
                        showReportDialog(item);
                    } else if (menuItemReal == MenuDialog.deleteItem) {
                        vm().deleteItem(item);
                    }
                });
        dialog.show();
    }

    /**
     * Card type passed to both card binders; subclasses override it to change how cards behave.
     */
    protected int cardType() {
        return ContentListViewModel.CardType.OTHER;
    }

    /**
     * Default adds no binders; subclasses override it, usually by calling one of the two helpers
     * below.
     */
    protected void doRecyclerViewBinding(RecyclerViewBinding.Builder builder) {

    }

    /**
     * Same as the home variant except the last binder, which renders audio articles instead of
     * home items.
     */
    protected void bindNormalRecyclerViewBinding(RecyclerViewBinding.Builder builder) {
        builder.addItemBinder(new HomePlaceholderBinder())
                .addItemBinder(new NetworkErrorBinder())
                .addItemBinder(new CardMenuBinder(vm(), cardType())
                        .setShowMenu(isCardMenuEnable()).setStatArgsProvider(() -> itemExposureParams()))
                .addItemBinder(new AudioArticleBinder(vm(), cardType()));
    }

    protected void bindHomeRecyclerViewBinding(RecyclerViewBinding.Builder builder) {
        builder.addItemBinder(new HomePlaceholderBinder())
                .addItemBinder(new NetworkErrorBinder())
                .addItemBinder(new CardMenuBinder(vm(), cardType())
                        .setShowMenu(isCardMenuEnable()).setStatArgsProvider(() -> itemExposureParams()))
                .addItemBinder(new HomeItemBinder(vm()));
    }

    /**
     * Controls whether CardMenuBinder shows the card menu; subclasses return false to hide it.
     */
    protected boolean isCardMenuEnable() {
        return true;
    }

    public void scrollToTop() {
        ViewUtils.scrollToTop(mRecyclerView);
    }

    /**
     * Scrolls first, so the refreshed list is shown from its first item.
     */
    protected void scrollToTopAndRefresh() {
        ViewUtils.scrollToTop(mRecyclerView);
        vm().refresh();
    }


    @Override
    public void onPageShow() {
        super.onPageShow();
        // 绑定为曝光容器
        addExposureViewContainer(mRecyclerView);
        // Any Throwable from setting the stat page or from the retry is swallowed, so page show
        // still completes.
        try {
            GlobalPlayController.getInstance().setStatPage(StatUtil.getStatPage(this));
            //页面切换页面回来的时候，页面没有成功加载过，重新加载数据
            ListPageViewModel.State state = vm().getLoadingState();
            // Both the initial load error and a refresh error trigger a reload, for example when
            // coming back after a failed refresh.
            if (state == ListPageViewModel.State.STATE_ERROR
                    || state == ListPageViewModel.State.STATE_REFRESH_ERROR) {
                vm().refresh();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Runs the action on the calling thread, and only while a context is present.
     */
    private void doSafeAction(Runnable runnable) {
        if (getContext() == null) {
            return;
        }
        runnable.run();
    }


    /**
     * Extra statistic parameters for exposure, card and share events; null means the subclass adds
     * none.
     */
    protected Map<String, String> itemExposureParams() {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 解绑曝光容器
        removeExposureViewContainer(mRecyclerView);
    }
}
