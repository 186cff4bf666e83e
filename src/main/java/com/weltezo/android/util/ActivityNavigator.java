/*
 * Static helpers that build an Intent for each screen, put in the extras that screen reads, and
 * start it, mostly through startActivitySafely, which adds NEW_TASK when the caller passes a
 * non-Activity context. The article and moment helpers first call ArticleWebViewManager with the
 * content id or object. They then start the activity either at once or 150 ms later, through a
 * post on the AppContext handler. Vote detail stores its list model in ListModelCache under a key
 * and passes only that key, so the cache entry exists before DetailListActivity starts. Poster
 * editing runs in two steps: a photo selector opens first, and its callback starts the editor. The
 * class holds no fields, so calls share no state.
 */
package com.weltezo.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.view.ChatActivity;
import com.weltezo.android.module.other.view.AboutActivity;
import com.weltezo.android.module.other.view.EditUserInfoActivity;
import com.weltezo.android.module.other.view.FeedbackActivity;
import com.weltezo.android.module.other.view.SettingActivity;
import com.weltezo.android.module.other.view.UpdateUserMultiTextActivity;
import com.weltezo.android.module.other.view.UpdateUserSingleTextActivity;
import com.weltezo.android.notification.DialogFragmentActivity;
import com.weltezo.android.notification.NotificationAuthDialogFragment;
import com.weltezo.android.notification.PublishArticleSuccessAlertDialogFragment;
import com.weltezo.android.polo.ActivityHashTagInfo;
import com.weltezo.android.polo.HashTagInfo;
import com.draratro.android.app.AppContext;
import com.draratro.android.article.cache.ArticleWebViewManager;
import com.draratro.android.article.pojo.Article;
import com.draratro.android.article.view.ArticleActivity;
import com.draratro.android.article.view.MomentActivity;
import com.draratro.android.audio.pojo.AudioDetail;
import com.draratro.android.audio.view.AudioDetailActivity;
import com.draratro.android.audio.viewmodel.AudioDetailViewModel;
import com.draratro.android.edit.pojo.MomentInfo;
import com.draratro.android.edit.view.MomentEditActivity;
import com.draratro.android.edit.view.MomentPreviewActivity;
import com.draratro.android.follow.userlist.UserListActivity;
import com.draratro.android.module.vote.model.VoteListViewModel;
import com.draratro.android.module.vote.pojo.VoteContentItem;
import com.draratro.android.module.vote.pojo.VoteInfo;
import com.draratro.android.module.vote.view.VoteDetailFragment;
import com.draratro.android.notification.view.NotificationListActivity;
import com.draratro.android.search.SearchActivity;
import com.draratro.android.slidelist.DetailListActivity;
import com.draratro.android.slidelist.ListModelCache;
import com.draratro.android.slidelist.SingleListPageModel;
import com.draratro.android.web.BrowserActivity;
import com.melbelio.easylib.functions.Action;
import com.gallavik.pin.MainActivity;
import com.gallavik.pin.module.edit.poster.PosterEditActivity;
import com.gallavik.pin.module.edit.poster.PosterEditFinishActivity;
import com.gallavik.pin.module.edit.poster.pojo.Template;
import com.gallavik.pin.module.preview.PreviewActivity;
import com.gallavik.pin.module.splash.WelcomeActivity;
import com.gallavik.pin.module.square.TuDingSquareActivity;
import com.gallavik.pin.module.user.login.LoginActivity;
import com.gallavik.pin.module.user.userinfo.User;
import com.gallavik.pin.module.user.userinfo.UserActivity;
import com.gallavik.pin.utils.PosterStatManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ActivityNavigator {
    /**
     * A null context falls back to the AppContext context. That context is not an Activity, so
     * startActivitySafely adds NEW_TASK to the intent.
     */
    public static void startSearchActivity(Context context) {
        if (context == null)
            context = AppContext.getContext();
        Intent intent = new Intent(context, SearchActivity.class);
        startActivitySafely(context, intent);
    }
    public static void startMainActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        startActivitySafely(context, intent);
    }

    /**
     * CLEAR_TOP means that when a MainActivity instance is already in the task, every activity
     * above it is finished rather than a new copy being stacked on top. The two tab names travel
     * as the extras target_tab and child_tab.
     */
    public static void startMainActivityWithTab(Context context, String tabHost, String childTab) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("target_tab", tabHost);
        intent.putExtra("child_tab", childTab);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivitySafely(context, intent);
    }

    /**
     * for clear stack when user logged out
     */
    public static void startMainActivityForLogout(Context context, String tabHost) {
        // setFlags replaces any earlier flags. NEW_TASK together with CLEAR_TASK finishes every
        // activity in the task before MainActivity starts, so Back cannot return to the screens
        // shown while the user was logged in. startActivitySafely only adds flags, so these two
        // are kept.
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("target_tab", tabHost);
        intent.putExtra("extra_for_logging_out", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivitySafely(context, intent);
    }

    /**
     * A null activity is ignored instead of throwing.
     */
    public static void finishActivity(Activity activity) {
        if (activity == null)
            return;
        activity.finish();
    }

    /**
     * The lambda is built and run at once on the calling thread, so the effect equals calling
     * startLoginActivityNewTask directly.
     */
    public static void startLoginActivity(Context context) {
        Action action = () -> startLoginActivityNewTask(context);
        action.run();
    }

    /**
     * NEW_TASK is set even when the context is an Activity, so the login screen always starts with
     * this flag whatever the caller's context type.
     */
    private static void startLoginActivityNewTask(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivitySafely(context, intent);
    }

    public static void startSettingActivity(Context context) {
        Intent intent = new Intent(context, SettingActivity.class);
        startActivitySafely(context, intent);
    }

    /**
     * This overload passes only the id, as a long under key_user_id. The other overload passes a
     * whole User under key_user, which the putExtra overloads accept only because User is
     * Parcelable or Serializable.
     */
    public static void startUserActivity(Context context, long userId) {
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra("key_user_id", userId);
        startActivitySafely(context, intent);

    }

    public static void startUserActivity(Context context, User user) {
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra("key_user", user);
        startActivitySafely(context, intent);

    }

    /**
     * The follow and fan list starters differ only in extra_mode: 0 here and 1 in
     * startUserFanList. The user id goes in as an int, unlike the long used by startUserActivity.
     */
    public static void startUserFollowList(Context context, int userId) {
        Intent intent = new Intent(context, UserListActivity.class);
        intent.putExtra("extra_user_id", userId);
        intent.putExtra("extra_mode", 0);
        startActivitySafely(context, intent);
    }

    public static void startUserFanList(Context context, int userId) {
        Intent intent = new Intent(context, UserListActivity.class);
        intent.putExtra("extra_user_id", userId);
        intent.putExtra("extra_mode", 1);
        startActivitySafely(context, intent);
    }

    public static void startEditSingleTextActivity(Context context) {
        Intent intent = new Intent(context, UpdateUserSingleTextActivity.class);
        startActivitySafely(context, intent);
    }

    public static void startEditMultiTextActivity(Context context) {
        Intent intent = new Intent(context, UpdateUserMultiTextActivity.class);
        startActivitySafely(context, intent);
    }

    public static void startFeedbackActivity(Context context) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        startActivitySafely(context, intent);
    }

    public static void startAboutActivity(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        startActivitySafely(context, intent);
    }

    public static void startEditUserInfoActivity(Context context) {
        Intent intent = new Intent(context, EditUserInfoActivity.class);
        startActivitySafely(context, intent);
    }

    public static void startChatActivity(Context context, ChatSessionMinimal session) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("extra_session", session);
        startActivitySafely(context, intent);
    }

    /**
     * Any Throwable from startService is printed and swallowed, so the caller gets no sign that
     * the service did not start.
     */
    public static void startServiceSafely(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void startMomentEdit(Context context, HashTagInfo tagInfo) {
        MomentEditActivity.start(context, tagInfo);
    }

    public static void startMomentPreview(Context context, long momentId) {
        MomentPreviewActivity.start(context, momentId);
    }

    /******************************** start poster edit *********************************/

    @SuppressLint("CheckResult")
    public static void startPosterEdit(Activity activity, Template template, String pageFrom, String
            tabName) {
        // The arguments are checked by PosterEditActivity before the photo selector opens.
        PosterEditActivity.checkArgument(pageFrom, tabName);
        // The selector calls back with the Activity it runs in, the drafts and the selected
        // photos. Only then is the editor started, from that activity rather than from the
        // caller's.
        PosterEditActivity.openPhotoSelector(activity, pageFrom, tabName, template, true,
                0, (acty, drafts, selectedPhotos) -> onPosterPhotosSelected(template, pageFrom, tabName, acty, drafts, selectedPhotos));
    }

    /**
     * Starts the editor with the template, source values and both lists from the selector, then
     * always returns true.
     */
    private static boolean onPosterPhotosSelected(Template template, String pageFrom, String tabName, Activity acty,
                                                  ArrayList drafts, ArrayList selectedPhotos) {
        PosterEditActivity.start(acty, template, pageFrom, tabName, drafts, selectedPhotos, true);
        return true;
    }

    /**
     * enterpriseContent fills the pageFrom slot of the four-argument overload. The id from
     * PosterStatManager.generateStatId(template) fills the tabName slot.
     */
    public static void startPosterEdit(Activity activity, Template template, String
            enterpriseContent) {
        startPosterEdit(activity, template, enterpriseContent, PosterStatManager.generateStatId(template));
    }

    /**
     * Passes a null template, so the selector and editor run without one.
     */
    public static void startPosterEdit(Activity activity, String enterpriseContent) {
        startPosterEdit(activity, null, enterpriseContent);
    }

    public static void startPosterEditFinish(Activity activity, long posterId, int pojoDegree) {
        // Started for a result, so the calling activity receives the outcome in its result
        // callback.
        PosterEditFinishActivity.startForResult(activity, posterId, pojoDegree);
    }

    /******************************** end poster edit *********************************/


    /********************************* audioDetail start *********************************/

    public static void startAudioDetailAtComment(Context context, long audioId, long jumpCommentId) {
        // The intent is built with the application context but started with the caller's context.
        // Intent(Context, Class) uses the context only for the package name, so the target
        // component is the same either way. This method sends type NORMAL, and
        // startAudioDetailAtCommentType differs only by sending COURSE.
        Intent intent = new Intent(context.getApplicationContext(), AudioDetailActivity.class);
        intent.putExtra("id", audioId);
        intent.putExtra("jumpCommentId", jumpCommentId);
        intent.putExtra("type", AudioDetailViewModel.AudioArticleType.NORMAL);
        startActivitySafely(context, intent);
    }

    public static void startAudioDetailAtCommentType(Context context, long audioId, long jumpCommentId) {
        Intent intent = new Intent(context.getApplicationContext(), AudioDetailActivity.class);
        intent.putExtra("id", audioId);
        intent.putExtra("jumpCommentId", jumpCommentId);
        intent.putExtra("type", AudioDetailViewModel.AudioArticleType.COURSE);
        startActivitySafely(context, intent);
    }

    /**
     * Hands over the whole AudioDetail object under audioDetail, with no id, comment id or type
     * extras.
     */
    public static void startAudioDetail(Context context, AudioDetail audioDetail) {
        Intent intent = new Intent(context, AudioDetailActivity.class);
        intent.putExtra("audioDetail", audioDetail);
        startActivitySafely(context, intent);
    }

    /********************************* start article start **************************/

    public static void startArticle(Context context, long articleId, boolean openEditPanel, String from) {
        // Comment id 0 means no comment jump, so openEditPanel is sent unchanged.
        startArticleAtComment(context, articleId, 0, openEditPanel, from);
    }

    public static void startArticleAtComment(Context context, long articleId, long jumpCommentId, boolean openEditPanel, String from) {
        // ArticleWebViewManager is called on the calling thread, before the 150 ms delay starts.
        ArticleWebViewManager.getInstance().displayArticle(articleId, ArticleWebViewManager.ContentType.ARTICLE);
        Intent intent = new Intent(context.getApplicationContext(), ArticleActivity.class);
        intent.putExtra("extra_article_id", articleId);
        intent.putExtra("extra_article_from", from);
        intent.putExtra("extra_jump_comment_id", jumpCommentId);
        // A comment jump forces the edit panel open. For example, openEditPanel false with
        // jumpCommentId 42 sends true, while jumpCommentId 0 leaves it false.
        if (!openEditPanel && jumpCommentId > 0) {
            openEditPanel = true;
        }
        intent.putExtra("extra_comment_edit_panel", openEditPanel);
        // The start is posted to the AppContext handler with a 150 ms delay. The lambda keeps the
        // caller's context until then, and this method returns before the activity starts.
        AppContext.getHandler().postDelayed(() -> startArticleDelayed(context, intent), 150L);
    }

    private static void startArticleDelayed(Context context, Intent intent) {
        startActivitySafely(context, intent);
    }

    /**
     * This overload hands the Article object to cacheAndLoad instead of passing an id. It sends no
     * comment-jump or edit-panel extras. When immediately is true the start is synchronous, and
     * otherwise it is posted with the same 150 ms delay.
     */
    public static void startArticle(Context context, Article article, boolean immediately, String from) {

        ArticleWebViewManager.getInstance().cacheAndLoad(article, ArticleWebViewManager.ContentType.ARTICLE);

        Intent intent = new Intent(context.getApplicationContext(), ArticleActivity.class);
        intent.putExtra("extra_article_id", article.id);
        intent.putExtra("extra_article_from", from);

        if (immediately) {
            startActivitySafely(context, intent);
        } else {
            AppContext.getHandler().postDelayed(() -> startArticleIntentDelayed(context, intent), 150L);
        }
    }

    private static void startArticleIntentDelayed(Context context, Intent intent) {
        startActivitySafely(context, intent);
    }

    /********************************* end article start **************************/

    public static void startMoment(Context context, long momentId, boolean openEditPanel, String from) {
        startMomentAtComment(context, momentId, 0, openEditPanel, from);
    }

    /**
     * Follows the same steps as startArticleAtComment but uses MomentActivity and
     * ContentType.MOMENT. It applies the same rule that a positive jumpCommentId forces the edit
     * panel on.
     */
    public static void startMomentAtComment(Context context, long articleId, long jumpCommentId, boolean openEditPanel, String from) {
        ArticleWebViewManager.getInstance().displayArticle(articleId, ArticleWebViewManager.ContentType.MOMENT);
        Intent intent = new Intent(context.getApplicationContext(), MomentActivity.class);
        intent.putExtra("extra_article_id", articleId);
        intent.putExtra("extra_article_from", from);
        if (!openEditPanel && jumpCommentId > 0) {
            openEditPanel = true;
        }
        intent.putExtra("extra_comment_edit_panel", openEditPanel);
        intent.putExtra("extra_jump_comment_id", jumpCommentId);
        AppContext.getHandler().postDelayed(() -> startMomentDelayed(context, intent), 150L);
    }

    private static void startMomentDelayed(Context context, Intent intent) {
        startActivitySafely(context, intent);
    }

    /**
     * Like the Article-object overload: cacheAndLoad gets the MomentInfo, only the id and source
     * are sent, and immediately chooses between a direct start and a 150 ms delay.
     */
    public static void startMoment(Context context, MomentInfo moment, boolean immediately, String from) {

        ArticleWebViewManager.getInstance().cacheAndLoad(moment, ArticleWebViewManager.ContentType.MOMENT);
        Intent intent = new Intent(context.getApplicationContext(), MomentActivity.class);
        intent.putExtra("extra_article_id", moment.id);
        intent.putExtra("extra_article_from", from);

        if (immediately) {
            startActivitySafely(context, intent);
        } else {
            AppContext.getHandler().postDelayed(() -> startMomentIntentDelayed(context, intent), 150L);
        }
    }

    private static void startMomentIntentDelayed(Context context, Intent intent) {
        startActivitySafely(context, intent);
    }

    public static void startVoteDetail(Context context, VoteInfo vote, boolean prepared) {
        // Passes 0 as the vote id. That id is used only when vote is null.
        startVoteDetail(context, vote, 0, prepared);
    }

    public static void startVoteDetail(Context context, VoteInfo vote, long voteId, boolean prepared) {
        // Builds the list item from the VoteInfo when one is given, and otherwise from the bare
        // id.
        VoteContentItem item = vote != null ? VoteContentItem.construct(vote) : VoteContentItem.construct(voteId);
        String model;
        if (prepared) {
            model = "vote";
            SingleListPageModel singleListPageModel = new SingleListPageModel<>(item);
            // A prepared vote is stored under the fixed key vote, so each such call replaces the
            // entry left by the previous one.
            ListModelCache.getInstance().put("vote", singleListPageModel);
        } else {
            // An unprepared vote gets a key unique to this call, for example model_vote_list_
            // followed by a random UUID. Two detail screens therefore never share one
            // VoteListViewModel.
            model = "model_vote_list_" + UUID.randomUUID().toString();
            VoteListViewModel listModel =
                    ListModelCache.getInstance().obtain(model, VoteListViewModel.class);
            listModel.setPageName("vote_detail");
            // The single item becomes the model's list, so it is the only page the detail list
            // starts with.
            listModel.getItems().add(item);
        }

        final Intent intent = new Intent(context.getApplicationContext(), DetailListActivity.class);
        intent.putExtra("fragment_class", VoteDetailFragment.class.getName());
        intent.putExtra("model", model);
        // Position 0 points at the one item just added. fragment_class names the fragment that
        // DetailListActivity is given for each page.
        intent.putExtra("position", 0);
        intent.putExtra("is_owner", true);
        startActivitySafely(context, intent);
    }

    //打开标签页
    public static void openHashTag(Context context, final HashTagInfo tagInfo) {
        // User tags and tags with an empty jumpUrl show a short toast and stop. Only the remaining
        // tags are routed.
        if (tagInfo.isUserTag()) {
            ToastUtils.showShort("自定义的标签不能点击哦");
            return;
        }
        if (TextUtils.isEmpty(tagInfo.jumpUrl)) {
            ToastUtils.showShort("标签页代码已删除~");
            return;
        }

        // The tag's jumpUrl is handed to UriRouter, which decides which screen opens.
        UriRouter.openUri(context,tagInfo.jumpUrl,false);
    }

    public static void startNotificationList(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), NotificationListActivity.class);
        startActivitySafely(context, intent);
    }

    /**
     * The fragment class names travel as one String array.
     */
    public static void startDialogFragments(Context context, Bundle arguments, String... dialogFragmentClassNames) {
        Intent intent = new Intent(context, DialogFragmentActivity.class);
        intent.putExtra("extra_fragment_classes", dialogFragmentClassNames);
        // The arguments are copied after the class list, so a key named extra_fragment_classes
        // inside them would replace that list.
        intent.putExtras(arguments);
        startActivitySafely(context, intent);
    }

    public static void startNotificationAuthDialog(Context context, String fromPageName) {
        Intent intent = new Intent(context, DialogFragmentActivity.class);
        // Uses the same DialogFragmentActivity as startDialogFragments, with a one-element class
        // array and the source page name.
        intent.putExtra("extra_fragment_classes", new String[]{NotificationAuthDialogFragment.class.getName()});
        intent.putExtra("extra_from_page", fromPageName);
        startActivitySafely(context, intent);
    }

    public static void startPublishSuccessDialog(Context context, ActivityHashTagInfo activityHashTagInfo) {
        Intent intent = new Intent(context, DialogFragmentActivity.class);
        intent.putExtra("extra_fragment_classes", new String[]{PublishArticleSuccessAlertDialogFragment.class.getName()});
        intent.putExtra("extra_activity_hash_tag", activityHashTagInfo);
        startActivitySafely(context, intent);
    }

    public static void startPreview(Context context, String src, ActivityOptions options) {
        // The single URL is wrapped in an ArrayList. The cast in the next call only compiles and
        // succeeds because the list really is an ArrayList.
        List<String> urlList = new ArrayList<>();
        urlList.add(src);
        startPreview(context, (ArrayList<String>) urlList, options);
    }

    public static void startPreview(Context context, ArrayList<String> urlList, ActivityOptions options) {
        // Sends picture index -1 by default.
        startPreview(context, urlList, -1, options);
    }

    public static void startPreview(Context context, ArrayList<String> urlList,
                                    int index, ActivityOptions options) {
        // An empty event name means no page name is sent, and any params bundle would be ignored.
        startPreview(context, urlList, index, options, "", null);
    }

    public static void startPreview(Context context, ArrayList<String> urlList,
                                    int index, ActivityOptions options, String eventName, Bundle paramsBundle) {
        Intent intent = new Intent(context, PreviewActivity.class);
        intent.putStringArrayListExtra("extra_url_list", urlList);
        intent.putExtra("extra_pic_index", index);
        // paramsBundle is copied into the intent only when an event name is present. Without one,
        // the bundle is dropped.
        if (!TextUtils.isEmpty(eventName)) {
            intent.putExtra("extra_page_name", eventName);
            if (paramsBundle != null) {
                intent.putExtras(paramsBundle);
            }
        }
        // With options, the intent goes straight to context.startActivity together with the
        // options bundle. This path does not call startActivitySafely, so no NEW_TASK flag is
        // added here.
        if (options == null) {
            startActivitySafely(context, intent);
        } else {
            context.startActivity(intent, options.toBundle());
        }
    }

    public static void startBrowser(Context context, String url, boolean addDialogParam) {
        Intent intent = new Intent(context, BrowserActivity.class);
        // When addDialogParam is true, the URL is rewritten by
        // BrowserActivity.getWithDialogStyleParamUrl before it is stored in extra_url.
        if (addDialogParam)
            url = BrowserActivity.getWithDialogStyleParamUrl(url);
        intent.putExtra("extra_url", url);
        startActivitySafely(context, intent);
    }

    /**
     * A non-Activity context needs NEW_TASK, or startActivity throws. The flag is added to any
     * flags set earlier, such as CLEAR_TOP or CLEAR_TASK, which are kept. Exceptions from the
     * start are not caught.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }


    public static void startTuDingSquare(Context context) {
        startActivitySafely(context, new Intent(context, TuDingSquareActivity.class));
    }

    public static void startWelcomeActivity(Context context) {
        startActivitySafely(context, new Intent(context, WelcomeActivity.class));
    }
}
