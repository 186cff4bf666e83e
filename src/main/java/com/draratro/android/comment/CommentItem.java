/*
 * Binds a comment and its replies into a RecyclerView row, with isSubComment choosing the layout
 * and what the row binds. A top-level row builds a nested list whose item binder is a second
 * instance with isSubComment true. bindViews wires each holder once to keys and event handlers,
 * and bindData then pushes each Comment's fields through those same keys. Like taps and reply taps
 * pass through LoginDelayAction before reaching CommentModel, while avatar and name taps log a
 * stat event and open the user's page. Both levels share one highlightPending flag, so the comment
 * matching the model's source id flashes once.
 */
package com.draratro.android.comment;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.ItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.bumptech.glide.Glide;
import com.weltezo.android.manager.UserSession;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.AvatarUtils;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.EmojiUtils;
import com.weltezo.android.util.TimeUtils;
import com.weltezo.android.widget.IdentityImageView;
import com.draratro.android.app.AppContext;
import com.draratro.android.article.model.CommentModel;
import com.draratro.android.article.pojo.Comment;
import com.draratro.android.module.home.item.ContentItemBindings;
import com.draratro.android.popup.PopupItem;
import com.draratro.android.popup.SimplePopupWindow;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.utils.ClipboardUtils;
import com.draratro.android.widget.NicknameGenderView;
import com.melbelio.easylib.functions.DelayedAction;
import com.gallavik.pin.R;
import com.gallavik.pin.module.user.userinfo.User;

import java.util.List;

/**
 * 文章评论列表 item
 */
public class CommentItem extends ItemBinder<Comment> implements ListItemViewEventHandler {

    /**
     * Lets the host defer an action until login is settled; the DelayedAction passed here receives
     * a boolean that the callers below take as hasLogin.
     */
    public interface LoginDelayAction {
        void runLoginDelayAction(DelayedAction action);
    }

    /**
     * True for rows inside a top-level comment's nested list; it picks the layout and whether the
     * row binds a reply target or a nested list of its own.
     */
    protected boolean isSubComment;
    private LoginDelayAction loginDelayAction;
    private boolean showTagList;
    private boolean menuAboveAnchor;
    private CommentModel commentModel;
    /**
     * One-element array, so the top-level binder and the sub-comment binder it creates share one
     * mutable flag; it starts true and is cleared by the first row that plays the highlight.
     */
    private final boolean[] highlightPending;

    /**
     * Entry point for a top-level list; it starts a fresh highlight flag, so each new binder can
     * highlight one comment.
     */
    public CommentItem(CommentModel commentModel, boolean isSubComment, boolean showTagList, LoginDelayAction loginDelayAction) {
        this(commentModel, isSubComment, showTagList, loginDelayAction, new boolean[]{true});
    }

    /**
     * Creates the nested sub-comment binder with the parent's own flag array rather than a new
     * one, so a highlight at either level stops the other from flashing again.
     */
    private CommentItem(CommentModel commentModel, boolean isSubComment, boolean showTagList, LoginDelayAction loginDelayAction, boolean[] highlightPending) {
        this.commentModel = commentModel;
        this.isSubComment = isSubComment;
        this.loginDelayAction = loginDelayAction;
        this.showTagList = showTagList;
        this.highlightPending = highlightPending;
    }

    @Override
    protected void bindViews(RecyclerView parent, RecyclerViewBinding.ItemViewBinding bindingHolder) {
        if (showTagList) {
            RecyclerView tagListView = bindingHolder.getView(R.id.rv_tag_list);
        }
        // Avatar and nickname share the event name ve_from_user_click, so both open the comment
        // author's page through handleViewEvent.
        bindingHolder.bindViewEvent(R.id.from_nickname_gender, "ve_from_user_click", cn.uc.android.lib.valuebinding.event.view.ViewEvents.CLICK, this);
        bindingHolder.bind(R.id.from_nickname_gender, new ValueBinding<NicknameGenderView, User>(bindingHolder.getView(R.id.from_nickname_gender), (view, value) -> CommentItem.bindFromNickname(view, value)));

        bindingHolder.bindViewEvent(R.id.iv_avatar, "ve_from_user_click", cn.uc.android.lib.valuebinding.event.view.ViewEvents.CLICK, this);
        // The avatar gets the whole Comment rather than a User, because bindAvatar needs the
        // comment id to decide on the highlight.
        bindingHolder.bind(R.id.iv_avatar, new ValueBinding<IdentityImageView, Comment>(
                bindingHolder.getItemView().findViewById(R.id.iv_avatar),
                null,
                null,
                (view, value) -> bindAvatar(bindingHolder, view, value)));

        // Only top-level rows own a nested list; reply rows bind to_nickname_gender instead of
        // rv_sub_comments, so each layout must contain the views its level looks up.
        if (!isSubComment) {
            // 子评论列表
            RecyclerViewBinding subComments = new RecyclerViewBinding.Builder()
                    .setRecyclerView((RecyclerView) bindingHolder.getItemView().findViewById(R.id.rv_sub_comments))
                    .addItemBinder(new CommentItem(commentModel, true, false, loginDelayAction, highlightPending))
                    .setClickHandler(null,
                            (ListItemViewEventHandler<Comment>) (eventName, position, data, extra, view) ->
                                    onSubCommentClick(bindingHolder, eventName, position, data, extra, view))
                    .setLongClickHandler(null,
                            (ListItemViewEventHandler<Comment>) (eventName, position, data, extra, view) ->
                                    onSubCommentLongPress(eventName, position, data, extra, view))
                    .build();
            // The key k_sub_comment_list carries the reply list as its value and the host Comment
            // as user data; the override also forwards that user data into the nested
            // RecyclerViewBinding.
            bindingHolder.bind("k_sub_comment_list", new ValueBinding<RecyclerViewBinding, List>(
                    subComments,
                    null,
                    (subBinding) -> getListData(subBinding),
                    (view, value) -> setListData(subComments, view, value)
            ) {
                @Override
                public void setUserData(Object data) {
                    super.setUserData(data);
                    subComments.setUserData(data);
                }
            });
        } else {
            // Replies show who they answer; ve_to_user_click makes handleViewEvent use toUserInfo
            // instead of fromUserInfo.
            bindingHolder.bindViewEvent(R.id.to_nickname_gender, "ve_to_user_click", cn.uc.android.lib.valuebinding.event.view.ViewEvents.CLICK, this);
            bindingHolder.bind(R.id.to_nickname_gender,
                    new ValueBinding<NicknameGenderView, User>(bindingHolder.getView(R.id.to_nickname_gender), (view, value) -> CommentItem.bindToNickname(view, value)));
        }

        CheckBox cbLike = bindingHolder.getItemView().findViewById(R.id.cb_like);

        bindingHolder.bind("like_count",
                new ValueBinding<TextView, Integer>(
                        bindingHolder.getItemView().findViewById(R.id.tv_like_count),
                        (view, value) -> bindLikeCount(view, value)));
        bindingHolder.bind("like_state", new ValueBinding<CheckBox, Integer>(cbLike, (view, value) -> CommentItem.bindLikeState(view, value)));

        bindingHolder.bind("has_image", new ValueBinding<ImageView, Boolean>(bindingHolder.getItemView().findViewById(R.id.gif_emotion),
                (view, value) -> CommentItem.bindHasImage(view, value)));
        bindingHolder.bind(R.id.gif_emotion, new ValueBinding<ImageView, String>(bindingHolder.getView(R.id.gif_emotion), (view, value) -> CommentItem.loadEmotion(view, value)));
        bindingHolder.bind(R.id.tv_content, new ValueBinding<TextView, String>(bindingHolder.getView(R.id.tv_content), (view, value) -> CommentItem.bindContent(view, value)));
        // Line height is fixed once per holder, at 21 dp converted to pixels, not per bound item.
        ContentItemBindings.applyLineHeight((TextView) bindingHolder.getView(R.id.tv_content), DensityUtil.dpToPx(21.0f));

        // The checkedChange event also fires when bindLikeState calls setChecked during rebinding;
        // onLikeClick filters those calls out with isPressed.
        bindingHolder.bindViewEvent(R.id.cb_like, "", cn.uc.android.lib.valuebinding.event.view.ViewEvents.checkedChange(true),
                (ListItemViewEventHandler<Comment>) (eventName, position, data, extra, view) -> onLikeClick(bindingHolder, eventName, position, data, extra, view));

        bindingHolder.bind(R.id.iv_featured, new ValueBinding<ImageView, Boolean>(bindingHolder.getView(R.id.iv_featured), (view, value) -> bindFeatured(view, value)));
    }

    private static void bindFromNickname(NicknameGenderView view, User value) {
        view.setNicknameAndGender(value);
    }

    /**
     * The flash plays only for the first bound row whose id equals the model's source id, at
     * either level. The alpha rises from 0 to 1 over 500 ms, and 4 reversing repeats give five
     * passes: in, out, in, out, in.
     */
    private void bindAvatar(RecyclerViewBinding.ItemViewBinding bindingHolder, IdentityImageView view, Comment value) {
        AvatarUtils.loadAvatar(view, value.fromUserInfo);
        if (highlightPending[0] && value.id == commentModel.getSourceId()) {
            highlightPending[0] = false;
            Animation anim = new AlphaAnimation(0f, 1f);
            anim.setDuration(500);
            anim.setStartOffset(20);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(4);
            bindingHolder.getItemView().startAnimation(anim);
        }
    }

    private void onSubCommentClick(RecyclerViewBinding.ItemViewBinding bindingHolder, String eventName, int position, Comment data, Object extra, Object view) {
        // Position -1 addresses the nested-list binding, whose user data is the host Comment
        // stored by bindData; it goes to prepareReplyToComment along with the tapped reply and its
        // position.
        Comment hostComment = (Comment) bindingHolder.forBinding("k_sub_comment_list", -1).getUserData();
        loginDelayAction.runLoginDelayAction(hasLogin -> sendReply(data, position, hostComment, hasLogin));
    }

    private void sendReply(Comment data, int position, Comment hostComment, boolean hasLogin) {
        commentModel.prepareReplyToComment(data, position, hostComment);
    }

    private void onSubCommentLongPress(String eventName, int position, Comment data, Object extra, Object view) {
        showCommentMenu((View) view, data, menuAboveAnchor);
    }

    /**
     * Shows a popup with one entry at index 0 that copies the comment text; copyComment checks
     * that index, so adding entries means updating its position check.
     */
    public static void showCommentMenu(View anchor, Comment data, boolean menuAboveAnchor) {
        PopupItem[] menuItems = new PopupItem[]{
                new PopupItem<>("复制", data)
        };
        SimplePopupWindow pw = new SimplePopupWindow(anchor.getContext(), menuItems);
        final Context context = anchor.getContext();
        pw.setItemClickListener((position, item) -> copyComment(context, position, item));
        pw.showAt(anchor, menuAboveAnchor);
    }

    private static void copyComment(Context context, int position, PopupItem item) {
        if (position == 0) {
            ClipboardUtils.copyToClipboard(context, ((Comment) item.data).content, true);
        }
    }

    /**
     * This getter and setListData let the outer row read and replace the nested binding's list
     * through the k_sub_comment_list key.
     */
    private static List getListData(RecyclerViewBinding subBinding) {
        return (List) subBinding.getValue();
    }

    private static void setListData(RecyclerViewBinding recyclerViewBinding, RecyclerViewBinding subBinding, Object value) {
        recyclerViewBinding.setValue(value);
    }

    private static void bindToNickname(NicknameGenderView view, User data) {
        view.setNicknameAndGender(data);
    }

    private static void bindLikeCount(TextView view, Integer val) {
        // Zero or a negative count hides the label, so a comment with 0 likes shows only the
        // checkbox.
        if (val > 0) {
            view.setVisibility(View.VISIBLE);
            view.setText(String.valueOf(val));
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private static void bindLikeState(CheckBox view, Integer val) {
        // Only the value 1 counts as liked; 0 or any other code leaves the box unchecked.
        view.setChecked(val == 1);
    }

    private static void bindHasImage(ImageView view, Boolean val) {
        if (val) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private static void loadEmotion(ImageView view, String value) {
        Glide.with(view)
                .load(value)
                .into(view);
    }

    private static void bindContent(TextView view, String s) {
        // Null or empty text hides the view entirely.
        if (TextUtils.isEmpty(s)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            // Emoji images are sized to the view's text size in pixels, truncated to an int, so
            // 42.5 px becomes 42.
            view.setText(EmojiUtils.buildEmojiText(AppContext.get(), s, (int) view.getTextSize()));
        }
    }

    private void onLikeClick(RecyclerViewBinding.ItemViewBinding bindingHolder, String eventName, int position, Comment data, Object extra, Object view) {
        CheckBox cb = (CheckBox) view;
        // isPressed is true only for a change the user makes, so setChecked calls from rebinding,
        // or from the logged-out reset below, send no like.
        if (cb.isPressed()) {
            if (!UserSession.getInstance().isLoggedIn()) {
                // A logged-out user's tick is undone at once, and the like is left to the deferred
                // action that runs after login.
                cb.setChecked(false);
            }
            // Top-level rows pass null as the host; for a reply, the holder's user data is read as
            // the host Comment.
            Comment hostComment = isSubComment ? (Comment) bindingHolder.getUserData() : null;
            loginDelayAction.runLoginDelayAction(hasLogin -> sendLike(extra, data, position, hostComment, hasLogin));
        }
    }

    private void sendLike(Object extra, Comment data, int position, Comment hostComment, boolean hasLogin) {
        // The event's extra payload is cast to boolean and passed as the first argument of
        // likeComment, together with the comment, position and host.
        commentModel.likeComment(((boolean) extra), data, position, hostComment);
    }

    private static void bindFeatured(ImageView featuredView, Boolean featured) {
        featuredView.setVisibility(featured ? View.VISIBLE : View.GONE);
    }

    /**
     * Each key set here must match one bound in bindViews, and the level split mirrors it: a
     * top-level row fills the nested list and its host comment, while a reply fills its target
     * user.
     */
    @Override
    protected void bindData(RecyclerView parent, RecyclerViewBinding.ItemDataBinding itemHolder, Comment data, int position) {
        itemHolder.setData(R.id.tv_time, TimeUtils.formatRelativeTime(data.createTime));
        itemHolder.setData(R.id.from_nickname_gender, data.fromUserInfo);
        itemHolder.setData(R.id.tv_content, data.content);

        itemHolder.setData("like_count", data.likeNum);
        itemHolder.setData("like_state", data.isLiked);

        itemHolder.setData(R.id.gif_emotion, data.imgUrl);
        // has_image toggles the same gif_emotion view that loads the URL on the line above; a null
        // or empty URL hides it.
        itemHolder.setData("has_image", !TextUtils.isEmpty(data.imgUrl));
        // isFeatured is an int flag, and only the value 1 shows iv_featured.
        itemHolder.setData(R.id.iv_featured, data.isFeatured == 1);

        itemHolder.setData(R.id.iv_avatar, data);

        if (!isSubComment) {
            itemHolder.setData("k_sub_comment_list", data.subCommentList);
            // Stores the host Comment on the nested-list binding so that reply taps and likes can
            // read it back.
            itemHolder.forBinding("k_sub_comment_list").setUserData(data);
        } else {
            itemHolder.setData(R.id.to_nickname_gender, data.toUserInfo);
        }
    }

    @Override
    public void onListItemViewEvent(String eventName, int position, Object data, Object extra, Object view) {
        handleViewEvent(eventName, position, (Comment) data, extra, view);
    }

    @Override
    @Nullable
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return null;
    }

    @Override
    public int getLayoutResId() {
        return isSubComment ? R.layout.qx_layout_sub_coment_item : R.layout.qx_layout_comment_item;
    }

    /**
     * Only the two user-click events are acted on. A missing user, such as a reply whose
     * toUserInfo is null, ends the tap with no stat and no navigation.
     */
    public void handleViewEvent(String eventName, int position, Comment data, Object extra, Object view) {
        switch (eventName) {
            case "ve_from_user_click":
            case "ve_to_user_click": {
                User toJump;
                if ("ve_from_user_click".equals(eventName)) {
                    toJump = data.fromUserInfo;
                } else if ("ve_to_user_click".equals(eventName)) {
                    toJump = data.toUserInfo;
                } else {
                    toJump = null;
                }
                if (toJump == null) {
                    return;
                }
                // Logs user_click under the model's detail type, with the post id and the tapped
                // user's id, before opening that user's page.
                StatUtil.event(commentModel.getDetailType(), "user_click")
                        .put("post_id", commentModel.getPostId())
                        .put("others_id", toJump.userId)
                        .send();
                ActivityNavigator.startUserActivity(((View) view).getContext(), toJump);
                break;
            }
            default:
                break;
        }
    }
}
