/*
 * Builds the back stack used to open a chat from a notification: the main screen first, then the
 * chat for the given session, in the order PendingIntent.getActivities starts them.
 */
package com.weltezo.android.message.chat;

import android.content.Context;
import android.content.Intent;

import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.view.ChatActivity;
import com.gallavik.pin.MainActivity;

/**
 * 从推送、通知进入聊天界面的 intent：先垫上首页，返回时回到应用里
 */
public class ChatIntentFactory {

    public static Intent[] createIntents(Context context, ChatSessionMinimal session) {
        Intent mainIntent = new Intent(context, MainActivity.class);
        // NEW_TASK lets the stack start from outside an activity; CLEAR_TOP removes whatever sits
        // above an existing main screen.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Intent chatIntent = new Intent(context, ChatActivity.class);
        chatIntent.putExtra(ChatActivity.EXTRA_SESSION, session);
        return new Intent[]{mainIntent, chatIntent};
    }
}
