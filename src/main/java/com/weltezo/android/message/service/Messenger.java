/*
 * Main-process client of the IM service. Requests leave as JSON frames with a header (cmd, id) and
 * a body over the ACCS connection; replies go to the IM service, and what the service sends back
 * arrives through MessageBroker in onRemoteMessage, which handles sync and session-query requests
 * itself and passes every other type to the registered listeners. Database work calls the running
 * IpcMessageHandler directly on its database looper and delivers results on the main thread. Calls
 * needing the service fail, fall back or skip the service step when it is not running.
 */
package com.weltezo.android.message.service;

import android.app.Application;
import android.os.Parcel;

import cn.uc.android.library.easyipc.IPCRemoteMessenger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.weltezo.android.common.gson.ExcludeFieldStrategy;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.pojo.MessageConstant;
import com.weltezo.android.message.service.ipc.IpcMessageHandler;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.gallavik.pin.module.user.userinfo.User;
import com.taobao.accs.ACCSManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 主进程的 IM 客户端：登录/登出长连接，发消息，查询会话消息；IM 服务（IPCMessageService）发回的
 * 消息由这里处理或转给监听者。
 */
public class Messenger {

    /**
     * 收到 IM 服务发来的消息（MessageConstant.RemoteMessageType 或响应的 cmd），在主线程回调
     */
    public interface Listener {
        /**
         * Called on whichever thread onRemoteMessage runs on, once per registered listener.
         */
        void onMessage(String type, Object data);
    }

    /** IM 在 ACCS 长连接上的服务 id */
    private static final String ACCS_SERVICE_ID = "im";

    /**
     * volatile so the double-checked locking in getInstance never sees a half-built instance.
     */
    private static volatile Messenger instance;

    /** 发送消息体时不带本地字段（状态、本地文件路径等） */
    private final Gson mFrameGson = new GsonBuilder().setExclusionStrategies(ExcludeFieldStrategy.INSTANCE).create();
    /**
     * Copy-on-write so onRemoteMessage can iterate while a listener adds or removes itself during
     * its callback.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * Supplies the userId sent with every frame and stamped as sender; a null user gives 0.
     */
    private User mUser;
    /**
     * Kept here so a service that starts later can be told the current state.
     */
    private boolean mForeground;
    /**
     * The handler last seen by handler(); a different instance means the service was restarted.
     */
    private IpcMessageHandler mKnownHandler;

    public static Messenger getInstance() {
        if (instance == null) {
            synchronized (Messenger.class) {
                if (instance == null) {
                    instance = new Messenger();
                }
            }
        }
        return instance;
    }

    /**
     * 连接（启动）IM 服务；它发回的消息由 MessageBroker 交给 {@link #onRemoteMessage}
     */
    public void init(Application application) {
        IPCRemoteMessenger.getInstance().connect(IPCMessageService.class, application);
    }

    /**
     * 用户登录长连接，并同步离线期间的消息
     */
    public void login(User user) {
        // A missing user or a non-positive id sends nothing and leaves the current user unchanged.
        if (user == null || user.userId <= 0) {
            return;
        }
        // setUser comes first, so the service is asked to open this user's database before the
        // sync position is looked up.
        setUser(user);
        JsonObject body = new JsonObject();
        body.addProperty("userId", user.userId);
        body.addProperty("token", user.session);
        sendFrame("bind", newRequestId(), body);
        // -1 makes requestSync resume from the position stored by the service; without a running
        // service it becomes a full sync from 0.
        requestSync(-1);
    }

    /**
     * 当前用户；IM 服务切到该用户的消息库
     */
    public void setUser(User user) {
        mUser = user;
        // When the service is not running only mUser changes; the service opens the logged-in
        // user's database from UserSession when it starts.
        IpcMessageHandler handler = handler();
        if (handler != null) {
            // A null user maps to 0, which makes the service close its database.
            handler.setUser(user == null ? 0 : user.userId);
        }
    }

    public long getUserId() {
        return mUser == null ? 0 : mUser.userId;
    }

    /**
     * 应用在前台时，新消息不发系统通知
     */
    public void setForeground(boolean foreground) {
        mForeground = foreground;
        IpcMessageHandler handler = handler();
        if (handler != null) {
            handler.setForeground(foreground);
        }
    }

    /**
     * 用户登出：解绑长连接，关闭消息库
     */
    public void disconnect() {
        if (mUser != null) {
            JsonObject body = new JsonObject();
            body.addProperty("userId", mUser.userId);
            sendFrame("unbind", newRequestId(), body);
        }
        // Cleared after the unbind frame, which still needs the userId for its ACCS request.
        setUser(null);
    }

    /**
     * 加入一个会话（如新用户的小助手会话），并查询会话详情
     */
    public void addChatSession(ChatSessionMinimal session) {
        IpcMessageHandler handler = handler();
        if (handler != null) {
            handler.addSession(session);
        }
        // Sent even without a running service, so the server is still asked for the session
        // details.
        querySession(session);
    }

    /**
     * 发送消息：补上发送方、本地 id 和时间后存为发送中，再发往服务端；结果通过
     * REMOTE_SEND_MSG_DONE 回来。返回补全后的消息。
     */
    public ChatMessage sendMessage(ChatMessage message) {
        // clientMsgId doubles as the request id of the sendMsg frame, which lets the service match
        // the response and its timeout to this message.
        message.clientMsgId = UUID.randomUUID().toString();
        message.sender = getUserId();
        message.timestamp = System.currentTimeMillis();
        message.state = MessageConstant.MessageState.PENDING;

        IpcMessageHandler handler = handler();
        if (handler == null) {
            AppLogger.error("IM service not running, message not sent");
            // Without the service the message is neither stored nor sent; the caller gets it back
            // already FAILED.
            message.state = MessageConstant.MessageState.FAILED;
            return message;
        }
        // IM 服务拿到的是一份拷贝，与界面上的对象互不影响
        handler.savePendingMessage(copy(message));
        // mFrameGson skips the fields chosen by ExcludeFieldStrategy, so local-only state stays
        // out of the frame.
        sendFrame("sendMsg", message.clientMsgId, mFrameGson.toJsonTree(message).getAsJsonObject());
        return message;
    }

    /**
     * 会话中 beforeTime 之前（0 为最新）的最多 size 条消息，按时间先后排列，主线程回调
     */
    public Observable<List<ChatMessage>> loadMessages(ChatSessionMinimal session, long beforeTime, int size) {
        IpcMessageHandler handler = handler();
        if (handler == null) {
            return Observable.error(new IllegalStateException("IM service not running"));
        }
        // The query runs on the service's database looper, where IpcMessageHandler reads the
        // database, and the result comes back on the main thread.
        return Observable.fromCallable(() -> handler.queryMessages(session, beforeTime, size))
                .subscribeOn(AndroidSchedulers.from(handler.getDbLooper()))
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 存入从服务端拉到的历史消息，返回新存入的条数
     */
    public Observable<Integer> saveHistory(List<ChatMessage> messages) {
        IpcMessageHandler handler = handler();
        if (handler == null) {
            return Observable.error(new IllegalStateException("IM service not running"));
        }
        // Runs on the database looper like loadMessages; the count is the number of messages that
        // were not already stored.
        return Observable.fromCallable(() -> handler.saveHistory(messages))
                .subscribeOn(AndroidSchedulers.from(handler.getDbLooper()))
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ChatSession> getSession(ChatSessionMinimal session) {
        IpcMessageHandler handler = handler();
        if (handler == null) {
            // With no service a session holding only its key is returned instead of an error.
            return Observable.just(new ChatSession(session));
        }
        return Observable.fromCallable(() -> handler.getSession(session))
                .subscribeOn(AndroidSchedulers.from(handler.getDbLooper()))
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * IM 服务的 handler，服务没在运行时为 null；服务新起来时先告诉它前后台状态
     */
    private IpcMessageHandler handler() {
        IpcMessageHandler handler = IpcMessageHandler.running();
        // Identity check: on a newly seen instance the foreground state it missed is pushed once.
        if (handler != null && handler != mKnownHandler) {
            mKnownHandler = handler;
            handler.setForeground(mForeground);
        }
        return handler;
    }

    public void addListener(Listener listener) {
        // Null and duplicate registrations are ignored.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * IM 服务发来的消息：它请求的操作在这里做，其余转给监听者
     */
    void onRemoteMessage(String type, Object data) {
        AppLogger.debug("remote message: %s", type);
        switch (type) {
            // These two types ask this process to send frames on the service's behalf; they return
            // without reaching listeners.
            case MessageConstant.RemoteMessageType.INTERNAL_REMOTE_REQUEST_QUERY_SESSION:
                if (data instanceof ChatSessionMinimal) {
                    querySession((ChatSessionMinimal) data);
                }
                return;
            case MessageConstant.RemoteMessageType.INTERNAL_REMOTE_REQUEST_SYNC_MSG:
                // A Long payload is the position to continue from (0 after a device change means
                // full sync); anything else falls back to the stored position.
                requestSync(data instanceof Long ? (Long) data : -1);
                return;
            default:
                break;
        }
        for (Listener listener : mListeners) {
            listener.onMessage(type, data);
        }
    }

    private void querySession(ChatSessionMinimal session) {
        JsonObject body = new JsonObject();
        body.addProperty("chatType", session.chatType);
        body.addProperty("receiver", session.receiver);
        sendFrame("querySession", newRequestId(), body);
    }

    /**
     * 请求同步消息；seqId 为 -1 时从 IM 服务记下的位置开始，0 为全量
     */
    private void requestSync(long seqId) {
        IpcMessageHandler handler = handler();
        // For a negative seqId the stored position is read on the database looper and requestSync
        // runs again on the main thread with that value, 0 when none is stored; errors are only
        // printed.
        if (seqId < 0 && handler != null) {
            Observable.fromCallable(handler::getSyncSeqId)
                    .subscribeOn(AndroidSchedulers.from(handler.getDbLooper()))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::requestSync, Throwable::printStackTrace);
            return;
        }
        JsonObject body = new JsonObject();
        // A -1 that gets here because no service is running becomes 0, a full sync.
        body.addProperty("seqId", Math.max(seqId, 0));
        sendFrame("syncMsg", newRequestId(), body);
    }

    /**
     * 把一帧请求交给 ACCS 长连接，响应经 DefaultAccsService 回到 IM 服务。
     */
    private void sendFrame(String cmd, String requestId, JsonObject body) {
        JsonObject header = new JsonObject();
        header.addProperty("cmd", cmd);
        header.addProperty("id", requestId);
        JsonObject frame = new JsonObject();
        frame.add("header", header);
        frame.add("body", body);
        // The ACCS request carries the current user id as text (0 when logged out) and the request
        // id, so the response can be matched to it.
        ACCSManager.sendData(AppContext.getContext(), new ACCSManager.AccsRequest(String.valueOf(getUserId()),
                ACCS_SERVICE_ID, frame.toString().getBytes(StandardCharsets.UTF_8), requestId));
    }

    private static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The Parcel round trip yields a separate ChatMessage, so the service setting state, id or
     * serverMsgId leaves the object held by the UI unchanged; finally returns the parcel to the
     * pool even if reading fails.
     */
    private static ChatMessage copy(ChatMessage message) {
        Parcel parcel = Parcel.obtain();
        try {
            message.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return ChatMessage.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
