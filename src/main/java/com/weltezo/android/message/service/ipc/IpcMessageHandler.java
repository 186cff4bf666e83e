/*
 * Keeps the per-user message database of the IM service and reports changes to the main process
 * through IPCRemoteMessenger. Database work runs on the single mDbQueue thread: public methods
 * either post there or are to be called there, and mPendingRequests is used only there. Incoming
 * messages from sync, push and history all pass through insertMessages, which skips duplicates via
 * the DAO, refreshes session summaries and asks for details of unknown sessions. Outgoing messages
 * are stored PENDING with a placeholder server id and a timeout, and end through markSent or a
 * failure method, each sending REMOTE_SEND_MSG_DONE.
 */
package com.weltezo.android.message.service.ipc;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.uc.android.library.easyipc.IPCRemoteMessenger;

import com.google.gson.JsonElement;
import com.weltezo.android.manager.UserSession;
import com.weltezo.android.message.chat.ChatIntentFactory;
import com.weltezo.android.message.db.IMDao;
import com.weltezo.android.message.db.MessageDatabase;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.db.entity.SyncSeqId;
import com.weltezo.android.message.pojo.ChatMessageSync;
import com.weltezo.android.message.pojo.MessageConstant;
import com.weltezo.android.util.NotificationUtil;
import com.weltezo.android.util.WorkerThread;
import com.draratro.android.log.AppLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * IM 服务端的数据处理：把收到的消息、会话存进当前用户的数据库，跟踪发送中的消息，并把变化通知主进程。
 * <p>数据库只在 dbQueue 线程上读写。主进程的请求（发消息、查消息）直接调用这里的方法（同一进程内，
 * 由 {@link #running()} 取得）。
 */
public class IpcMessageHandler {

    /**
     * 正在运行的 IM 服务的 handler
     */
    private static volatile IpcMessageHandler sRunning;

    private final Context mContext;
    /**
     * Its looper is the database thread; Messenger also schedules its Rx queries on it through
     * getDbLooper.
     */
    private final WorkerThread mDbQueue;
    /**
     * Wraps the same looper so send timeouts can be posted with a delay and cancelled with
     * removeCallbacks.
     */
    private final Handler mDbHandler;
    private final IPCRemoteMessenger mMessenger;

    /**
     * Written only inside setUser's posted task; volatile because getCurrentUserId may read it
     * from another thread.
     */
    private volatile long mUserId;
    private MessageDatabase mDatabase;
    /**
     * Set by calls from Messenger and read on the database thread when deciding to notify.
     */
    private volatile boolean mForeground;

    /**
     * 发送中的请求：请求 id（即消息的 clientMsgId）-> 超时任务
     */
    private final Map<String, Runnable> mPendingRequests = new HashMap<>();

    public IpcMessageHandler(Context context, WorkerThread dbQueue) {
        mContext = context.getApplicationContext();
        mDbQueue = dbQueue;
        mDbHandler = new Handler(dbQueue.getLooper());
        mMessenger = IPCRemoteMessenger.getInstance();
        // 打开当前登录用户的数据库
        setUser(UserSession.getInstance().getUserId());
        // Published after the fields are set, so running() callers get a usable instance.
        sRunning = this;
    }

    public static IpcMessageHandler running() {
        return sRunning;
    }

    public Looper getDbLooper() {
        return mDbQueue.getLooper();
    }

    public long getCurrentUserId() {
        return mUserId;
    }

    /**
     * 切换到 userId 的数据库，0 表示没有用户（关闭数据库）
     */
    public void setUser(long userId) {
        mDbQueue.post(() -> {
            // Returns early when this user's database is already open, or when no user is asked
            // for and the current id is also 0 or less with nothing open; a matching id with a
            // null database is reopened.
            if (userId == mUserId && (mDatabase != null || userId <= 0)) {
                return;
            }
            if (mDatabase != null) {
                mDatabase.close();
                mDatabase = null;
            }
            // Updated for 0 as well, so getSyncSeqId and showNotification work with the new user.
            mUserId = userId;
            if (userId > 0) {
                mDatabase = MessageDatabase.newInstance(mContext, userId);
            }
            AppLogger.info("message database of user %s", userId);
        });
    }

    public void setForeground(boolean foreground) {
        mForeground = foreground;
    }

    private IMDao dao() {
        // Null while no user is open; every caller checks before using it.
        return mDatabase == null ? null : mDatabase.imDao();
    }

    // ---------------- 消息同步 ----------------

    /**
     * 全量同步：已同步的本地消息以服务端为准，先清掉再写入
     */
    public void syncFull(ChatMessageSync sync) {
        mDbQueue.post(() -> {
            IMDao dao = dao();
            if (dao == null) {
                return;
            }
            // Only SYNCHRONIZED rows are cleared, so pending and failed local sends survive a full
            // sync.
            dao.deleteMessagesByState(MessageConstant.MessageState.SYNCHRONIZED);
            saveSyncResult(dao, sync);
        });
    }

    public void syncIncremental(ChatMessageSync sync) {
        mDbQueue.post(() -> {
            IMDao dao = dao();
            if (dao == null) {
                return;
            }
            saveSyncResult(dao, sync);
        });
    }

    private void saveSyncResult(IMDao dao, ChatMessageSync sync) {
        List<ChatMessage> saved = insertMessages(dao, sync.msgList);
        // Stored even when nothing was new, so the next incremental sync starts after this batch.
        dao.saveSyncSeqId(new SyncSeqId(mUserId, sync.seqId));
        if (!saved.isEmpty()) {
            mMessenger.send(MessageConstant.RemoteMessageType.REMOTE_NEW_MESSAGES, saved, IPCRemoteMessenger.TARGET_MAIN);
        }
        // 还有没同步完的，请主进程接着同步
        if (sync.hasMore) {
            // Messenger answers with requestSync(seqId), continuing from this batch's position.
            mMessenger.send(MessageConstant.RemoteMessageType.INTERNAL_REMOTE_REQUEST_SYNC_MSG, sync.seqId, IPCRemoteMessenger.TARGET_MAIN);
        }
    }

    /**
     * 上次同步到的位置，没有时为 0（全量同步）。在数据库线程调用。
     */
    public long getSyncSeqId() {
        IMDao dao = dao();
        // No open database gives 0, which Messenger sends as a full sync.
        Long seqId = dao == null ? null : dao.getSyncSeqId(mUserId);
        return seqId == null ? 0 : seqId;
    }

    /**
     * 用户在其他设备登录过，本地消息可能不全，请主进程做一次全量同步
     */
    public void onDeviceChanged(boolean changed) {
        AppLogger.warn("device changed: %s", changed);
        if (changed) {
            // Sent as a boxed Long 0, which Messenger reads as a request for a full sync.
            mMessenger.send(MessageConstant.RemoteMessageType.INTERNAL_REMOTE_REQUEST_SYNC_MSG, 0L, IPCRemoteMessenger.TARGET_MAIN);
        }
    }

    // ---------------- 收消息 ----------------

    /**
     * 新消息通知：存库，通知主进程；应用在后台时发系统通知
     */
    public void saveMessages(List<ChatMessage> messages) {
        mDbQueue.post(() -> {
            IMDao dao = dao();
            if (dao == null) {
                return;
            }
            List<ChatMessage> saved = insertMessages(dao, messages);
            if (saved.isEmpty()) {
                return;
            }
            mMessenger.send(MessageConstant.RemoteMessageType.REMOTE_NEW_MESSAGES, saved, IPCRemoteMessenger.TARGET_MAIN);
            if (!mForeground) {
                // Only the newest stored message of the batch produces a notification, and only
                // while the app is in the background.
                showNotification(dao, saved.get(saved.size() - 1));
            }
        });
    }

    /**
     * 服务端拉到的历史消息，只存库。在数据库线程调用，返回新存入的条数。
     */
    public int saveHistory(List<ChatMessage> messages) {
        IMDao dao = dao();
        return dao == null ? 0 : insertMessages(dao, messages).size();
    }

    /**
     * 存入服务端来的消息（已有的跳过），并更新所在会话的最后一条消息。返回新存入的消息。
     */
    private List<ChatMessage> insertMessages(IMDao dao, List<ChatMessage> messages) {
        if (messages == null || messages.isEmpty()) {
            return Collections.emptyList();
        }
        for (ChatMessage message : messages) {
            // Any id the object carries is cleared before insert; the id returned by the insert is
            // set back below.
            message.id = 0;
            message.state = MessageConstant.MessageState.SYNCHRONIZED;
            // 其他端发的消息没有本地 id，用服务端 id 生成
            if (TextUtils.isEmpty(message.clientMsgId)) {
                // For chatType 1, receiver 42 and serverMsgId 1001 this gives "s_1_42_1001"; the
                // same server message always yields the same key, so a repeat is skipped as a
                // duplicate.
                message.clientMsgId = "s_" + message.chatType + "_" + message.receiver + "_" + message.serverMsgId;
            }
        }
        // ids runs parallel to messages; a non-positive entry marks a row skipped as already
        // present.
        long[] ids = dao.insertMessages(messages);
        List<ChatMessage> saved = new ArrayList<>();
        // A LinkedHashSet gives one session update per conversation, in first-seen order, however
        // many of its messages the batch holds.
        Set<ChatSessionMinimal> sessions = new LinkedHashSet<>();
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] > 0) {
                ChatMessage message = messages.get(i);
                message.id = ids[i];
                saved.add(message);
                sessions.add(new ChatSessionMinimal(message.chatType, message.receiver));
            }
        }
        for (ChatSessionMinimal session : sessions) {
            ChatSession chatSession = dao.getSession(session.chatType, session.receiver);
            if (chatSession == null) {
                chatSession = new ChatSession(session);
                // 新会话，请主进程查询会话详情
                mMessenger.send(MessageConstant.RemoteMessageType.INTERNAL_REMOTE_REQUEST_QUERY_SESSION, session, IPCRemoteMessenger.TARGET_MAIN);
            }
            // On the database thread runOnDb runs updateSession at once, so the summary from the
            // newest stored message is set before this save.
            updateSession(chatSession);
            dao.saveSession(chatSession);
        }
        return saved;
    }

    private void showNotification(IMDao dao, ChatMessage message) {
        // The user's own messages, such as ones synced from another device, raise no notification.
        if (message.sender == mUserId) {
            return;
        }
        ChatSessionMinimal session = new ChatSessionMinimal(message.chatType, message.receiver);
        ChatSession chatSession = dao.getSession(session.chatType, session.receiver);
        String title = chatSession != null && !TextUtils.isEmpty(chatSession.name) ? chatSession.name : "你收到一条新消息";
        String text = message.getMsgContent() == null ? "" : message.getMsgContentAs().getSummary();
        // 点击进入该会话的聊天界面
        PendingIntent pendingIntent = PendingIntent.getActivities(mContext, session.hashCode(),
                ChatIntentFactory.createIntents(mContext, session),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // session.hashCode() serves as both request code and notification id, so each conversation
        // keeps one notification that its newer messages replace, with FLAG_UPDATE_CURRENT
        // refreshing the intent extras.
        NotificationUtil.showNotification(mContext, session.hashCode(), title, text, null, pendingIntent);
    }

    // ---------------- 发消息 ----------------

    /**
     * 主进程要发送的消息：存为发送中，超过 SEND_MESSAGE_TIMEOUT 没有响应则标记为失败
     */
    public void savePendingMessage(ChatMessage message) {
        mDbQueue.post(() -> {
            IMDao dao = dao();
            if (dao == null) {
                return;
            }
            // State is set again because this object is the copy handed over by Messenger. The
            // placeholder serverMsgId below is one below the session's smallest, capped at 0: no
            // messages or only positive ids give -1, a smallest of -3 gives -4.
            message.state = MessageConstant.MessageState.PENDING;
            // 服务端 id 回来之前，取会话里没用过的负数，不与唯一索引 (chatType, receiver, serverMsgId) 冲突
            message.serverMsgId = Math.min(dao.getMinServerMsgId(message.chatType, message.receiver), 0) - 1;
            // Keeps the row id returned by the insert on the object.
            message.id = dao.insertMessage(message);
            ChatSession chatSession = dao.getSession(message.chatType, message.receiver);
            if (chatSession == null) {
                chatSession = new ChatSession(new ChatSessionMinimal(message.chatType, message.receiver));
            }
            updateSession(chatSession);
            dao.saveSession(chatSession);

            // Same value as the sendMsg frame's id, so the response names this message.
            final String requestId = message.clientMsgId;
            Runnable timeout = () -> {
                mPendingRequests.remove(requestId);
                AppLogger.warn("send message timed out: %s", requestId);
                markSendFailedWithReason(requestId, "发送超时");
            };
            mPendingRequests.put(requestId, timeout);
            // Posted on mDbHandler, the database looper, so the timeout runs on that thread and
            // completeRequest can cancel it by identity.
            mDbHandler.postDelayed(timeout, MessageConstant.SEND_MESSAGE_TIMEOUT);
        });
    }

    /**
     * 请求有了响应，不再等超时
     */
    public void completeRequest(String requestId) {
        // A null id has no pending entry to cancel.
        if (requestId == null) {
            return;
        }
        mDbQueue.post(() -> {
            // A response arriving after the timeout fired finds no entry; the message was already
            // marked failed.
            Runnable timeout = mPendingRequests.remove(requestId);
            if (timeout != null) {
                mDbHandler.removeCallbacks(timeout);
            }
        });
    }

    /**
     * 发送成功：记下服务端的 id 和时间，语音/图片消息还有上传后的地址
     */
    public void markSent(String requestId, long msgId, long createTime, String url) {
        // runOnDb runs directly when called on the database thread and posts otherwise.
        runOnDb(() -> {
            IMDao dao = dao();
            ChatMessage message = dao == null ? null : dao.getMessageByClientId(requestId);
            if (message == null) {
                return;
            }
            message.serverMsgId = msgId;
            message.timestamp = createTime;
            message.state = MessageConstant.MessageState.SYNCHRONIZED;
            // Drops any error text left from an earlier failure such as a timeout.
            message.clearExtendedContentMember(ChatMessage.ERROR_MESSAGE);
            JsonElement content = message.getMsgContent();
            // The upload address is added only to object-shaped content.
            if (url != null && content != null && content.isJsonObject()) {
                content.getAsJsonObject().addProperty("url", url);
                message.setMsgContent(content);
            }
            dao.updateMessage(message);
            notifySendDone(message);
        });
    }

    /**
     * 服务端拒绝了消息，带上原因
     */
    public void markSendFailedWithReason(String requestId, String reason) {
        runOnDb(() -> {
            IMDao dao = dao();
            ChatMessage message = dao == null ? null : dao.getMessageByClientId(requestId);
            if (message == null) {
                return;
            }
            message.state = MessageConstant.MessageState.FAILED;
            // A null reason keeps whatever error text the message already has.
            if (reason != null) {
                message.setExtendedContentMember(ChatMessage.ERROR_MESSAGE, reason);
            }
            dao.updateMessage(message);
            notifySendDone(message);
        });
    }

    /**
     * 发送失败；message 为空时按请求 id 查找
     */
    public void markSendFailed(String requestId, ChatMessage message) {
        runOnDb(() -> {
            IMDao dao = dao();
            if (dao == null) {
                return;
            }
            // A supplied message is updated as given; the lookup by request id is only for null.
            ChatMessage failed = message != null ? message : dao.getMessageByClientId(requestId);
            if (failed == null) {
                return;
            }
            failed.state = MessageConstant.MessageState.FAILED;
            dao.updateMessage(failed);
            notifySendDone(failed);
        });
    }

    private void notifySendDone(ChatMessage message) {
        mMessenger.send(MessageConstant.RemoteMessageType.REMOTE_SEND_MSG_DONE, message, IPCRemoteMessenger.TARGET_MAIN);
    }

    // ---------------- 会话 ----------------

    /**
     * 加入会话（已有时不变）
     */
    public void addSession(ChatSessionMinimal session) {
        mDbQueue.post(() -> {
            IMDao dao = dao();
            if (dao != null) {
                // insertSession ignores conflicts, so an existing session keeps its details.
                dao.insertSession(new ChatSession(session));
            }
        });
    }

    public void saveSession(ChatSession session) {
        runOnDb(() -> {
            IMDao dao = dao();
            if (dao != null) {
                dao.saveSession(session);
            }
        });
    }

    /**
     * 用库里会话的最新一条消息更新会话的摘要和时间
     */
    public void updateSession(ChatSession session) {
        runOnDb(() -> {
            IMDao dao = dao();
            if (dao == null) {
                return;
            }
            // beforeTime 0 with limit 1 returns the newest stored message; with none the session
            // is left unsaved here.
            List<ChatMessage> last = dao.getMessages(session.chatType, session.receiver, 0, 1);
            if (!last.isEmpty()) {
                ChatMessage message = last.get(0);
                session.lastMessage = message.getMsgContent() == null ? "" : message.getMsgContentAs().getSummary();
                session.lastMsgTime = message.timestamp;
                dao.saveSession(session);
            }
        });
    }

    /**
     * 在数据库线程调用；没有时返回只有 id 的会话
     */
    public ChatSession getSession(ChatSessionMinimal session) {
        IMDao dao = dao();
        ChatSession chatSession = dao == null ? null : dao.getSession(session.chatType, session.receiver);
        // Falls back to a session holding only its key when nothing is stored or no database is
        // open.
        return chatSession != null ? chatSession : new ChatSession(session);
    }

    /**
     * 会话中 beforeTime 之前（0 为最新）的最多 limit 条消息，按时间先后排列。在数据库线程调用。
     */
    public List<ChatMessage> queryMessages(ChatSessionMinimal session, long beforeTime, int limit) {
        IMDao dao = dao();
        if (dao == null) {
            return new ArrayList<>();
        }
        List<ChatMessage> messages = new ArrayList<>(dao.getMessages(session.chatType, session.receiver, beforeTime, limit));
        // The DAO returns newest first; for stored times 10, 20, 30 and limit 2 it gives 30, 20,
        // returned here as 20, 30.
        Collections.reverse(messages);
        return messages;
    }

    /**
     * 已在数据库线程时直接执行，否则排到数据库线程
     */
    private void runOnDb(Runnable runnable) {
        // Comparing loopers tells whether the caller already is the database thread.
        if (Looper.myLooper() == mDbQueue.getLooper()) {
            runnable.run();
        } else {
            mDbQueue.post(runnable);
        }
    }
}
