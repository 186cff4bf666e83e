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

/** Sending messages in a chat session. */
@RunWith(AppTestRunner.class)
public class ChatActivityTest {
    private static final ChatSessionMinimal SESSION = new ChatSessionMinimal(1, 3);
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void twoMessagesTypedOneAfterAnotherAreBothStored() throws Exception {
        start("13800000002");
        ChatActivity activity = openChat();
        send(activity, "周末一起拍照吗");
        send(activity, "去海边");
        List<List<ChatMessage>> stored = new ArrayList<>();
        Messenger.getInstance().loadMessages(SESSION, 0, 20).subscribe(stored::add);
        Ui.waitFor("loaded", () -> !stored.isEmpty());
        List<String> texts = new ArrayList<>();
        for (ChatMessage m : stored.get(0)) {
            texts.add(m.getMsgContentAs().getSummary());
        }
        assertEquals(Arrays.asList("周末一起拍照吗", "去海边"), texts);
    }

    @Test
    public void messagesReachTheServerAndAreListedWhenTheChatReopens() throws Exception {
        User user = start("13800000004");
        ChatActivity activity = openChat();
        send(activity, "明天见");
        send(activity, "带上相机");
        // the host starts the ACCS service with each frame the long link hands it, as Android would
        Ui.waitFor("both marked sent", () -> {
            for (Intent i = shadowOf(mApp).getNextStartedService(); i != null; i = shadowOf(mApp).getNextStartedService()) {
                if (DefaultAccsService.class.getName().equals(i.getComponent().getClassName())) {
                    Robolectric.buildService(DefaultAccsService.class, i).create().startCommand(0, 1);
                }
            }
            return shown(activity, "带上相机") && !shown(activity, "发送中");
        });

        // a fresh local store, as after a reinstall: the reopened chat lists them from the server
        Messenger.getInstance().setUser(null);
        Ui.waitFor("store closed", () -> IpcMessageHandler.running().getCurrentUserId() == 0);
        for (String db : mApp.databaseList()) {
            mApp.deleteDatabase(db);
        }
        Messenger.getInstance().setUser(user);
        ChatActivity reopened = openChat();
        Ui.waitFor("listed again", () -> shown(reopened, "明天见") && shown(reopened, "带上相机") && !shown(reopened, "发送中"));
    }

    private User start(String phone) {
        Ui.host();
        User user = Ui.login(phone);
        // the host starts the IM service the application asked for, as Android would
        Robolectric.buildService(IPCMessageService.class).create();
        return user;
    }

    private ChatActivity openChat() {
        ActivityNavigator.startChatActivity(mApp, SESSION);
        return Robolectric.buildActivity(ChatActivity.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
    }

    private static void send(ChatActivity activity, String text) throws InterruptedException {
        EditText input = activity.findViewById(R.id.et_input);
        input.setText(text);
        Ui.tap(activity.findViewById(R.id.tv_send));
        Ui.waitFor("input cleared", () -> input.length() == 0);
    }

    private static boolean shown(ChatActivity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.findViewById(R.id.recycler_view).findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : views) {
            if (v.isShown()) {
                return true;
            }
        }
        return false;
    }
}
