/*
 * Holds the state for one comment composer and sends the comment. The dialog sets the biz type,
 * target data and callback, forwards text changes so the character count label updates, and calls
 * publishComment. That method fills the shared PublishCommentData with the text and emotion, then
 * either calls the vote comment API through RxJava or runs a PublishTask, and reports the outcome
 * through Callback. Subscriptions from the vote path are kept in a list that is pruned after each
 * result.
 */
package com.draratro.android.comment;

import android.annotation.SuppressLint;
import android.app.Application;

import cn.uc.android.lib.valuebinding.event.ViewEventHandler;

import com.weltezo.android.notification.NotificationAuthUtil;
import com.weltezo.android.util.ActivityNavigator;
import com.draratro.android.app.AppContext;
import com.draratro.android.article.model.CommentModel;
import com.draratro.android.article.pojo.Comment;
import com.draratro.android.article.task.PublishTask;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.pojo.EmotionInfo;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.utils.EmojiUtils;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PublishCommentViewModel extends BaseViewModel {

    public static final String BINDING_KEY_CHARACTER_COUNT = "k_char_count";
    public static final String VE_TEXT_CHANGED = "ve_text_changed";

    private PublishCommentData mPublishCommentData;
    /**
     * Subscriptions of vote comment requests; dispose removes the finished ones.
     */
    private List<Disposable> mDisposableList = new ArrayList<>();
    private Callback mCallback;
    private int mBizType;

    public PublishCommentViewModel(Application application) {
        super(application);
        bindViewEventHandler(VE_TEXT_CHANGED, (ViewEventHandler<CharSequence>) (text, extra) -> {
            // countDisplayLength measures the text as displayed, and the label sets that against
            // the 500 cap, for example '37/500'.
            setBindingValue(BINDING_KEY_CHARACTER_COUNT, EmojiUtils.countDisplayLength(text.toString()) + "/500");
        });
    }

    public void setBizType(int bizType) {
        mBizType = bizType;
    }

    @SuppressLint("AutoDispose")
    public void publishComment(String content, EmotionInfo selectedEmotionInfo) {
        // Without target data nothing is sent and the callback gets null, so Callback
        // implementations must accept a null argument.
        if (mPublishCommentData == null) {
            if (mCallback != null) {
                mCallback.onPublishCommentFailed(null);
            }
            return;
        }
        AppLogger.log("publishing new comment...");
        // failure callbacks report the data this publish was started with
        PublishCommentData commentData = mPublishCommentData;
        // The shared data object is filled in place, and the emotion is overwritten only when one
        // is selected; the success callback then receives this same object.
        mPublishCommentData.content = content;

        String gifUrl = null;
        if (selectedEmotionInfo != null) {
            gifUrl = selectedEmotionInfo.imgUrl;
            mPublishCommentData.emotion = selectedEmotionInfo;
        }
        // A biz type of 11 goes to the vote comment endpoint, and any other value uses
        // PublishTask.
        if (mBizType == 11) {
            // A parentId of -1 means no parent and is sent as 0, while for example 42 is sent as
            // 42. The request runs on the io scheduler and its result comes back on the main
            // thread.
            mDisposableList.add(
                    ApiManager.getInstance().getApiService().publishVoteComment(mPublishCommentData.type, mPublishCommentData.articleId, mPublishCommentData.content,
                            gifUrl, mPublishCommentData.parentId != -1 ? mPublishCommentData.parentId : 0)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .compose(RxSchedulers.transformer())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(comment -> {
                                if (mCallback != null) {
                                    mCallback.onPublishCommentSucceeded(mPublishCommentData, comment);
                                }
                                AppLogger.log("published new comment!");
                                // Runs after both success and failure. It drops finished
                                // subscriptions from the list and leaves pending ones running.
                                dispose();
                            }, throwable -> {
                                if (mCallback != null) {
                                    mCallback.onPublishCommentFailed(commentData);
                                }
                                dispose();
                            })
            );
        } else {
            // PublishTask takes int ids, so articleId and parentId are narrowed by cast, and a
            // parentId of -1 is passed unchanged.
            CommentModel commentModel = new CommentModel();
            PublishTask.Builder commentTask = PublishTask.builder(mPublishCommentData.type).articleId((int) mPublishCommentData.articleId).content(mPublishCommentData.content)
                    .parentId((int) mPublishCommentData.parentId);
            // An imgUrl starting with '/' is treated as a local file path and given as a local
            // image, with a stat event when the type is not -1; any other URL is given as a remote
            // image.
            if (selectedEmotionInfo != null && selectedEmotionInfo.imgUrl.startsWith("/")) {
                commentTask.localImages(new String[]{selectedEmotionInfo.imgUrl});
                if (mPublishCommentData.type != -1) {
                    StatUtil.event("comment", "ime_gif_pub").put("type", mPublishCommentData.type).send();
                }
            } else if (selectedEmotionInfo != null) {
                commentTask.imageUrls(new String[]{selectedEmotionInfo.imgUrl});
            }
            commentTask.model(commentModel)
                    .listener(new PublishTask.Listener() {
                        @Override
                        public void onSuccess(Object data) {
                            handleSuccess((Comment) data);
                        }

                        public void handleSuccess(Comment comment) {
                            // After success, the notification permission dialog is opened first
                            // when the util says a reminder is due.
                            if (NotificationAuthUtil.shouldRemindPermission()) {
                                ActivityNavigator.startNotificationAuthDialog(AppContext.getContext(), "comment");
                            }
                            if (mCallback != null) {
                                mCallback.onPublishCommentSucceeded(mPublishCommentData, comment);
                            }
                            AppLogger.log("published new comment!");
                        }

                        @Override
                        public void onFailed(Throwable t) {
                            if (mCallback != null) {
                                mCallback.onPublishCommentFailed(commentData);
                            }
                        }
                    })
                    .start();
        }
    }

    public void setPublishCommentData(PublishCommentData publishCommentData) {
        mPublishCommentData = publishCommentData;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    private void dispose() {
        // postSafe defers the pruning, and removing through the iterator avoids modifying the list
        // while it is walked.
        postSafe(() -> {
            Iterator<Disposable> it = mDisposableList.iterator();
            while (it.hasNext()) {
                if (it.next().isDisposed()) {
                    it.remove();
                }
            }
        });
    }

    /**
     * Receives the result of publishComment. The failure data is null when no target data was set.
     */
    public interface Callback {
        void onPublishCommentSucceeded(PublishCommentData commentData, Comment comment);

        void onPublishCommentFailed(PublishCommentData commentData);
    }

    /**
     * Target and content of one comment. parentId starts at -1, meaning no parent, and sourceType
     * also defaults to -1.
     */
    public static class PublishCommentData {
        public int type;
        public long articleId;
        public String content;
        public long parentId;
        public String source;
        public int sourceType = -1;
        public Comment parentComment;
        public EmotionInfo emotion;

        public PublishCommentData(int type, long articleId) {
            this.parentId = -1;
            this.type = type;
            this.articleId = articleId;
        }

        /**
         * articleId is not set here, so it stays 0.
         */
        public PublishCommentData(int type, long parentId, String source) {
            this.parentId = -1;
            this.type = type;
            this.parentId = parentId;
            this.source = source;
        }

        public PublishCommentData(int type, long articleId, long parentId, String source, int sourceType, Comment parentComment) {
            this.parentId = -1;
            this.type = type;
            this.parentId = parentId;
            this.articleId = articleId;
            this.source = source;
            this.sourceType = sourceType;
            this.parentComment = parentComment;
        }
    }
}
