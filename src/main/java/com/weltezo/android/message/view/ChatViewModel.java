/*
 * Keeps one session's messages in mMessages and publishes a copy to the list binding, firing a
 * scroll-to-bottom event with each publish. load starts three independent streams: the session
 * name for the title, a local page of 20 messages, and a server page of 20 that is saved to the
 * local database and then reread. Messenger listener callbacks merge newly received messages, swap
 * in send results and refresh the title. The listener is registered in the constructor and removed
 * in onCleared.
 */
package com.weltezo.android.message.view;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.pojo.ChatMessageHistory;
import com.weltezo.android.message.pojo.MessageConstant;
import com.weltezo.android.message.service.Messenger;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.Response;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.base.vm.BaseViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 一个会话的消息：先显示本地库里的，再从服务端拉最新一页存库后刷新；发出的和新收到的消息随时加入
 */
public class ChatViewModel extends BaseViewModel implements Messenger.Listener {

    /**
     * These binding keys are shared with ChatActivity, which binds the list and the title to them.
     */
    public static final String KEY_DATA_LIST = "dataList";
    public static final String KEY_TITLE = "title";

    /**
     * The same page size is used for the local query and the server request, so the reread after
     * saving covers the fetched page.
     */
    private static final int PAGE_SIZE = 20;

    private ChatSessionMinimal mSession;
    /**
     * Merges sort this list by ascending timestamp. sendText appends a new message at the end
     * without sorting.
     */
    private final List<ChatMessage> mMessages = new ArrayList<>();

    public ChatViewModel(@NonNull Application application) {
        super(application);
        Messenger.getInstance().addListener(this);
    }

    public void setSession(ChatSessionMinimal session) {
        mSession = session;
    }

    public void load() {
        Messenger.getInstance().getSession(mSession)
                .as(bindUntilDestroy())
                .subscribe(this::showSession, Throwable::printStackTrace);

        // The local page is shown first, so the screen fills before the network round trip
        // finishes.
        Messenger.getInstance().loadMessages(mSession, 0, PAGE_SIZE)
                .as(bindUntilDestroy())
                .subscribe(this::showMessages, throwable -> AppLogger.error("load local messages failed: %s", throwable));

        // Fetches page 0 from the server and treats a null msgList as empty. It saves the
        // messages, then reloads the local page so the screen shows what the database holds.
        // Failures are only logged, and the list keeps what it already has.
        ApiManager.getInstance().getApiService()
                .loadChatHistory(mSession.chatType, mSession.receiver, 0, PAGE_SIZE)
                .compose(RxSchedulers.<ChatMessageHistory, Response<ChatMessageHistory>>applySchedulers())
                .flatMap(history -> Messenger.getInstance().saveHistory(
                        history.msgList != null ? history.msgList : Collections.<ChatMessage>emptyList()))
                .flatMap(saved -> Messenger.getInstance().loadMessages(mSession, 0, PAGE_SIZE))
                .as(bindUntilDestroy())
                .subscribe(this::showMessages, throwable -> AppLogger.error("load chat history failed: %s", throwable));
    }

    /**
     * 发送一条文字消息，立即显示为发送中
     */
    public void sendText(String text) {
        // Null, empty and whitespace-only input is ignored, but the untrimmed text is what gets
        // sent.
        if (TextUtils.isEmpty(text == null ? null : text.trim())) {
            return;
        }
        ChatMessage message = new ChatMessage();
        message.chatType = mSession.chatType;
        message.receiver = mSession.receiver;
        message.setMsgContentAs(new ChatMessage.TextContent(text));
        // The message returned by sendMessage is displayed at once, in its pending state.
        mMessages.add(Messenger.getInstance().sendMessage(message));
        publish();
        fireEvent("vme_message_sent");
    }

    @Override
    public void onMessage(String type, Object data) {
        // A received message is added only when it belongs to this session and is not already
        // listed, as judged by equals. The list is re-sorted and published only if something was
        // added.
        if (MessageConstant.RemoteMessageType.REMOTE_NEW_MESSAGES.equals(type) && data instanceof List) {
            boolean changed = false;
            for (Object item : (List<?>) data) {
                if (item instanceof ChatMessage && mSession.contains((ChatMessage) item) && !mMessages.contains(item)) {
                    mMessages.add((ChatMessage) item);
                    changed = true;
                }
            }
            if (changed) {
                // Long.compare sorts by ascending timestamp without the overflow that subtracting
                // two longs could cause.
                Collections.sort(mMessages, (a, b) -> Long.compare(a.timestamp, b.timestamp));
                publish();
            }
        } else if (MessageConstant.RemoteMessageType.REMOTE_SEND_MSG_DONE.equals(type) && data instanceof ChatMessage) {
            // 同一条消息（clientMsgId 相同）换成发送结果
            int index = mMessages.indexOf(data);
            // A send result for a message not in this list leaves everything unchanged.
            if (index >= 0) {
                mMessages.set(index, (ChatMessage) data);
                publish();
            }
        } else if (MessageConstant.RemoteMessageType.REMOTE_NEW_CHAT_SESSION.equals(type) && data instanceof ChatSession) {
            ChatSession session = (ChatSession) data;
            // A new-session event updates the title only when both chatType and receiver match
            // this screen's session.
            if (session.chatType == mSession.chatType && session.receiver == mSession.receiver) {
                showSession(session);
            }
        }
    }

    private void showSession(ChatSession session) {
        // An empty name keeps the current title rather than blanking it.
        if (!TextUtils.isEmpty(session.name)) {
            setBindingValue(KEY_TITLE, session.name);
        }
    }

    /**
     * 库里的一页消息替换当前列表，还没存进库的（刚发出的）保留
     */
    private void showMessages(List<ChatMessage> messages) {
        // The database page forms the base, and in-memory messages missing from it are kept. For
        // example, page [A, B] plus memory [B, C pending] gives [A, B, C] after sorting.
        List<ChatMessage> merged = new ArrayList<>(messages);
        for (ChatMessage message : mMessages) {
            if (!merged.contains(message)) {
                merged.add(message);
            }
        }
        Collections.sort(merged, (a, b) -> Long.compare(a.timestamp, b.timestamp));
        mMessages.clear();
        mMessages.addAll(merged);
        publish();
    }

    private void publish() {
        // A fresh copy is published, so the binding never holds the list this view model keeps
        // mutating.
        setBindingValue(KEY_DATA_LIST, new ArrayList<>(mMessages));
        fireEvent("vme_scroll_to_bottom");
    }

    @Override
    public void onCleared() {
        Messenger.getInstance().removeListener(this);
        super.onCleared();
    }
}
