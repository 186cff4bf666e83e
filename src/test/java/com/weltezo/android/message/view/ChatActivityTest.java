/*
 * Exercises ChatActivity against the real message stack: helpers log a phone number in, create
 * IPCMessageService by hand, open a chat through ActivityNavigator, type and send text, and read
 * what the window shows. Robolectric only records service starts, so deliverFrames replays each
 * recorded DefaultAccsService start to let server frames reach the app, and the waits pump frames
 * on every check. reopenWithFreshStore clears the user, waits for the IPC handler to report no
 * user, deletes every database and sets the user again, so a reopened chat can only show what the
 * server returns.
 */
package com.weltezo.android.message.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.R;
import com.gallavik.pin.Ui;
import com.gallavik.pin.module.user.userinfo.User;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.service.DefaultAccsService;
import com.weltezo.android.message.service.IPCMessageService;
import com.weltezo.android.message.service.Messenger;
import com.weltezo.android.message.service.ipc.IpcMessageHandler;
import com.weltezo.android.util.ActivityNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Sending and receiving messages in a chat session. */
@RunWith(AppTestRunner.class)
public class ChatActivityTest {
    /**
     * Chat used by the first two tests; the third test builds its own sessions with other second
     * values.
     */
    private static final ChatSessionMinimal SESSION = new ChatSessionMinimal(1, 3);
    /**
     * Application context used to start activities and to read the activity and service starts
     * Robolectric records.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void twoMessagesTypedOneAfterAnotherAreBothStored() throws Exception {
        start("13800000002");
        ChatActivity activity = openChat(SESSION);
        send(activity, "周末一起拍照吗");
        send(activity, "去海边");
        List<List<ChatMessage>> stored = new ArrayList<>();
        // Each emitted list is collected, and the wait ends at the first one, whose order is
        // compared with the typing order.
        Messenger.getInstance().loadMessages(SESSION, 0, 20).subscribe(stored::add);
        Ui.waitFor("loaded", () -> !stored.isEmpty());
        List<String> texts = new ArrayList<>();
        for (ChatMessage m : stored.get(0)) {
            // The summary gives each message's text, so the stored order can be checked against
            // the order they were typed in.
            texts.add(m.getMsgContentAs().getSummary());
        }
        assertEquals(Arrays.asList("周末一起拍照吗", "去海边"), texts);
    }

    @Test
    public void messagesReachTheServerAndAreListedWhenTheChatReopens() throws Exception {
        User user = start("13800000004");
        ChatActivity activity = openChat(SESSION);
        send(activity, "明天见");
        send(activity, "带上相机");
        // Each poll first replays pending frames; the wait ends when the last text is shown and no
        // "发送中" label remains on screen.
        Ui.waitFor("both marked sent", () -> {
            deliverFrames();
            return shown(activity, "带上相机") && !shown(activity, "发送中");
        });

        // The reopened chat starts with no local database, so both texts must come back from the
        // server.
        ChatActivity reopened = reopenWithFreshStore(user, SESSION);
        Ui.waitFor("listed again", () -> shown(reopened, "明天见") && shown(reopened, "带上相机") && !shown(reopened, "发送中"));
    }

    @Test
    public void messageFromAnotherUserArrivesWhenTheAppStartsAndHistoryListsBothSides() throws Exception {
        start("13800000002");
        send(openChat(new ChatSessionMinimal(1, 4)), "照片修好了"); // 小鹿 writes to 晴天, whose app is closed
        // Logging in as the second user replaces the first user's session in the same process.
        User user = start("13800000004");
        List<ChatSession> queried = new CopyOnWriteArrayList<>();
        // Every ChatSession the messenger reports is recorded; the copy-on-write list tolerates
        // callbacks arriving off the test thread.
        Messenger.getInstance().addListener((type, data) -> {
            if (data instanceof ChatSession) {
                queried.add((ChatSession) data);
            }
        });
        // as the application's start does for a stored user: bind, and sync what came meanwhile
        Messenger.getInstance().login(user);
        ChatSessionMinimal withSender = new ChatSessionMinimal(1, 2);
        // The wait ends once a session whose receiver is 2, the second value of withSender, has
        // been reported after the sync.
        Ui.waitFor("synced, chat queried", () -> {
            deliverFrames();
            return queried.stream().anyMatch(s -> s.receiver == 2);
        });
        ChatActivity chat = openChat(withSender);
        // The sender's name as title and the offline message must both be shown in the opened
        // chat.
        Ui.waitFor("sender's name as title", () -> shown(chat, "小鹿") && shown(chat, "照片修好了"));
        send(chat, "收到，谢谢");
        Ui.waitFor("reply sent", () -> {
            deliverFrames();
            return shown(chat, "收到，谢谢") && !shown(chat, "发送中");
        });

        ChatActivity reopened = reopenWithFreshStore(user, withSender);
        Ui.waitFor("both sides listed", () -> shown(reopened, "照片修好了") && shown(reopened, "收到，谢谢"));
    }

    /**
     * Logs in and creates IPCMessageService directly, since Robolectric records a requested
     * service start without running it; the user is returned for later reuse.
     */
    private User start(String phone) {
        Ui.host();
        User user = Ui.login(phone);
        // the host starts the IM service the application asked for, as Android would
        Robolectric.buildService(IPCMessageService.class).create();
        return user;
    }

    /**
     * ActivityNavigator only records the start on the application, so that recorded intent is
     * built into a ChatActivity.
     */
    private ChatActivity openChat(ChatSessionMinimal session) {
        ActivityNavigator.startChatActivity(mApp, session);
        return Robolectric.buildActivity(ChatActivity.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
    }

    /** The host starts the ACCS service with each frame the long link hands it, as Android would. */
    private void deliverFrames() {
        // Drains every recorded service start; starts for any service other than
        // DefaultAccsService are dropped.
        for (Intent i = shadowOf(mApp).getNextStartedService(); i != null; i = shadowOf(mApp).getNextStartedService()) {
            if (DefaultAccsService.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildService(DefaultAccsService.class, i).create().startCommand(0, 1);
            }
        }
    }

    /** A fresh local store, as after a reinstall: the reopened chat lists what the server keeps. */
    private ChatActivity reopenWithFreshStore(User user, ChatSessionMinimal session) throws InterruptedException {
        // Clearing the user first lets the IPC handler close its store; databases are deleted only
        // after it reports user id 0.
        Messenger.getInstance().setUser(null);
        Ui.waitFor("store closed", () -> IpcMessageHandler.running().getCurrentUserId() == 0);
        for (String db : mApp.databaseList()) {
            mApp.deleteDatabase(db);
        }
        Messenger.getInstance().setUser(user);
        return openChat(session);
    }

    /**
     * The wait for the cleared input keeps each send finished before the next one is typed.
     */
    private static void send(ChatActivity activity, String text) throws InterruptedException {
        EditText input = activity.findViewById(R.id.et_input);
        input.setText(text);
        Ui.tap(activity.findViewById(R.id.tv_send));
        Ui.waitFor("input cleared", () -> input.length() == 0);
    }

    /**
     * True only if some view containing the text is actually on screen; findViewsWithText also
     * returns hidden views, which isShown filters out.
     */
    private static boolean shown(ChatActivity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : views) {
            if (v.isShown()) {
                return true;
            }
        }
        return false;
    }
}
