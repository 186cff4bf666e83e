/*
 * Hands each Agoo push intent to a new PushMessageHandler as a RECEIVED action. The nested
 * receiver logs notification-click broadcasts with their action and message_id extra and does
 * nothing else.
 */
package com.weltezo.android.message.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weltezo.android.message.PushMessageHandler;
import com.weltezo.android.message.pojo.AgooPushMessage;
import com.draratro.android.log.AppLogger;
import com.taobao.agoo.TaobaoBaseIntentService;

/**
 * Agoo 推送消息服务，收到的消息交给 PushMessageHandler 处理
 */
public class DefaultAgooService extends TaobaoBaseIntentService {

    /**
     * A fresh handler is built for each intent, and this service keeps no fields of its own.
     */
    @Override
    protected void a(Context context, Intent intent) {
        AppLogger.debug("received agoo push: %s", intent.getExtras());
        // The wakeup activity passes CLICKED for the same handler.
        new PushMessageHandler(context, intent).dispatch(AgooPushMessage.Action.RECEIVED);
    }

    /**
     * 接收通知点击广播，只打印日志
     */
    public static class NotificationClickReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.info(">>>>>>>>>> agoo receive: %s, %s", intent.getAction(), intent.getStringExtra("message_id"));
        }
    }
}
