/*
 * Holds the context of one comment list (business type, post id, source id) and handles comment
 * actions. Reply and report requests go to a registered CommentAction listener. Likes are sent to
 * the API after the local state is changed first, and new comments are published through the
 * shared API service. A like keeps the comment id pending until the listener has been notified, so
 * a second tap on the same comment is dropped while its request is in flight. Listener calls are
 * skipped when no listener is set.
 */
package com.draratro.android.article.model;

import androidx.collection.ArraySet;

import com.draratro.android.article.pojo.Comment;
import com.draratro.android.article.task.IPublishService;
import com.draratro.android.article.task.PublishTask;
import com.draratro.android.app.AppContext;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.Response;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.StatUtil;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.Set;

/**
 * 评论的model
 */
public class CommentModel implements IPublishService<Comment>
{
    private int bizType;
    private long postId;
    private long sourceId;
    private boolean commentEnabled;
    /**
     * Ids of comments whose like request has not yet been reported back; ids are added in
     * likeComment and removed only in notifyCommentLiked.
     */
    private Set<Long> pendingLikeIds = new ArraySet<>();
    private CommentAction actionListener;

    public CommentModel()
    {
    }

    public CommentModel(int bizType, long postId, long sourceId)
    {
        this.bizType = bizType;
        this.postId = postId;
        this.sourceId = sourceId;
    }

    public long getPostId()
    {
        return postId;
    }

    public long getSourceId()
    {
        return sourceId;
    }

    public boolean isCommentEnabled()
    {
        return commentEnabled;
    }

    public void setCommentEnabled(boolean commentEnabled)
    {
        this.commentEnabled = commentEnabled;
    }

    public void setActionListener(CommentAction actionListener)
    {
        this.actionListener = actionListener;
    }

    /**
     * Maps bizType to the statistics page name. For example, the no-argument constructor leaves
     * bizType at 0, which falls to the default and yields post_detail, while 13 and 14 both give
     * audio_detail.
     */
    public String getDetailType()
    {
        String detail;
        switch (bizType)
        {
            case 13:
            case 14:
                detail = "audio_detail";
                break;
            case 7:
                detail = "post_detail";
                break;
            case 11:
                detail = "vote_detail";
                break;
            default:
                detail = "post_detail";
                break;
        }
        return detail;
    }

    public void prepareReplyToComment(Comment comment, int position, Comment subComment)
    {
        if (actionListener != null)
        {
            actionListener.onPrepareToReplyToComment(comment, position, subComment);
        }
    }

    public void prepareReportComment(Comment comment)
    {
        if (actionListener != null)
        {
            actionListener.onPrepareToReportComment(comment);
        }
    }

    public interface CommentAction
    {
        void onPrepareToReplyToComment(Comment comment, int position, Comment subComment);

        void onLikeComment(Comment comment, int position, Comment subComment);

        void onPrepareToReportComment(Comment comment);
    }

    public void likeComment(boolean like, final Comment comment, final int position,
                            final Comment subComment)
    {
        // ignore while a request for this comment is pending, or when the state would not change
        if (pendingLikeIds.contains(comment.id)
                || like == (comment.isLiked == 1))
        {
            return;
        }

        pendingLikeIds.add(comment.id);
        AppLogger.info("like comment(%d): %b", comment.id, like);

        StatUtil.newEvent(getDetailType(), "comment_like")
                .put("type", bizType)
                .put("post_id", postId)
                .put("comment_id", comment.id)
                .report();

        // The flag is flipped before the response so the new state can show at once; likeNum only
        // changes on success. E.g. with isLiked 0, likeNum 5 and like true, isLiked becomes 1 now;
        // a success makes likeNum 6, and a failure puts isLiked back to 0 with likeNum still 5.
        comment.isLiked = like ? 1 : 0;

        final Runnable runnable = () -> notifyCommentLiked(comment, position, subComment);

        // The API takes 1 to like and -1 to unlike. Results arrive on the main thread, where both
        // handlers pass the notification on through AppContext.post.
        ApiManager.getInstance().getApiService()
                .likeComment(comment.id, like ? 1 : -1)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Consumer<Response>) data -> applyLikeSuccess(comment, like, runnable, data),
                        error -> applyLikeFailure(comment, like, runnable, error));
    }

    /**
     * Runs after either outcome; clearing the pending id here is what lets the same comment be
     * liked or unliked again.
     */
    private void notifyCommentLiked(Comment comment, int position, Comment subComment)
    {
        if (actionListener != null)
        {
            actionListener.onLikeComment(comment, position, subComment);
        }

        pendingLikeIds.remove(comment.id);
    }

    private static void applyLikeSuccess(Comment comment, boolean like, Runnable runnable, Response response) throws Exception
    {
        comment.isLiked = like ? 1 : 0;
        comment.likeNum += like ? 1 : -1;

        AppContext.post(() -> runnable.run());
    }

    private static void applyLikeFailure(Comment comment, boolean like, Runnable runnable, Throwable t) throws Exception
    {
        // Restores the value the comment had before likeComment flipped it.
        comment.isLiked = like ? 0 : 1;
        AppContext.post(() -> runnable.run());
    }

    @Override
    public Observable<Comment> publish(PublishTask task)
    {
        // Only the first uploaded URL is sent as the image, and null is sent when the task has no
        // uploads.
        Observable<Comment> pub = ApiManager.getInstance().getApiService()
                .publishComment(task.type, task.articleId, task.content,
                        task.uploadedUrls == null || task.uploadedUrls.length <= 0 ? null :
                                task.uploadedUrls[0],
                        task.parentId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .compose(RxSchedulers.applySchedulers());
        return pub;
    }
}
