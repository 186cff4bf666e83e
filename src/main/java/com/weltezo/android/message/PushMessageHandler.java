/*
 * Turns a push intent into an AgooPushMessage and passes it along a fixed chain of handlers until
 * one of them claims it. The constructor parses the intent, setShowNotif can override the
 * notification flag on that parsed message, and dispatch then uses it. For a normal message,
 * dispatch first starts MainProcessService, then walks the static handler list in order. The
 * handlers open the message link on a click, post a system notification on receipt, open a chat
 * screen for a clicked chat message, or launch the app as the last resort. The handler list is
 * static and shared by every instance, and the handlers keep no state of their own.
 */
package com.weltezo.android.message;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.reflect.TypeToken;
import com.weltezo.android.message.chat.ChatIntentFactory;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.pojo.AgooPushMessage;
import com.weltezo.android.message.pojo.ResponseMessage;
import com.weltezo.android.message.service.MainProcessService;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.IntentUtil;
import com.weltezo.android.util.UriRouter;
import com.weltezo.android.util.NotificationUtil;
import com.draratro.android.LinkActivity;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class PushMessageHandler
{
    /**
     * 这个顺序很重要（不能轻易修改）！
     * handler的顺序就是处理消息的顺序，
     * 如果handler认为这个消息应该自己处理，就返回true，不需要后续的handler处理，否则返回false，由后续的handler接着处理。
     */
    private static final List<MessageHandler> handlers;

    /**
     * The chain is built once, when the class loads, and every PushMessageHandler instance reads
     * the same list, so a handler added here affects all dispatches.
     */
    static
    {
        List<MessageHandler> list = new ArrayList<>();
        // Placing this first means a clicked normal message opens its link before any handler
        // further down can see the click.
        list.add(new MessageClickHandler());
        list.add(new NotificationHandler());
        list.add(new ChatForwardHandler());
        // SettingsHandler takes every CLICKED message, so it must stay last as the fallback.
        // Placed earlier, it would swallow clicks meant for the click and chat handlers.
        list.add(new SettingsHandler());
        handlers = Collections.synchronizedList(list);
    }

    /* 存储Push消息的实体对象 */
    private AgooPushMessage message;
    /**
     * Used to start the service in dispatch, and handed to every handler as the context for
     * notifications and activity launches.
     */
    private Context context;

    public PushMessageHandler(Context context, Intent intent)
    {
        // The message is parsed here, once. setShowNotif and dispatch both work on this same
        // object.
        this.context = context;
        this.message = AgooPushMessage.fromPushIntent(intent);
    }

    /**
     * 设置是否要显示系统通知
     */
    public void setShowNotif(boolean show)
    {
        // This only changes the stored message, so it must be called before dispatch to have any
        // effect. For example, setShowNotif(false) followed by dispatch(RECEIVED) leaves showNotif
        // at 0, and NotificationHandler then declines the message.
        if(message != null)
        {
            message.exts.showNotif = show ? 1 : 0;
        }
    }

    /**
     * 分发消息
     */
    public void dispatch(int pushType)
    {
        // The service is started for every normal message whatever the pushType, and before any
        // handler runs, so it is notified even when no handler claims the message.
        if (AgooPushMessage.isNormal(message))
        {
            //通知主进程服务收到了消息
            Intent monitorIntent = new Intent(context, MainProcessService.class);
            monitorIntent.setAction("weltezo.action.RECEIVE_COMMENT_NOTIFICATION");
            ActivityNavigator.startServiceSafely(context, monitorIntent);
        }

        // If no handler returns true, dispatch simply ends. That happens, for example, to a
        // RECEIVED message whose showNotif is not 1, since every other handler needs CLICKED.
        for (MessageHandler handler : handlers)
        {
            if (handler.handle(context, message, pushType))
            {
                //只要有一个返回为true，就返回
                return;
            }
        }
    }

    private static class MessageClickHandler implements MessageHandler
    {
        @Override
        public boolean handle(Context context, AgooPushMessage pushMessage, int pushType) {
            // Only CLICKED normal messages are taken here. A click event is logged and the
            // message link is opened.
            if (AgooPushMessage.isNormal(pushMessage) && pushType == AgooPushMessage.Action.CLICKED)
            {
                StatUtil.event("outside_page", "msg_click")
                        .param("msg_type", pushMessage.exts.type)
                        .param("msg_id", pushMessage.exts.id)
                        .param("msg_template_id", pushMessage.exts.templateId)
                        .send();

                // Returning true after routing ends the chain, so SettingsHandler does not also
                // launch the app for the same click.
                UriRouter.openUri(context, pushMessage.exts.link, true);
                return true;
            }

            return false;
        }
    }

    /**
     * Builds a tap intent for LinkActivity, then posts the notification either at once or after a
     * Glide image load. Both paths use the same notification id, title, text and PendingIntent.
     */
    private static class NotificationHandler implements MessageHandler
    {

        @Override
        public boolean handle(Context context, AgooPushMessage pushMessage, int pushType)
        {
            try
            {
                // Requires showNotif == 1 and pushType RECEIVED. Any other combination returns
                // false, so later handlers still get the message.
                if (AgooPushMessage.isNormal(pushMessage) && pushMessage.exts.showNotif == 1)
                {
                    if(pushType == AgooPushMessage.Action.RECEIVED)
                    {
                        // Unlike the click event, which logs exts.type, this event always logs
                        // msg_type as the fixed string "1".
                        StatUtil.event("outside_page", "msg_show")
                                .param("msg_type", "1")
                                .param("msg_id", pushMessage.exts.id)
                                .param("msg_template_id", pushMessage.exts.templateId)
                                .send();

                        //显示系统通知
                        Intent intent = new Intent(context, LinkActivity.class);
                        // These extras repeat the type, id and template id that the show event
                        // just logged, so the notification tap carries the same identifiers.
                        intent.putExtra("extra_from_notification", true);
                        intent.putExtra("extra_msg_type", "1");
                        intent.putExtra("extra_msg_id", pushMessage.exts.id);
                        intent.putExtra("extra_msg_temp_id", pushMessage.exts.templateId);
                        // With CLEAR_TOP, an existing LinkActivity in the task has the activities
                        // above it cleared and receives this intent, instead of another copy being
                        // stacked on top.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // With an empty or null link, the intent carries no data URI, so a tap
                        // opens LinkActivity with the extras alone.
                        if(!TextUtils.isEmpty(pushMessage.exts.link))
                        {
                            intent.setData(Uri.parse(pushMessage.exts.link));
                        }

                        // The request code matches the notification id. Intents that differ only
                        // in extras map to the same PendingIntent only for the same message id, so
                        // FLAG_UPDATE_CURRENT replaces the extras of that message's one.
                        final PendingIntent pendingIntent = PendingIntent.getActivity(context, Objects.hash(pushMessage.exts.id), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        // With no image URL, the notification is posted right away with a null
                        // bitmap.
                        if(TextUtils.isEmpty(pushMessage.exts.imgUrl))
                        {
                            AppLogger.debug("show notification without bitmap");
                            NotificationUtil.showNotification(context, Objects.hash(pushMessage.exts.id), pushMessage.title, pushMessage.text, null, pendingIntent);
                        }
                        else
                        {
                            AppLogger.info("show notification with bitmap, prepare loading");
                            // submit() starts the load without a view target. The notification is
                            // posted from the listener callbacks, so it appears only once the load
                            // succeeds or fails.
                            Glide.with(AppContext.getContext())
                                    .asBitmap()
                                    .load(pushMessage.exts.imgUrl)
                                    .listener(new RequestListener() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                                            AppLogger.error("show notification with bitmap, load failed");
                                            NotificationUtil.showNotification(context, Objects.hash(pushMessage.exts.id), pushMessage.title, pushMessage.text, null, pendingIntent);
                                            // The failure path still posts the notification, only
                                            // without a bitmap. Returning false lets Glide carry
                                            // on with its own failure handling.
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                            // The raw RequestListener hands over an Object. The
                                            // cast to Bitmap holds because the request was built
                                            // with asBitmap().
                                            return onBitmapLoaded((Bitmap) resource, model, target, dataSource, isFirstResource);
                                        }

                                        public boolean onBitmapLoaded(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                            AppLogger.debug("show notification with bitmap, load succ");
                                            NotificationUtil.showNotification(context, Objects.hash(pushMessage.exts.id), pushMessage.title, pushMessage.text, resource, pendingIntent);
                                            return false;
                                        }
                                    })
                                    .submit();
                        }
                        // This returns true as soon as the load is submitted, before the image
                        // arrives, so the chain stops even though the notification may appear
                        // later.
                        return true;
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception while building the notification is printed, and the method falls
                // through to false, so later handlers still get the message.
                e.printStackTrace();
            }

            return false;
        }
    }

    /**
     * 针对IM聊天消息的处理
     */
    private static class ChatForwardHandler implements MessageHandler
    {
        @Override
        public boolean handle(Context context, AgooPushMessage pushMessage, int pushType)
        {
            // Only a clicked chat message is taken here. Its exts.body holds a JSON response whose
            // body contains a "msgList" array of chat messages.
            if (AgooPushMessage.isChat(pushMessage) && pushType == AgooPushMessage.Action.CLICKED)
            {
                try
                {
                    //直接进入某个私聊会话聊天界面
                    ResponseMessage response = JsonUtils.gson.fromJson(pushMessage.exts.body, ResponseMessage.class);
                    // The list is deserialised through a TypeToken so Gson produces ChatMessage
                    // elements. A missing "msgList" key, a null body or malformed JSON throws, the
                    // catch below handles it, and the method returns false.
                    List<ChatMessage> messages = JsonUtils.gson.fromJson(response.body.get("msgList").getAsJsonArray(),
                            new TypeToken<List<ChatMessage>>(){}.getType());
                    // An empty list also returns false, which leaves the click to SettingsHandler,
                    // and that handler launches the app.
                    if(!messages.isEmpty())
                    {
                        // The session is chosen from the last element. For a list of three
                        // messages, the third one's chatType and receiver select the chat.
                        ChatMessage lastMessage = messages.get(messages.size()-1);
                        // startActivities launches the whole intent array from ChatIntentFactory
                        // in one call, with the last intent's activity on top.
                        context.startActivities(ChatIntentFactory.createIntents(context, new ChatSessionMinimal(lastMessage.chatType, lastMessage.receiver)));
                        return true;
                    }
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }

            return false;
        }
    }

    private static class SettingsHandler implements MessageHandler
    {
        @Override
        public boolean handle(Context context, AgooPushMessage message, int pushType)
        {
            // Fallback for any CLICKED message that no earlier handler took: the app is simply
            // launched.
            if (pushType == AgooPushMessage.Action.CLICKED)
            {
                // Reached for every click that none of the earlier handlers took, for example a
                // clicked chat message whose msgList failed to parse.
                IntentUtil.launchApp(context);
                return true;
            }

            // Any pushType other than CLICKED ends here, so dispatch finishes without action.
            return false;
        }
    }


    /**
     * Every handler gets the context, message and pushType as arguments. One stateless instance of
     * each is enough for all dispatches.
     */
    private interface MessageHandler
    {
        /**
         * 处理AGOO PUSH消息
         * @return 返回false表明这个消息不应该由这个Handler处理，而应该由下一个Handler处理。
         */
        boolean handle(Context context, AgooPushMessage message, int pushType);
    }
}
