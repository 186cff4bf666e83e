/*
 * IPCMessageService connects its messenger to this class. It never binds, since onBind returns
 * null.
 */
package com.weltezo.android.message.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.draratro.android.notification.pojo.RequestQueryUnreadNotificationEvent;
import com.melbelio.easylib.manager.ActivityManager;

import org.greenrobot.eventbus.EventBus;

/**
 * 运行在主进程的远程服务
 */
public class MainProcessService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as a restarted sticky service may receive, is ignored. The
        // comment-notification action posts RequestQueryUnreadNotificationEvent only while the app
        // is in the foreground; otherwise nothing happens.
        if(intent != null) {
            String action = intent.getAction();
            if ("weltezo.action.RECEIVE_COMMENT_NOTIFICATION".equals(action)) {
                if (ActivityManager.getInstance().isForeground()) {
                    EventBus.getDefault().post(new RequestQueryUnreadNotificationEvent());
                }
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
