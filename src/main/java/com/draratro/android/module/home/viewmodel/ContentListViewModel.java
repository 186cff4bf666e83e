/*
 * Base view model for a paged list of content cards. It turns list-item view events into
 * navigation events for the view, keeps one audio card in step with the global player, and applies
 * like, delete, ban, report, share and comment changes to the bound "dataList". The constructor
 * registers with EventBus, binds the view-event handlers and adds a player callback; onDestroy
 * removes the EventBus and player registrations, so the two must stay paired. The player
 * callbacks, tryToMatchPlayingItem and the play/pause handler share mCurrentPlayable and
 * mCurrentPlayingContentItem, which name the tracked card. Row changes are keyed by index, so each
 * index is looked up again just before its update.
 */
package com.draratro.android.module.home.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListRemoveUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.au.play.PlayInfo;
import com.au.utils.check.Preconditions;
import com.au.utils.collection.CollectionUtil;
import com.gallavik.pin.common.api.ReportApi;
import com.weltezo.android.manager.UserSession;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.polo.PreviewInfo;
import com.weltezo.android.polo.event.DeleteContentEvent;
import com.weltezo.android.util.LoginHelper;
import com.weltezo.android.util.ToastUtils;
import com.draratro.android.article.cache.ArticleWebViewManager;
import com.draratro.android.audio.AudioStopEvent;
import com.draratro.android.audio.pojo.AudioDetailPlayable;
import com.draratro.android.ban.BanService;
import com.draratro.android.ban.BanService;
import com.draratro.android.event.IdentifiedEvent;
import com.draratro.android.event.ShareEvent;
import com.draratro.android.event.StatusEvent;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.Response;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.module.vote.event.VoteUpdateEvent;
import com.draratro.android.module.vote.pojo.VoteContentItem;
import com.draratro.android.player.IPlayable;
import com.draratro.android.player.PlayModel;
import com.draratro.android.player.global.GlobalPlayController;
import com.draratro.android.player.global.PlayerEventArgs;
import com.draratro.android.pojo.ArticleContentItem;
import com.draratro.android.pojo.AudioArticleContentItem;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.stat.AdStatReporter;
import com.draratro.android.stat.StatUtil;
import com.melbelio.easylib.manager.ActivityManager;
import com.gallavik.pin.lib.base.ListPageViewModel;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * T is the card type held in "dataList". Subclasses give pageName and may override
 * getDefaultContentItemList, statItemClick, registerViewEventHandlers and the other hooks.
 */
public abstract class ContentListViewModel<T extends ContentItem> extends ListPageViewModel<T> {

    /**
     * View-event key for a plain card tap. The VM_EVENT_ keys below are fired back to the view;
     * each one's payload is set where it is fired: a ClickArgs, the card itself, a tag, or a
     * PreviewInfo.
     */
    public static final String VIEW_EVENT_CLICK_ITEM = "view_event_click_item";
    public static final String VM_EVENT_ITEM_NAV_TO_ARTICLE = "vm_event_item_nav_to_article";
    public static final String VM_EVENT_ITEM_NAV_TO_AD = "vm_event_item_nav_to_ad";
    public static final String VM_EVENT_ITEM_NAV_TO_AUDIO_ARTICLE = "vm_event_item_nav_to_audio_article";
    public static final String VM_EVENT_ITEM_NAV_TO_AUDIO_COURSE = "vm_event_item_nav_to_audio_course";
    public static final String VM_EVENT_ITEM_NAV_ARTICLE_COMMENT = "vm_event_item_nav_article_comment";
    public static final String VM_EVENT_ITEM_POPUP_REPORT_DIALOG = "vm_event_item_popup_report_dialog";
    public static final String VM_EVENT_ITEM_NAV_TO_USER = "vm_event_item_nav_to_user";
    public static final String VM_EVENT_PREVIEW = "vm_event_preview";
    public static final String VM_EVENT_ITEM_NAV_TO_TAG = "vm_event_item_nav_to_tag";
    public static final String VM_EVENT_ITEM_NAV_TO_VOTE = "vm_event_item_nav_to_vote";
    public static final String VM_EVENT_SHARE = "vm_event_share";
    /**
     * Forwards global player callbacks to this list and ignores any playable that is not an
     * AudioDetailPlayable. Each handler acts only when sameAudio matches the playable with
     * mCurrentPlayable, so audio that is not tracked here leaves the rows alone.
     */
    private PlayModel.Callback<AudioDetailPlayable> mPlayCallback = new PlayModel.Callback() {
        // Query info, load start, load end and the audio session id change no row here.
        public void onQueryInfo(PlayInfo info) {
        }

        public void onProgress(IPlayable iPlayable) {
            if (iPlayable instanceof AudioDetailPlayable) updateProgress((AudioDetailPlayable) iPlayable);
        }

        public void onLoadStart(IPlayable iPlayable) {
            if (iPlayable instanceof AudioDetailPlayable) handleLoadStart((AudioDetailPlayable) iPlayable);
        }

        public void onLoadEnd(IPlayable iPlayable) {
            if (iPlayable instanceof AudioDetailPlayable) handleLoadEnd((AudioDetailPlayable) iPlayable);
        }

        public void onPlay(IPlayable iPlayable) {
            if (iPlayable instanceof AudioDetailPlayable) onPlayStarted((AudioDetailPlayable) iPlayable);
        }

        public void onStop(IPlayable iPlayable) {
            if (iPlayable instanceof AudioDetailPlayable) onStopReset((AudioDetailPlayable) iPlayable);
        }

        // A pause only refreshes the tracked row and keeps the tracked pair. Stop, play end, load
        // error and kick all clear it through resetCurrentPlaying.
        public void onPause(IPlayable iPlayable) {
            if (iPlayable instanceof AudioDetailPlayable) refreshIfCurrent((AudioDetailPlayable) iPlayable);
        }

        public void onPlayEnd(IPlayable iPlayable) {
            if (iPlayable instanceof AudioDetailPlayable) onPlayEndReset((AudioDetailPlayable) iPlayable);
        }

        public void onLoadError(IPlayable iPlayable) {
            if (iPlayable instanceof AudioDetailPlayable) onLoadErrorReset((AudioDetailPlayable) iPlayable);
        }

        public void onKicked(@Nullable IPlayable iPlayable) {
            if (iPlayable instanceof AudioDetailPlayable) onKickedReset((AudioDetailPlayable) iPlayable);
        }

        public void refreshIfCurrent(AudioDetailPlayable iPlayable) {
            if (AudioDetailPlayable.sameAudio(ContentListViewModel.this.mCurrentPlayable, iPlayable)) {
                ContentListViewModel.this.updatePlayingStatus();
            }
        }

        public void handleLoadStart(AudioDetailPlayable audioDetailPlayable) {
        }

        public void handleLoadEnd(AudioDetailPlayable audioDetailPlayable) {
        }

        // When nothing is tracked yet, for example when playback started on another screen, it
        // first looks for the matching card in the current list so that the card's row can show
        // the playing state.
        public void onPlayStarted(AudioDetailPlayable iPlayable) {
            if (ContentListViewModel.this.mCurrentPlayable == null) {
                ContentListViewModel.this.tryToMatchPlayingItem((List) ContentListViewModel.this.getValue("dataList"));
            }
            if (AudioDetailPlayable.sameAudio(ContentListViewModel.this.mCurrentPlayable, iPlayable)) {
                ContentListViewModel.this.updatePlayingStatus();
            }
        }

        public void onStopReset(AudioDetailPlayable iPlayable) {
            if (AudioDetailPlayable.sameAudio(ContentListViewModel.this.mCurrentPlayable, iPlayable)) {
                ContentListViewModel.this.resetCurrentPlaying();
            }
        }


        // Progress ticks redraw only the duration field of the tracked row, at the index found in
        // the list at that moment.
        public void updateProgress(AudioDetailPlayable iPlayable) {
            if (AudioDetailPlayable.sameAudio(ContentListViewModel.this.mCurrentPlayable, iPlayable) && ContentListViewModel.this.mCurrentPlayingContentItem != null) {
                ContentListViewModel.this.updatePlayingDuration(((List) ContentListViewModel.this.getValue("dataList")).indexOf(ContentListViewModel.this.mCurrentPlayingContentItem));
            }
        }


        public void onPlayEndReset(AudioDetailPlayable iPlayable) {
            if (AudioDetailPlayable.sameAudio(ContentListViewModel.this.mCurrentPlayable, iPlayable)) {
                ContentListViewModel.this.resetCurrentPlaying();
            }
        }

        public void onLoadErrorReset(AudioDetailPlayable iPlayable) {
            if (AudioDetailPlayable.sameAudio(ContentListViewModel.this.mCurrentPlayable, iPlayable)) {
                ContentListViewModel.this.resetCurrentPlaying();
            }
        }

        // sameAudio receives the tracked playable, which may itself be null when nothing is
        // tracked.
        public void onKickedReset(@Nullable AudioDetailPlayable iPlayable) {
            if (AudioDetailPlayable.sameAudio(ContentListViewModel.this.mCurrentPlayable, iPlayable)) {
                ContentListViewModel.this.resetCurrentPlaying();
            }
        }

        public void onAudioSessionId(int audioSessionId) {
        }
    };
    /**
     * The tracked card and its playable. The play/pause handler and tryToMatchPlayingItem set them
     * together, and resetCurrentPlaying clears them together.
     */
    private ContentItem mCurrentPlayingContentItem;
    private AudioDetailPlayable mCurrentPlayable;
    /**
     * Extra stat arguments merged into the post_comment, post_click and post_like events. When it
     * is unset, null is passed to putAll.
     */
    private StatUtil.IStatArgsProvider mStatArgsProvider;
    /**
     * When set, like requests are handed to login(runnable); otherwise they run at once.
     */
    private LoginHelper.LoginHandler mLoginHandler;

    public ContentListViewModel(Application application) {
        super(application);
        // Registered here and unregistered in onDestroy. The @Subscribe methods below are
        // delivered on the main thread.
        EventBus.getDefault().register(this);
        registerViewEventHandlers();
        GlobalPlayController.getInstance().addPlayCallback(this.mPlayCallback);
    }

    /**
     * Size of the bound list, or 0 while no list is bound.
     */
    public int getCount() {
        List list = (List) getBindingValue("dataList");
        return list != null ? list.size() : 0;
    }

    public void setStatArgsProvider(StatUtil.IStatArgsProvider iStatArgsProvider) {
        this.mStatArgsProvider = iStatArgsProvider;
    }

    /**
     * The row is updated first, while the fields still point at it, so it shows the stopped state.
     * Clearing the fields first would make updatePlayingStatus skip the row.
     */
    private void resetCurrentPlaying() {
        updatePlayingStatus();
        this.mCurrentPlayable = null;
        this.mCurrentPlayingContentItem = null;
    }

    /**
     * Pushes two single-field updates for the tracked row: "audio_playing" from the playable's
     * playing flag, then "audio_duration". Any exception along the way is caught and dropped.
     */
    private void updatePlayingStatus() {
        try {
            if (this.mCurrentPlayingContentItem != null) {
                int indexOf = ((List) getValue("dataList")).indexOf(this.mCurrentPlayingContentItem);
                // The lambda reads the mCurrentPlayable field when it is evaluated, not when the
                // update is built.
                setBindingValue("dataList", UpdateSingle.of(indexOf, "audio_playing", o -> mCurrentPlayable.playing()));
                updatePlayingDuration(indexOf);
            }
        } catch (Throwable th) {
        }
    }

    /**
     * The whole tracked playable is given as the "audio_duration" value for the row at this index.
     */
    private void updatePlayingDuration(int index) {
        setBindingValue("dataList", UpdateSingle.of(index, "audio_duration", o -> mCurrentPlayable));
    }

    /**
     * Only cards with itemType 0 respond; others fire nothing and report no stat. The click is
     * reported, then one event is fired by contentType. Types 7, 13 and 14 send a ClickArgs
     * carrying fromComment, while 15 and 11 send the bare card. For example, a comment tap on a
     * type 13 card fires the audio article event with fromComment true. Any other type goes to a
     * state check with false and a short toast.
     */
    private void onItemClick(ContentItem item, int position, Object view, boolean fromComment) {
        if (item.itemType() == 0) {
            statItemClick(item, position);
            ClickArgs clickArgs = new ClickArgs(item, fromComment);
            switch (item.contentType) {
                case 7:
                    fireEvent(VM_EVENT_ITEM_NAV_TO_ARTICLE, clickArgs);
                    return;
                case 13:
                    fireEvent(VM_EVENT_ITEM_NAV_TO_AUDIO_ARTICLE, clickArgs);
                    return;
                case 14:
                    fireEvent(VM_EVENT_ITEM_NAV_TO_AUDIO_COURSE, clickArgs);
                    return;
                case 15:
                    fireEvent(VM_EVENT_ITEM_NAV_TO_AD, item);
                    return;
                case 11:
                    fireEvent(VM_EVENT_ITEM_NAV_TO_VOTE, item);
                    return;
                default:
                    Preconditions.checkState(false, "不支持的卡片类型:" + item.contentType);
                    ToastUtils.showShort("暂不支持该卡片的跳转");
                    return;
            }
        }
    }

    /**
     * Hook for subclasses. The default reports the click through AdStatReporter under pageName.
     */
    protected void statItemClick(ContentItem item, int position) {
        AdStatReporter.reportItemClick(item, pageName());
    }

    /**
     * Binds each view-event key to its handler. It runs from the base constructor, before any
     * subclass field initialisers.
     */
    protected void registerViewEventHandlers() {
        // A plain card tap passes fromComment false.
        bindListItemViewEventHandler(VIEW_EVENT_CLICK_ITEM, (ListItemViewEventHandler<ContentItem>) (event, pos, objItem, extra, view) -> onItemClick(objItem, pos, view, false));
        bindListItemViewEventHandler("view_event_avatar_click", (ListItemViewEventHandler<ContentItem>) (event, pos, objItem, extra, view) -> {
            AdStatReporter.reportAvatarClick(objItem, pageName());
            fireEvent(VM_EVENT_ITEM_NAV_TO_USER, objItem);
        });
        // Non-audio cards are ignored. A tap on a card that differs from the tracked one in post
        // id or content type stops any current audio. That card is then tracked, cast to
        // AudioArticleContentItem for its playable. A tap on the tracked card reuses its playable.
        bindListItemViewEventHandler("view_event_play_pause_click", (ListItemViewEventHandler<ContentItem>) (event, pos, objItem, extra, view) -> {
            if (!objItem.isAudio()) {
                return;
            }
            PlayModel<IPlayable> playModel = GlobalPlayController.getInstance().getPlayModel();
            // a different audio item was clicked: stop the current one and switch to it
            if (this.mCurrentPlayable == null
                    || objItem.postId() != this.mCurrentPlayable.getAudioPostId()
                    || objItem.contentType != this.mCurrentPlayable.getAudioBizType()) {
                if (this.mCurrentPlayable != null) {
                    playModel.stop();
                }
                this.mCurrentPlayingContentItem = objItem;
                this.mCurrentPlayable = ((AudioArticleContentItem) objItem).getPlayable();
            }
            // The play-click stat is sent only when the playable is not playing at the moment of
            // the tap.
            if (!this.mCurrentPlayable.playing()) {
                AdStatReporter.reportPlayClick(objItem, pageName());
            }
            GlobalPlayController.getInstance().getPlayModel().play(this.mCurrentPlayable);
            // If the playable reports playing after play(), it becomes the player's event args and
            // the source tag is cleared.
            if (this.mCurrentPlayable.playing()) {
                GlobalPlayController.getInstance().setPlayerEventArgs(new PlayerEventArgs(this.mCurrentPlayable));
                GlobalPlayController.getInstance().setSourceTag(null);
            }
        });
        // The overflow menu asks the view to open the report dialog for the card.
        bindListItemViewEventHandler("view_event_menu_click", (ListItemViewEventHandler<ContentItem>) (event, pos, objItem, extra, view) -> fireEvent(VM_EVENT_ITEM_POPUP_REPORT_DIALOG, objItem));
        bindListItemViewEventHandler("view_event_share_click", new ListItemViewEventHandler<T>() {
            @Override
            public void onListItemViewEvent(String event, int pos, @NonNull T objItem, Object extra, Object view) {
                ContentListViewModel.this.fireEvent(ContentListViewModel.VM_EVENT_SHARE, objItem);
            }
        });
        // Only cards with itemType 0 send a post_comment stat. They then go through onItemClick
        // with fromComment true, which ends up in ClickArgs.
        bindListItemViewEventHandler("view_event_comment_click", new ListItemViewEventHandler<T>() {
            @Override
            public void onListItemViewEvent(String event, int pos, @NonNull T objItem, Object extra, Object view) {
                if (objItem.itemType() == 0) {
                    StatUtil.newEvent(ContentListViewModel.this.pageName(), "post_comment").put("post_id", objItem.postId()).put("type", objItem.contentType()).putAll(ContentListViewModel.this.mStatArgsProvider != null ? ContentListViewModel.this.mStatArgsProvider.args() : null).send();
                    ContentListViewModel.this.onItemClick(objItem, pos, view, true);
                }
            }
        });
        bindListItemViewEventHandler("view_event_like_click", new ListItemViewEventHandler<T>() {
            @Override
            public void onListItemViewEvent(String event, int pos, @NonNull T objItem, Object extra, Object view) {
                ContentListViewModel.this.clickLike(objItem);
            }
        });
        // Logs every picture tap. A preview opens only under the condition noted below.
        bindListItemViewEventHandler("view_event_click_pic", new ListItemViewEventHandler<T>() {
            @Override
            public void onListItemViewEvent(String event, int pos, @NonNull T objItem, Object extra, Object view) {
                AppLogger.info("event = " + event + ",itemPosition = " + pos + ",itemData = " + objItem.title() + ",value = " + extra + ",extra=  " + view);
                // An Integer extra is the picture index passed to the preview. Only content type 7
                // opens one, and its data must be an ArticleInfo.
                if (extra instanceof Integer && objItem.contentType == 7) {
                    //统计点击帖子里的图
                    StatUtil.newEvent(ContentListViewModel.this.pageName(), "post_click").put("post_id", objItem.postId()).put("type", objItem.contentType()).put("detail_flag", 1).putAll(ContentListViewModel.this.mStatArgsProvider != null ? ContentListViewModel.this.mStatArgsProvider.args() : null).send();

                    List<String> list = ((ArticleContentItem.ArticleInfo) objItem.getData()).coverURLList;
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", objItem.contentType);
                    bundle.putLong("post_id", objItem.postId());
                    // PreviewInfo gets the cover URLs, the tapped index, the "post_detail" source
                    // and a bundle with the type and post id.
                    ContentListViewModel.this.fireEvent(ContentListViewModel.VM_EVENT_PREVIEW, new PreviewInfo(list, (Integer) extra, "post_detail", bundle));
                }
            }
        });
    }

    /**
     * Binds the placeholder list, which is empty unless a subclass overrides
     * getDefaultContentItemList.
     */
    public void setPlaceHolderList() {
        setValue("dataList", getDefaultContentItemList());
    }

    /**
     * Preloads pages for positions startPos to endPos inclusive, with the end clamped to the list
     * size. For example, startPos 2 and endPos 10 on a 6-item list visit indexes 2 to 5. Only type
     * 7 cards are preloaded, as a moment or an article depending on isMomentStyle. A list must
     * already be bound.
     */
    public void preLoadArticles(int startPos, int endPos) {
        List list = (List) getBindingValue("dataList");
        int end = Math.min(endPos + 1, list.size());
        for (int i = startPos; i < end; i++) {
            ContentItem contentItem = (ContentItem) list.get(i);
            if (contentItem.contentType() == 7) {
                if (((ArticleContentItem) contentItem).isMomentStyle()) {
                    ArticleWebViewManager.getInstance().preloadMoment(contentItem.postId());
                } else {
                    ArticleWebViewManager.getInstance().preloadArticle(contentItem.postId());
                }
            }
        }
    }

    /**
     * Collections.emptyList is immutable, so callers cannot add to this default.
     */
    public List<ContentItem> getDefaultContentItemList() {
        return Collections.emptyList();
    }

    /**
     * Looks for the player's current playable in the given list by post id and content type. On a
     * match, that card and the player's playable become the tracked pair, and an
     * AudioArticleContentItem also gets the playable through setPlayable. Returns false when the
     * player holds no AudioDetailPlayable or no card matches; the tracked fields are then left
     * unchanged.
     */
    private boolean tryToMatchPlayingItem(List<T> list) {
        IPlayable audioPlayable = GlobalPlayController.getInstance().getPlayModel().getPlayable();
        if (!(audioPlayable instanceof AudioDetailPlayable)) {
            return false;
        }
        AudioDetailPlayable playable = (AudioDetailPlayable) audioPlayable;
        long postId = playable.getAudioPostId();
        int bizType = playable.getAudioBizType();
        ContentItem curAudioItem = CollectionUtil.find(list, item -> item.postId() == postId && item.contentType == bizType);
        if (curAudioItem == null) {
            return false;
        }
        this.mCurrentPlayingContentItem = curAudioItem;
        this.mCurrentPlayable = playable;
        if (this.mCurrentPlayingContentItem instanceof AudioArticleContentItem) {
            ((AudioArticleContentItem) this.mCurrentPlayingContentItem).setPlayable(this.mCurrentPlayable);
        }
        return true;
    }

    /**
     * True only for a non-null card with non-null userInfo whose userId equals the session user
     * id.
     */
    public boolean isMyContent(ContentItem contentItem) {
        return contentItem != null && contentItem.userInfo != null && contentItem.userInfo.userId == UserSession.getInstance().getUserId();
    }

    /**
     * After a refresh the old tracked card belongs to the previous list, so it is cleared and
     * matched again against the new data. When nothing matches, mCurrentPlayable keeps its old
     * value while the card stays null.
     */
    @Override
    protected void onRefreshList(List<T> data) {
        super.onRefreshList(data);
        this.mCurrentPlayingContentItem = null;
        if (tryToMatchPlayingItem(data)) {
            updatePlayingStatus();
        }
    }

    /**
     * Picks the delete request by contentType: 7 for an article, 11 for a vote, 13 for an audio
     * article. Any other type returns without sending a request.
     */
    @SuppressLint({"AutoDispose"})
    public void deleteItem(T contentItem) {
        Observable<Response> observable;
        AppLogger.info("deleteItem index  = " + indexOf(contentItem));
        switch (contentItem.contentType) {
            case 7:
                observable = ApiManager.getInstance().getApiService().deleteArticle(contentItem.postId());
                break;
            case 11:
                observable = ApiManager.getInstance().getApiService().deleteVote(contentItem.postId());
                break;
            case 13:
                observable = ApiManager.getInstance().getApiService().deleteAudioArticle(contentItem.postId());
                break;
            default:
                observable = null;
                break;

        }
        if (observable == null) {
            return;
        }
        // The request runs on the io scheduler and passes checkResponse. Its result is observed on
        // the main thread, where the list is changed.
        observable.subscribeOn(Schedulers.io()).compose(RxSchedulers.checkResponse()).observeOn(AndroidSchedulers.mainThread()).subscribe(createDeleteObserver(contentItem));
    }

    /**
     * On success the card is looked up again, since the list may have changed while the request
     * ran. Only if it is still present is it removed, a DeleteContentEvent posted and a success
     * toast shown. A failure logs the stack trace and shows a failure toast.
     */
    private Observer<Response> createDeleteObserver(final T contentItem) {
        return new Observer<Response>() {
            @Override
            public void onSubscribe(Disposable disposable) {
            }

            @Override
            public void onNext(Response response) {
                int index = ContentListViewModel.this.indexOf(contentItem);
                if (index >= 0) {
                    ContentListViewModel.this.deleteContentItem(index);
                    EventBus.getDefault().post(new DeleteContentEvent(contentItem));
                    ToastUtils.showShort("删除成功");
                }
            }

            @Override
            public void onError(Throwable th) {
                AppLogger.error(Log.getStackTraceString(th));
                ToastUtils.showShort("删除失败");
            }

            @Override
            public void onComplete() {
            }
        };
    }

    /**
     * Before removing the row, stops playback when that row holds the tracked card and the player
     * still plays the same audio, checked by sameAudio against the player's own playable. A
     * negative index, such as indexOf's result for a missing card, does nothing.
     */
    protected void deleteContentItem(int index) {
        if (index >= 0) {
            if (this.mCurrentPlayingContentItem != null && ((List) getValue("dataList")).indexOf(this.mCurrentPlayingContentItem) == index) {
                IPlayable audioPlayable = GlobalPlayController.getInstance().getPlayModel().getPlayable();
                if (!(this.mCurrentPlayable == null || !(audioPlayable instanceof AudioDetailPlayable) || !AudioDetailPlayable.sameAudio(this.mCurrentPlayable, (AudioDetailPlayable) audioPlayable))) {
                    stopAudio();
                }
            }
            setBindingValue("dataList", ListRemoveUpdate.of(index));
        }
    }

    /**
     * Skips article cards that have no articleInfo. On success the card is removed at the index it
     * has at that moment; a failure is only logged.
     */
    @SuppressLint({"CheckResult", "AutoDispose"})
    public void ban(T contentItem) {
        if (!isDataValid(contentItem)) {
            return;
        }
        new BanService().ban(contentItem.postId(), contentItem.contentType).subscribe((Consumer<Response>) response -> {
            AppLogger.info("屏蔽成功");
            deleteContentItem(indexOf(contentItem));
        }, th -> {
            AppLogger.error(Log.getStackTraceString(th));
        });
    }

    /**
     * Uses the same validity check as ban. Success shows a toast; failure is only logged.
     */
    @SuppressLint({"CheckResult", "AutoDispose"})
    public void report(ContentItem contentItem, String reason) {
        if (!isDataValid(contentItem)) {
            return;
        }
        new ReportApi().requestReport(contentItem.postId(), contentItem.contentType, reason).subscribe(new Consumer<Response>() {
            @Override
            public void accept(Response response) throws Exception {
                ToastUtils.showShort("举报成功~");
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable th) throws Exception {
                AppLogger.error(Log.getStackTraceString(th));
            }
        });
    }

    /**
     * Returns the card unchanged here.
     */
    public ContentItem formatTagListOf(ContentItem contentItem) {
        return contentItem;
    }

    /**
     * Cards that are not articles always pass; an article card needs a non-null articleInfo.
     */
    protected boolean isDataValid(ContentItem contentItem) {
        return !(contentItem instanceof ArticleContentItem) || ((ArticleContentItem) contentItem).articleInfo != null;
    }

    /**
     * Always false here.
     */
    public boolean isFirstArticle(ArticleContentItem articleContentItem) {
        return false;
    }

    /**
     * Judged from the first item only. A non-zero itemType counts as a placeholder list; a null
     * first item gives false.
     */
    public boolean isPlaceHolder() {
        ContentItem contentItem = (ContentItem) getData(0);
        return contentItem != null && contentItem.itemType != 0;
    }

    /**
     * The first item's itemType, or 1 when getData(0) gives null.
     */
    public int listType() {
        ContentItem contentItem = (ContentItem) getData(0);
        if (contentItem == null) {
            return 1;
        }
        return contentItem.itemType;
    }

    /**
     * Sends the stat only; no ban request is made here.
     */
    public void clickBan(ContentItem contentItem) {
        AdStatReporter.reportBanClick(contentItem, pageName());
    }

    /**
     * Sends the stat only; no report request is made here.
     */
    public void clickReport(ContentItem contentItem) {
        AdStatReporter.reportReportClick(contentItem, pageName());
    }

    /**
     * Reports the tag click, then asks the view to open the tag page with the HashTagInfo.
     */
    public void clickTag(ContentItem contentItem, HashTagInfo hashTagInfo) {
        AdStatReporter.reportTagClick(contentItem, hashTagInfo, pageName());
        fireEvent(VM_EVENT_ITEM_NAV_TO_TAG, hashTagInfo);
    }

    /**
     * Stops the player only when it holds an AudioDetailPlayable, then posts AudioStopEvent. Other
     * kinds of playback keep running.
     */
    protected void stopAudio() {
        PlayModel<IPlayable> playModel = GlobalPlayController.getInstance().getPlayModel();
        if (playModel.getPlayable() instanceof AudioDetailPlayable) {
            playModel.stop();
            EventBus.getDefault().post(new AudioStopEvent());
        }
    }

    /**
     * Removes the first card whose post id equals the event's userId and whose content type equals
     * banType. The card is taken straight out of the list returned by getValue, with no binding
     * update.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBanSuccess(BanService.BanEvent banEvent) {
        if (banEvent != null) {
            List<ContentItem> list = (List<ContentItem>) getValue("dataList");
            ContentItem contentItem = CollectionUtil.find(list, item -> item.postId() == banEvent.userId && item.contentType == banEvent.banType);
            if (contentItem != null) {
                list.remove(contentItem);
            }
        }
    }

    /**
     * Finds the first VoteContentItem whose vote id matches and replaces its voteInfo. It pushes a
     * single-item update and stops at that first match.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVoteSuccess(VoteUpdateEvent voteUpdateEvent) {
        if (voteUpdateEvent == null) {
            return;
        }
        List<T> dataList = getDataList();
        if (!CollectionUtil.isEmpty(dataList)) {
            for (T t : dataList) {
                if (t instanceof VoteContentItem) {
                    VoteContentItem voteContentItem = (VoteContentItem) t;
                    if (voteContentItem.voteInfo.id == voteUpdateEvent.voteId) {
                        voteContentItem.voteInfo = voteUpdateEvent.voteInfo;
                        setBindingValue("dataList", UpdateSingle.of(t));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Applies a like count sent from elsewhere. It changes the card only when the card is found by
     * type and post id, its likeCount differs from the event's status, and
     * syncLikeCountAfterInteract accepts the value.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLikeCountUpdate(StatusEvent statusEvent) {
        ContentItem findItem;
        if (statusEvent != null && (findItem = findItem(statusEvent.type, statusEvent.sequence)) != null && findItem.likeCount != statusEvent.status && findItem.syncLikeCountAfterInteract(statusEvent.status)) {
            setValue("dataList", UpdateSingle.of(findItem));
        }
    }

    /**
     * Only resultCode 1 counts. The matching card's shareCount rises by one and the card is
     * redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareSucceeded(ShareEvent shareEvent) {
        ContentItem findItem;
        if (shareEvent.resultCode == 1 && (findItem = findItem(shareEvent.bizType, shareEvent.bizId)) != null) {
            findItem.shareCount++;
            setValue("dataList", UpdateSingle.of(findItem));
        }
    }

    /**
     * Events with an extra id are skipped. Otherwise the target card's commentCount rises by one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPublishCommentSucceeded(IdentifiedEvent identifiedEvent) {
        ContentItem findItem;
        if (!identifiedEvent.hasExtraId() && (findItem = findItem(identifiedEvent.type, identifiedEvent.targetId)) != null) {
            findItem.commentCount++;
            setValue("dataList", UpdateSingle.of(findItem));
        }
    }

    /**
     * The first card with this content type and post id, as CollectionUtil.find returns it.
     */
    private ContentItem findItem(int type, long postId) {
        return CollectionUtil.find((List<ContentItem>) getValue("dataList"), item -> item.postId() == postId && item.contentType == type);
    }

    public void setLoginHandler(LoginHelper.LoginHandler loginHandler) {
        this.mLoginHandler = loginHandler;
    }

    /**
     * Only types that have a like endpoint go on. The post_like stat is sent before any login
     * step. The request is bound to bindUntilDestroy, and a success updates the row through
     * onLikeSucceeded.
     */
    private void clickLike(final T contentItem) {
        Observable<Response> likeObservable = getLikeObservable(contentItem);
        if (likeObservable != null) {
            StatUtil.newEvent(pageName(), "post_like").put("post_id", contentItem.postId()).put("type", contentItem.contentType()).putAll(this.mStatArgsProvider != null ? this.mStatArgsProvider.args() : null).send();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    likeObservable.compose(RxSchedulers.checkResponse()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(bindUntilDestroy())
                            .subscribe(response -> onLikeSucceeded(contentItem), th -> AppLogger.error(Log.getStackTraceString(th)));
                }
            };
            // With a login handler the request runnable is passed to it; without one the request
            // starts at once.
            if (this.mLoginHandler != null) {
                this.mLoginHandler.login(runnable);
            } else {
                runnable.run();
            }
        }
    }

    /**
     * The new state is decided from isLiked as it was before the change: 0 or less means the tap
     * was a like. For example, likeCount 5 with isLiked 0 gives the count "6" and the status 1.
     * Both row updates compute their values from the card when applied. A StatusEvent with the
     * card's likeCount is then posted.
     */
    private void onLikeSucceeded(T contentItem) {
        AppLogger.info("clickLike " + contentItem.title());
        boolean eventLiked = contentItem.isLiked <= 0;
        int pos = indexOf(contentItem);
        if (pos >= 0) {
            setBindingValue("dataList", UpdateSingle.of(pos, "key_like_count", item -> updateLikeCount(eventLiked, (ContentItem) item)));
            setBindingValue("dataList", UpdateSingle.of(pos, "key_change_like_status", item -> updateLikeStatus(eventLiked, (ContentItem) item)));
            EventBus.getDefault().post(new StatusEvent(contentItem.contentType, contentItem.postId(), contentItem.likeCount));
        }
    }

    /**
     * Moves likeCount by one in the chosen direction, stores it on the card and returns it as a
     * String for the "key_like_count" field.
     */
    private static Object updateLikeCount(boolean eventLiked, ContentItem item) {
        int intValue;
        if (eventLiked) {
            intValue = item.likeCount + 1;
        } else {
            intValue = item.likeCount - 1;
        }
        item.likeCount = intValue;
        return String.valueOf(intValue);
    }

    /**
     * Sets isLiked to 1 for a like or -1 for an unlike and returns that same value for the row.
     */
    private static Object updateLikeStatus(boolean eventLiked, ContentItem item) {
        int i = 1;
        if (!eventLiked) {
            i = -1;
        }
        item.isLiked = i;
        return Integer.valueOf(i);
    }

    /**
     * isLiked of 0 or less asks to like (1); anything else asks to unlike (-1). Types 7, 13 and 14
     * have endpoints. Other types give null, and clickLike then does nothing.
     */
    private Observable<Response> getLikeObservable(T contentItem) {
        int isLiked = contentItem.isLiked <= 0 ? 1 : -1;
        switch (contentItem.contentType) {
            case 7:
                return ApiManager.getInstance().getApiService().likeArticle(contentItem.postId(), isLiked);
            case 13:
                return ApiManager.getInstance().getApiService().likeAudioArticle(contentItem.postId(), isLiked);
            case 14:
                return ApiManager.getInstance().getApiService().likeCourseAudioDetail(contentItem.postId(), isLiked);
            default:
                return null;
        }
    }

    /**
     * Removes the constructor's EventBus and player registrations. Detail audio is stopped only
     * when isSingleActivity reports true.
     */
    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);
        EventBus.getDefault().unregister(this);
        GlobalPlayController.getInstance().removePlayCallback(this.mPlayCallback);
        if (ActivityManager.getInstance().isSingleActivity()) {
            stopAudio();
        }
    }

    /**
     * Page name attached to every stat sent from this model.
     */
    public abstract String pageName();

    /**
     * Card kind constants, kept in source only.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CardType {
        public static final int OTHER = 3;
        public static final int RECOMMEND = 1;
        public static final int USER = 2;

    }

    /**
     * Payload of the article, audio article and audio course events. fromComment is true when the
     * tap came through the comment button.
     */
    public static class ClickArgs {
        public boolean fromComment;
        public ContentItem item;

        public ClickArgs(ContentItem contentItem, boolean fromComment) {
            this.item = contentItem;
            this.fromComment = fromComment;
        }
    }
}
