/*
 * Keeps an article page's audio player in step with the app-wide player, and handles article and
 * sentence likes. When rendering succeeds, it checks whether the globally playing item is this
 * article's dubbed audio. If so, it pushes that play state to the page under "k_play_state" and
 * registers mCallback for later player changes. Requests from the page through onUpdateAudioState
 * either steer the matching playback or start the article's audio as a new item. mCallback stays
 * on the shared GlobalPlayController until onClearBindings removes it, and exceptions in the audio
 * paths are caught and printed rather than propagated.
 */
package com.draratro.android.article.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.manager.UserSession;
import com.weltezo.android.util.UriRouter;
import com.draratro.android.app.AppContext;
import com.draratro.android.article.cache.ArticleWebView;
import com.draratro.android.article.cache.ArticleWebViewManager;
import com.draratro.android.article.pojo.Article;
import com.draratro.android.article.pojo.ArticleStateArgs;
import com.draratro.android.audio.pojo.AudioDetail;
import com.draratro.android.audio.pojo.AudioDetailPlayable;
import com.draratro.android.edit.pojo.BaseArticleInfo;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.Response;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.player.IPlayable;
import com.draratro.android.player.PlayModel;
import com.draratro.android.player.global.GlobalPlayController;
import com.draratro.android.player.global.PlayerEventArgs;
import com.draratro.android.utils.GsonListStore;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;

public class ArticleViewModel extends BaseArticleDetailViewModel implements ArticleWebView.AudioListener {

    /**
     * Set when a sentence like request starts and cleared in both the success and error consumers,
     * so taps arriving while a request is outstanding are dropped.
     */
    private boolean isRequesting;

    public ArticleViewModel(Application application) {
        super(application);
    }

    @Override
    public void onRenderSucceeded(long articleId, BaseArticleInfo article) {
        super.onRenderSucceeded(articleId, article);
        // Reflects audio that is already playing in the global player onto the newly rendered
        // page.
        syncAudioState();
    }

    /**
     * Acts only when the current global playable is this article's audio; otherwise the page keeps
     * its default state and no callback is added. Any failure, including the cast of mArticle to
     * Article, is caught and printed.
     */
    private void syncAudioState() {
        try {
            IPlayable current = GlobalPlayController.getInstance().getPlayModel().getCurrent();
            if (matchPlayable(mArticle, current)) {
                ArticleStateArgs.Audio audioJs = getAudioState((AudioDetailPlayable) current);
                if (AppContext.isDebug()) {
                    AppLogger.info("match current playing:%d, set playState to js, args:%s",
                            mArticle.id, GsonListStore.gson.toJson(audioJs));
                }
                setBindingValue("k_play_state", new ArticleStateArgs(audioJs));
                // Registering here lets mCallback push later state changes of the same audio to
                // the page.
                GlobalPlayController.getInstance().addCallback(mCallback);
            }
        } catch (final Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * A playable counts as this article's audio only if it is an AudioDetailPlayable with biz type
     * 7, its post id equals the article id, and the article's dub voice URL is non-empty and equal
     * to the playable's URL ignoring case. A null article or any other playable type gives false,
     * and thisArticle must be an Article or the cast throws.
     */
    private boolean matchPlayable(BaseArticleInfo thisArticle, IPlayable playable) {
        Article articleInfo = (Article) thisArticle;
        if (articleInfo != null && playable instanceof AudioDetailPlayable) {
            AudioDetailPlayable audio = (AudioDetailPlayable) playable;
            long id = audio.getAudioPostId();
            return (audio.getAudioBizType() == 7 &&
                    id == articleInfo.id &&
                    !TextUtils.isEmpty(articleInfo.articleDub.voiceUrl) &&
                    articleInfo.articleDub.voiceUrl.equalsIgnoreCase(playable.url()));
        }
        return false;
    }

    private ArticleStateArgs.Audio getAudioState(AudioDetailPlayable playable) {
        // Progress is treated as a percentage of duration: duration 200000 at progress 25 gives
        // 200000 * 25 / 100.0 = 50000, truncated to long.
        long currentPosition = (long) (playable.duration() * playable.progress() / 100.0);
        return new ArticleStateArgs.Audio(playable.playing(), currentPosition, playable.duration());
    }

    /**
     * Applies a play request from the page and returns at once when no article is loaded. For the
     * matching item, the three branches cover every combination: playing but asked to stop pauses,
     * equal states seek, and stopped but asked to play resumes. Otherwise the article's audio, if
     * it has a voice URL, is built and played as a new item.
     */
    @Override
    public void onUpdateAudioState(boolean playerState, long currentPosition) {
        if (this.mArticle == null) return;
        Article contentAd = (Article) this.mArticle;
        try {
            PlayModel<IPlayable> playModel = GlobalPlayController.getInstance().getPlayModel();
            if (matchPlayable(contentAd, playModel.getCurrent())) {
                AudioDetailPlayable current = (AudioDetailPlayable) playModel.getCurrent();
                if (current.playing() && !playerState) {
                    playModel.pause();
                } else if (current.playing() == playerState) {
                    // Equal states are read as a seek, so playing with playerState true and
                    // currentPosition 30000 seeks to 30000 without changing play state.
                    playModel.seek(currentPosition);
                } else if (!current.playing() && playerState) {
                    playModel.resume();
                }
            } else { // not match, play new audio
                if (!TextUtils.isEmpty(contentAd.articleDub.voiceUrl)) {
                    // The callback is added before play so that state changes of the new item
                    // reach the page.
                    GlobalPlayController.getInstance().addCallback(mCallback);
                    AudioDetailPlayable audio = new AudioDetailPlayable(contentAd.articleDub.voiceUrl,
                            contentAd.title, AudioDetail.audioName(7));
                    // Post id and biz type 7 are set so that matchPlayable recognises this item on
                    // later calls and callbacks.
                    audio.setAudioPostId(contentAd.id);
                    audio.setAudioBizType(7);
                    // The nickname falls back to "###" when the article has no user info.
                    audio.setNickName(contentAd.userInfo == null ? "###" : contentAd.userInfo.nickName);
                    audio.duration(contentAd.articleDub.duration);
                    if (!CollectionUtil.isEmpty(contentAd.coverURLList)) {
                        audio.setCoverUrl(CollectionUtil.getFirst(contentAd.coverURLList));
                    }
                    playModel.play(audio);
                    // Event args and a restore URI of main/article carrying this page's id are
                    // recorded on the shared controller together with the new item.
                    GlobalPlayController.getInstance().setPlayerEventArgs(new PlayerEventArgs(audio));
                    GlobalPlayController.getInstance().setRestoreUri(UriRouter.buildUri("main/article",
                            "id", String.valueOf(mArticleId)));
                }
            }
        } catch (final Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Player listener that reacts only to AudioDetailPlayable items and, for this article's audio,
     * rewrites the k_play_state binding. Kicked and load-error events trigger the same refresh as
     * a play state change.
     */
    private PlayModel.CallbackAdapter<AudioDetailPlayable> mCallback = new PlayModel.CallbackAdapter() {

        @Override
        public void onPlayStateChanged(IPlayable t) {
            if (t instanceof AudioDetailPlayable) refreshPlayState((AudioDetailPlayable) t);
        }

        @Override
        public void onKicked(@Nullable IPlayable t) {
            if (t instanceof AudioDetailPlayable) onKickedPlayable((AudioDetailPlayable) t);
        }

        @Override
        public void onLoadError(IPlayable t) {
            if (t instanceof AudioDetailPlayable) onLoadErrorPlayable((AudioDetailPlayable) t);
        }

        public void refreshPlayState(AudioDetailPlayable t) {
            // Items that do not match are ignored, so changes to other audio leave this page
            // alone.
            if (matchPlayable(mArticle, t)) {
                setBindingValue("k_play_state", new ArticleStateArgs(getAudioState(t)));
            }
        }

        public void onKickedPlayable(@Nullable AudioDetailPlayable t) {
            refreshPlayState(t);
        }

        public void onLoadErrorPlayable(AudioDetailPlayable t) {
            refreshPlayState(t);
        }
    };

    @Override
    protected Observable<Response> likeObservable(boolean isLike) {
        // Like sends 1 and unlike sends -1 for this article's id.
        return ApiManager.getInstance().getApiService().likeArticle(mArticle.id, isLike ? 1 : -1);
    }

    @Override
    protected void onClearBindings() {
        // Detaches from the shared GlobalPlayController, which otherwise keeps a reference to this
        // view model through the anonymous mCallback.
        GlobalPlayController.getInstance().removeCallback(mCallback);
    }

    /**
     * Toggles a sentence like on the server. On success it mirrors the change locally: the count,
     * the saying flag, and the current user's avatar, which is empty when no user is signed in. It
     * also moves the sentence to the end of sentenceList. Start, success and error are reported to
     * the page through fireEvent.
     */
    @SuppressLint("AutoDispose")
    public void requestChangeLikeStatus(Article.Sentence sentence, boolean isLiked) {
       if (isRequesting) return;
       isRequesting = true;
        //likeType:1为点赞 -1为取消点赞
        int likeType = isLiked ? Article.Sentence.SENTENCE_LIKE : Article.Sentence.SENTENCE_UNLIKE;
        Article articleInfo = (Article) mArticle;
        // The start event carries the sentence id, while the success and error events carry the
        // sentence itself.
        fireEvent("vme_change_saying_like_status_start", sentence.id);

        ApiManager.getInstance().getApiService().likeArticleSentence(21, sentence.id, likeType)
                .compose(RxSchedulers.applySchedulers())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Response>() {
                    @Override
                    public void accept(Response response) throws Exception {
                        isRequesting = false;
                        if (sentence != null) {
                            String avatarUrl = "";
                            if (UserSession.getInstance().getUser() == null) {
                                avatarUrl = "";
                            } else {
                                avatarUrl = UserSession.getInstance().getUser().avatarUrl;
                            }

                            if (isLiked) {
                                sentence.likeNum += 1;
                                sentence.isSaying = 1;
                                if (sentence.likeUserAvatarList == null) {
                                    sentence.likeUserAvatarList = new ArrayList<String>();
                                }
                                sentence.likeUserAvatarList.add(avatarUrl);
                                sentence.isLiked = Article.Sentence.SENTENCE_LIKE;
                            } else {
                                // Unliking a sentence with likeNum 1 drops it to 0 and clears
                                // isSaying; a count still above zero leaves isSaying unchanged.
                                sentence.likeNum -= 1;
                                if (sentence.likeNum <= 0) {
                                    sentence.isSaying = 0;
                                }
                                if (!CollectionUtil.isEmpty(sentence.likeUserAvatarList)) {
                                    // Removes only the first entry equal to avatarUrl; other
                                    // entries keep their order.
                                    sentence.likeUserAvatarList.remove(avatarUrl);
                                }
                                sentence.isLiked = 0;
                            }
                            // Removing and re-adding moves the sentence to the end of the list;
                            // the contains check uses equals, so a sentence not already in the
                            // list is never added.
                            if (articleInfo.sentenceList.contains(sentence)) {
                                articleInfo.sentenceList.remove(sentence);
                                articleInfo.sentenceList.add(sentence);
                            }
                            // Stores the updated article back into the shared web view manager
                            // cache.
                            ArticleWebViewManager.getInstance().putCachedArticle(mArticle);
                        }
                        fireEvent("vme_change_saying_like_status_success", sentence);

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        fireEvent("vme_change_saying_like_status_error", sentence);
                        isRequesting = false;
                    }
                });
    }

    /**
     * Passes the dialog dismissal to the page as an event carrying the sentence.
     */
    public void onSayingActionDialogDismiss(Article.Sentence sentence) {
        fireEvent("vme_saying_action_dialog_dismiss", sentence);
    }
}
