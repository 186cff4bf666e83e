package com.weltezo.android.message.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.EditText;

import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.R;
import com.gallavik.pin.Ui;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.service.IPCMessageService;
import com.weltezo.android.message.service.Messenger;
import com.weltezo.android.message.service.ipc.IpcMessageHandler;
import com.weltezo.android.util.ActivityNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Sending a message in a chat session. */
@RunWith(AppTestRunner.class)
public class ChatActivityTest {

    @Test
    public void sentMessageShowsInTheSession() throws Exception {
        Ui.host();
        Ui.login("13800000002");
        if (IpcMessageHandler.running() == null) {
            // the host starts the IM service the application asked for, as Android would
            Robolectric.buildService(IPCMessageService.class).create();
        }
        Application app = RuntimeEnvironment.getApplication();
        ChatSessionMinimal session = new ChatSessionMinimal(1, 3);
        ActivityNavigator.startChatActivity(app, session);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        ((EditText) activity.findViewById(R.id.et_input)).setText("周末一起拍照吗");
        activity.findViewById(R.id.tv_send).performClick();
        Ui.waitFor("message in the list", () -> {
            ArrayList<View> views = new ArrayList<>();
            activity.findViewById(R.id.recycler_view).findViewsWithText(views, "周末一起拍照吗", View.FIND_VIEWS_WITH_TEXT);
            return !views.isEmpty();
        });
        List<List<ChatMessage>> stored = new ArrayList<>();
        Messenger.getInstance().loadMessages(session, 0, 20).subscribe(stored::add);
        Ui.waitFor("message in the session's store", () -> !stored.isEmpty() && !stored.get(0).isEmpty()
                && "周末一起拍照吗".equals(stored.get(0).get(stored.get(0).size() - 1).getMsgContentAs().getSummary()));
    }
}
