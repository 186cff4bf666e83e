package com.weltezo.android.message.service;

import android.app.Application;

import cn.uc.android.library.easyipc.IPCRemoteMessenger;
import cn.uc.android.library.easyipc.util.IPCUtil;

import com.weltezo.android.manager.social.ForceLogoutManager;
import com.weltezo.android.message.pojo.MessageConstant;
import com.draratro.android.http.Response;
import com.draratro.android.log.AppLogger;

/**
 * 进程间消息分发
 * <p>Runs in every process. In the main process it takes the messages the message service sends
 * there: logging the user out when the server ended the session, the rest goes to Messenger.
 */
public class MessageBroker {

    private static MessageBroker instance;

    private MessageBroker() {
    }

    public static synchronized MessageBroker getInstance() {
        if (instance == null) {
            instance = new MessageBroker();
        }
        return instance;
    }

    public void init(Application application) {
        IPCUtil.runOnMainProcess(application, () ->
                IPCRemoteMessenger.getInstance().setMessageListener((type, data) -> onMainProcessMessage(type, data)));
    }

    private void onMainProcessMessage(String type, Object data) {
        AppLogger.info("main process message: %s", type);
        if (MessageConstant.RemoteMessageType.INTERNAL_REMOTE_REQUEST_LOGOUT.equals(type)) {
            // 账号在别处登录，被踢下线
            Response response = new Response();
            response.code = Response.CODE_LOGIN_KICK_OUT;
            ForceLogoutManager.getInstance().handleResponse(response);
            return;
        }
        Messenger.getInstance().onRemoteMessage(type, data);
    }
}
