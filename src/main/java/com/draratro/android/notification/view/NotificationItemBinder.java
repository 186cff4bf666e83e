/*
 * Base RecyclerView item binder for one notification row. bindItemView wires click events and
 * value bindings to the row's views, bindData pushes one notification's fields into those
 * bindings, and the two registered clicks come back through onListItemViewEvent to
 * handleListItemEvent. Subclasses choose the concrete notification type T and may override
 * getContent, isRead, bindNicknameGender or handleListItemEvent, while the layout and data-type
 * check are shared. The reference text is built from the whole item: it gets a prefix chosen by
 * type and is rendered with emoji at the target TextView's text size.
 */
package com.draratro.android.notification.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.BaseItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.view.ViewEvents;

import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.EmojiUtils;
import com.weltezo.android.util.TimeUtils;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.valuebinding.AvatarImageBinding;
import com.draratro.android.app.AppContext;
import com.draratro.android.notification.pojo.CommonNotification;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.widget.NicknameGenderView;
import com.gallavik.pin.R;

public abstract class NotificationItemBinder<T extends CommonNotification> extends BaseItemBinder<T> implements ListItemViewEventHandler {

    @Override
    public void onListItemViewEvent(String eventName, int position, Object extra, Object oldData, Object view) {
        // Item clicks arrive with the item in extra; it is cast unchecked to T and passed to
        // handleListItemEvent with the other arguments unchanged.
        handleListItemEvent(eventName, position, (T) extra, oldData, view);
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        // These event names must match the case labels in handleListItemEvent; if one differs, the
        // click reaches the switch and matches nothing.
        itemViewBinding.bindViewEvent(R.id.iv_avatar_icon, "e_avatar_click", ViewEvents.CLICK, this);
        itemViewBinding.bindViewEvent(R.id.tv_ref_content, "e_ref_content_click", ViewEvents.CLICK, this);

        // The nickname view is bound to the whole notification and dispatched to
        // bindNicknameGender, so a subclass can change how the name row is filled.
        itemViewBinding.bind(R.id.nickname_gender, new ValueBinding<>(itemViewBinding.getView(R.id.nickname_gender), (NicknameGenderView nicknameGenderView, CommonNotification data) -> {
            bindNicknameGender(nicknameGenderView, (T) data);
        }));

        // The content container gets a white solid drawable whose size argument is 12dp converted
        // to pixels; it is created here in bindItemView, not in bindData.
        Drawable bg = DrawableUtils.createSolidDrawable(recyclerView.getResources().getColor(R.color.constant_white), DensityUtil.dpToPx(12));
        itemViewBinding.getItemView().findViewById(R.id.layout_content_container).setBackground(bg);
        itemViewBinding.bind(R.id.iv_avatar_icon, new AvatarImageBinding(itemViewBinding.getItemView().findViewById(R.id.iv_avatar_icon)));
        // The indicator receives the value of isRead, so true hides it and false shows it.
        itemViewBinding.bind(R.id.iv_unread_indicator, new ValueBinding<View, Boolean>(itemViewBinding.getItemView().findViewById(R.id.iv_unread_indicator), NotificationItemBinder::setIndicatorVisible));
        // The reference view is fed the whole notification, and buildRefContentText turns it into
        // the displayed text.
        itemViewBinding.bind(R.id.tv_ref_content, (RecyclerViewBinding.ValueConverter<CommonNotification, CharSequence>) notificationBean -> buildRefContentText(itemViewBinding, notificationBean));
        // tv_time takes the raw createTime long from bindData and TimeUtils.formatRelativeTime
        // formats it.
        itemViewBinding.bind(R.id.tv_time, (RecyclerViewBinding.ValueConverter<Long, String>) TimeUtils::formatRelativeTime);
    }

    private static void setIndicatorVisible(View tv, Boolean isRead) {
        tv.setVisibility(isRead ? View.GONE : View.VISIBLE);
    }


    /**
     * Picks a prefix by type and appends refContent. Types 8, 15 and 16 share one prefix, and a
     * type not listed yields an empty string even when refContent is set. The emoji builder gets
     * the view's pixel text size truncated to int, so 42.5f becomes 42.
     */
    private static CharSequence buildRefContentText(RecyclerViewBinding.ItemViewBinding itemViewBinding, CommonNotification notificationBean) {
        final String elm;
        if (notificationBean.type == 7) {
            elm = "我的瞬间：" + notificationBean.refContent;
        } else if (notificationBean.type == 13) {
            elm = "我的故事：" + notificationBean.refContent;
        } else if (notificationBean.type == 8 || notificationBean.type == 16 || notificationBean.type == 15) {
            elm = "我的评论：" + notificationBean.refContent;
        } else if (notificationBean.type == 14) {
            elm = "我的微课：" + notificationBean.refContent;
        } else if(notificationBean.type == 20){
            elm = "我的故事金句：" + notificationBean.refContent;
        }else {
            elm = "";
        }

        TextView tv = itemViewBinding.getView(R.id.tv_ref_content);
        return EmojiUtils.buildEmojiText(AppContext.getContext(), elm, (int) tv.getTextSize());
    }

    protected void bindNicknameGender(NicknameGenderView nicknameGenderView, T data) {
        nicknameGenderView.setNicknameAndGender(data.userInfo);
    }

    protected void bindData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding dataBinding, T data, int position) {
        dataBinding.setData(R.id.iv_avatar_icon, data.userInfo);
        dataBinding.setData(R.id.nickname_gender, data);

        // TextUtils.isEmpty treats null and an empty string alike, so either one sends null
        // instead of the item to the reference view.
        dataBinding.setData(R.id.tv_ref_content, TextUtils.isEmpty(data.refContent) ? null : data, true);

        // A null from getContent, which also stands for an empty content string, clears
        // tv_content; otherwise the text is emoji-rendered at that view's text size before being
        // set.
        String content = getContent(data);
        if (content == null) {
            dataBinding.setData(R.id.tv_content, null, true);
        } else {
            TextView tv = dataBinding.getView(R.id.tv_content);
            CharSequence text = EmojiUtils.buildEmojiText(AppContext.getContext(), content, (int) tv.getTextSize());
            dataBinding.setData(R.id.tv_content, text, true);
        }
        dataBinding.setData(R.id.tv_time, data.createTime);
        dataBinding.setData(R.id.iv_unread_indicator, isRead(data));
    }


    /**
     * An empty string is turned into null so that bindData needs only one check.
     */
    protected String getContent(T data) {
        return TextUtils.isEmpty(data.content) ? null : data.content;
    }

    /**
     * Only the exact value 1 counts as read; 0 or any other number keeps the unread indicator
     * visible.
     */
    protected boolean isRead(T data) {
        return data.isRead == 1;
    }

    public void handleListItemEvent(String eventType, int position, T data, Object oldData, Object view) {
        switch (eventType) {
            case "e_avatar_click":
                ActivityNavigator.startUserActivity(((View) view).getContext(), data.userInfo);
                break;
            case "e_ref_content_click":
                // For type 8 the statistics click is sent before the deleted check, so it is
                // recorded even when the target turns out to be deleted.
                if (data.type == 8) {
                    long commentId = data.refBizId;
                    StatUtil.clickEvent("message_notice", "post_comment").put("post_id", data.entityId).put("comment_id", commentId).send();
                }
                Context context = ((View) view).getContext();
                // 按通知类型跳转到被引用内容所在的页面
                if (data.isEntityDeleted()) {
                    ToastUtils.showShort("瞬间" + "已被删除");
                } else if (data.type == 7 || data.type == 8 || data.type == 20) {
                    // For types 7, 8 and 20, showStyle 1 opens the moment at comment refBizId; any
                    // other style opens the moment itself.
                    if (data.showStyle == 1) {
                        ActivityNavigator.startMomentAtComment(context, data.entityId, data.refBizId, true, "message_notice");
                    } else {
                        ActivityNavigator.startMoment(context, data.entityId, false, "message_notice");
                    }
                } else if (data.type == 13 || data.type == 15) {
                    // Types 13 and 15 use the comment variant and types 14 and 16 the comment-type
                    // variant; any other type gets no navigation after the statistics step.
                    ActivityNavigator.startAudioDetailAtComment(context, data.entityId, data.refBizId);
                } else if (data.type == 14 || data.type == 16) {
                    ActivityNavigator.startAudioDetailAtCommentType(context, data.entityId, data.refBizId);
                }
                break;
        }
    }

    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        // Returns true for every non-null item, so this binder claims any value that is not null.
        return value -> value != null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.qx_layout_notif_item;
    }
}
