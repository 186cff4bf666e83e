/*
 * Turns pushed frames into database writes and main-process notifications. onServiceStart connects
 * the messenger, creates the notification channel, starts the worker, and builds and registers
 * IpcMessageHandler before it installs the listener. Local push events carry JSON that is parsed
 * into a ResponseMessage and routed by header.cmd. Each cmd ending in "Resp" goes through
 * dispatchResponse, which completes the pending request and forwards the response to the main
 * process. Send results and session saves are posted to dbQueue, while new messages and sync
 * results go to ipcHandler directly.
 */
package com.weltezo.android.message.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import cn.uc.android.library.easyipc.IPCRemoteMessenger;
import cn.uc.android.library.easyipc.RemoteService;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.pojo.ChatMessageSync;
import com.weltezo.android.message.pojo.LocalMessage;
import com.weltezo.android.message.pojo.MessageConstant;
import com.weltezo.android.message.pojo.ResponseMessage;
import com.weltezo.android.message.service.ipc.IpcMessageHandler;
import com.weltezo.android.util.WorkerThread;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.utils.GsonListStore;
import com.gallavik.pin.R;

import java.util.List;

/**
 * 互动消息 IPC 服务
 * <p>接收推送过来的消息，存储到数据库，并通知主进程
 */
public class IPCMessageService extends RemoteService {
    private static boolean started;

    private IpcMessageHandler ipcHandler;
    /**
     * handleSendMsgResp and handleChatSessionResp post their tasks here instead of running them
     * inline; the same queue is given to IpcMessageHandler.
     */
    private WorkerThread dbQueue;

    private IPCRemoteMessenger messenger;

    @Override
    protected void onServiceStart() {
        started = true;
        messenger = IPCRemoteMessenger.getInstance();
        messenger.connect(MainProcessService.class, this);

        createNotificationChannel();

        dbQueue = new WorkerThread("DBOperationQueue");
        ipcHandler = new IpcMessageHandler(this, dbQueue);
        registerHandler(ipcHandler);

        // The listener is registered last, after ipcHandler and dbQueue exist, because the
        // dispatch path uses both.
        messenger.setMessageListener((serviceType, data) -> {
            dispatchIpcEvent(serviceType, data);
        });

        AppLogger.info("started!");
    }

    /**
     * Only INTERNAL_LOCAL_PUSH_MESSAGE is handled, and other event types are ignored. The cast
     * relies on the sender passing a LocalMessage, as DefaultAccsService does. Any Exception from
     * parsing or routing is logged with the raw data and swallowed, so one bad frame does not
     * break the listener.
     */
    private void dispatchIpcEvent(String eventType, Object extra) {
        // 处理单独消息
        if (MessageConstant.RemoteMessageType.INTERNAL_LOCAL_PUSH_MESSAGE.equals(eventType)) {
            LocalMessage localMsg = (LocalMessage) extra;
            try {
                handleLocalPush(localMsg);
            } catch (Exception e) {
                AppLogger.debug("failed to extract message: %s", localMsg.data);
                e.printStackTrace();
            }
        }
    }

    /**
     * 处理推送过来的本地消息，主要处理请求回执，状态检查等
     */
    private void handleLocalPush(LocalMessage localMsg) {
        // Malformed JSON throws here and is caught in dispatchIpcEvent; a body without a header
        // fails on the next line in the same way.
        final ResponseMessage rm = GsonListStore.gson.fromJson(localMsg.data, ResponseMessage.class);
        final String cmd = rm.header.cmd;
        // cmd 为空，说明是不支持的消息
        if (TextUtils.isEmpty(cmd)) {
            AppLogger.warn("cmd is empty, the response is invalid");
            return;
        }

        AppLogger.info("received push message: %s, %s", cmd, rm.header.code);

        // 处理响应消息
        if (cmd.endsWith("Resp")) {
            // Any cmd with this suffix reaches dispatchResponse, even one that has no case there,
            // so it is still completed and forwarded.
            dispatchResponse(cmd, rm);
        }
        // 处理消息通知
        else if (cmd.equals("newMsgEvent")) {
            handleNewMessages(rm);
        }
        // 处理会话更新通知
        else if (cmd.equals("sessionUpdateEvent")) {
            handleSessionUpdate(rm);
        }
        // 处理登出事件，只对当前登录用户有效
        else if (cmd.equals("logoutEvent")) {
            JsonElement result = rm.body.get("result");
            JsonElement userId = rm.body.get("userId");
            // Logout is requested only when result equals 3 and userId matches the current user.
            // With userId 42 and current user 42, the main process gets
            // INTERNAL_REMOTE_REQUEST_LOGOUT with a null payload; userId 43 or result 2 does
            // nothing.
            if (result != null && result.getAsInt() == 3 && userId != null && userId.getAsLong() == ipcHandler.getCurrentUserId()) {
                IPCRemoteMessenger.getInstance().send(MessageConstant.RemoteMessageType.INTERNAL_REMOTE_REQUEST_LOGOUT, null, IPCRemoteMessenger.TARGET_MAIN);
            }
        }
        // 异常事件
        else {
            AppLogger.error("received error: %s, %d", cmd, rm.header);
        }
    }

    /**
     * Runs the cmd-specific handling first. Then, for every response, success or failure, it
     * completes the request by header.id and forwards rm to the main process under its own cmd.
     * Work posted to dbQueue by the handlers may still be pending when that forward happens.
     */
    private void dispatchResponse(String cmd, ResponseMessage rm) {
        switch (cmd) {
            case "sendMsgResp": // 发消息跟踪
                handleSendMsgResp(rm);
                break;

            case "syncMsgResp":
                // A non-200 sync response skips both sync paths but is still completed and
                // forwarded below.
                if (rm.header.code == 200) {
                    ChatMessageSync messageSync = GsonListStore.gson.fromJson(rm.body, ChatMessageSync.class);
                    if (messageSync.syncType == MessageConstant.SyncType.FULL) {
                        ipcHandler.syncFull(messageSync);
                    } else if (messageSync.syncType == MessageConstant.SyncType.INCREMENTAL) {
                        ipcHandler.syncIncremental(messageSync);
                    } else {
                        AppLogger.error("unknown syncType: %d", messageSync.syncType);
                    }
                }
                break;
            case "querySessionResp":
                handleChatSessionResp(rm);
                break;
            case "bindResp":
                handleDeviceChanged(rm);
                break;
        }

        // 通知请求方
        ipcHandler.completeRequest(rm.header.id);
        messenger.send(rm.header.cmd, rm, IPCRemoteMessenger.TARGET_MAIN);
    }

    private void handleSessionUpdate(ResponseMessage rm) {
        // No query is made here: the update body is parsed as ChatSessionMinimal and sent to the
        // main process as INTERNAL_REMOTE_REQUEST_QUERY_SESSION.
        IPCRemoteMessenger.getInstance().send(MessageConstant.RemoteMessageType.INTERNAL_REMOTE_REQUEST_QUERY_SESSION, rm.getBodyAs(ChatSessionMinimal.class), IPCRemoteMessenger.TARGET_MAIN);
    }

    private void handleNewMessages(ResponseMessage rm) {
        // Runs inline, not on dbQueue. A body without msgList throws here and is caught in
        // dispatchIpcEvent; an empty list saves nothing.
        List<ChatMessage> chatMessageList = GsonListStore.gson.fromJson(rm.body.get("msgList").getAsJsonArray(), new TypeToken<List<ChatMessage>>() {
        }.getType());
        if (chatMessageList != null && !chatMessageList.isEmpty()) {
            ipcHandler.saveMessages(chatMessageList);
        }
    }

    /**
     * 处理发消息响应
     */
    private void handleSendMsgResp(ResponseMessage rm) {
        // msgId, createTime and url are read on the calling thread, so a missing field throws
        // before anything is posted. The stat event is recorded for every response, with
        // header.code as im_send_status whether or not the send succeeded.
        String requestId = rm.header.id;
        // 发消息成功
        if (rm.header.code == MessageConstant.ErrorCode.SUCCEEDED) {
            long msgId = rm.body.get("msgId").getAsLong();
            long createTime = rm.body.get("createTime").getAsLong();
            JsonElement urlObj = rm.body.get("url");
            dbQueue.post(() -> saveSentMessage(requestId, msgId, createTime, urlObj));
        } else {
            dbQueue.post(() -> handleSendFailure(rm, requestId));
        }
        StatUtil.event("friend_chat", "send_suc").putString("im_req_id", rm.header.id).putInt("im_send_status", rm.header.code).commit();
    }

    private void saveSentMessage(String requestId, long msgId, long createTime, JsonElement urlObj) {
        // 把消息更新成已发送状态
        ipcHandler.markSent(requestId, msgId, createTime, urlObj != null ? urlObj.getAsString() : null);
    }

    /**
     * The code picks the failure path. 40404 lies within 40401..40406 and stores header.msg as the
     * reason, while 40501 or -1000000 fall outside and mark the message failed without one.
     */
    private void handleSendFailure(ResponseMessage rm, String requestId) {
        // 发消息失败，服务端拒绝时带上错误信息
        if (rm.header.code >= MessageConstant.ErrorCode.SEND_MSG_ERROR_START && rm.header.code <= MessageConstant.ErrorCode.SEND_MSG_ERROR_END) {
            ipcHandler.markSendFailedWithReason(requestId, rm.header.msg);
        } else {
            ipcHandler.markSendFailed(requestId, (ChatMessage) null);
        }
    }

    /**
     * 处理会话查询响应
     */
    private void handleChatSessionResp(ResponseMessage rm) {
        // 查询会话成功
        if (rm.header.code != MessageConstant.ErrorCode.SUCCEEDED) {
            return;
        }

        // Parsing happens on the listener thread; only the save and the main-process notice move
        // to dbQueue.
        ChatSession cachedSession = GsonListStore.gson.fromJson(rm.body, ChatSession.class);
        dbQueue.post(() -> saveChatSession(cachedSession));
    }

    /**
     * 保存会话到本地数据库，并且通知到主进程
     */
    private void saveChatSession(ChatSession session) {
        // Saves the session, then updates it, and sends REMOTE_NEW_CHAT_SESSION only after both
        // calls return.
        ipcHandler.saveSession(session);
        ipcHandler.updateSession(session);
        // 每次会话查询响应，都同步数据到主进程中
        messenger.send(MessageConstant.RemoteMessageType.REMOTE_NEW_CHAT_SESSION, session, IPCRemoteMessenger.TARGET_MAIN);
    }

    private void handleDeviceChanged(ResponseMessage rm) {
        if (rm.header.code != MessageConstant.ErrorCode.SUCCEEDED) {
            return;
        }
        // Only an explicit true calls onDeviceChanged; false or a missing field calls nothing.
        JsonElement jso = rm.body.get("hasChangedDevice");
        // 用户在其他设备登录了！
        if (jso != null && jso.getAsBoolean()) {
            ipcHandler.onDeviceChanged(true);
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26, so older devices skip this. The id comes
        // from R.string.notification_channel and the sound from the f_push raw resource. Android
        // applies a channel's sound only when the channel is first created, so later runs with a
        // new sound leave an existing channel's sound unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String rawPackage = "android.resource://" + getPackageName() + "/" + R.raw.f_push;

            Uri uri = Uri.parse(rawPackage);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            CharSequence channelId = getString(R.string.notification_channel);
            CharSequence channelName = getString(R.string.notification_channel_name);
            final NotificationChannel channel = new NotificationChannel(
                    channelId.toString(),
                    channelName.toString(),
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("");
            channel.setSound(uri, audioAttributes);

            final NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // dbQueue is null if the service is destroyed before onServiceStart ran.
        if (dbQueue != null) {
            dbQueue.quit();
        }
        AppLogger.info("service quit");
    }
}
