/*
 * Trampoline activity that handles each intent, at creation or while already running, then
 * finishes at once. For every intent it records a notification click event when
 * EXTRA_FROM_NOTIFICATION is set, then opens the intent's data URI through UriRouter. The message
 * type, message id and template id extras become the event's parameters.
 */
package com.draratro.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.weltezo.android.util.UriRouter;
import com.draratro.android.stat.StatUtil;

public class LinkActivity extends AppCompatActivity {

    public static final String EXTRA_FROM_NOTIFICATION = "extra_from_notification";
    public static final String EXTRA_MSG_TYPE = "extra_msg_type";
    public static final String EXTRA_MSG_ID = "extra_msg_id";
    public static final String EXTRA_MSG_TMEPLATE_ID = "extra_msg_temp_id";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onHandleNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onHandleNewIntent(intent);
    }

    private void onHandleNewIntent(Intent intent) {
        // A missing flag counts as false. Missing message extras are read as null and passed to
        // the event unchanged.
        if (intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false)) {
            String msgType = intent.getStringExtra(EXTRA_MSG_TYPE);
            String msgId = intent.getStringExtra(EXTRA_MSG_ID);
            String msgTempId = intent.getStringExtra(EXTRA_MSG_TMEPLATE_ID);
            StatUtil.clickEvent("outside_page", "msg_click")
                    .put("msg_type", msgType)
                    .put("msg_id", msgId)
                    .put("msg_template_id", msgTempId)
                    .commit();
        }

        UriRouter.openUri(this, intent.getData(), true);

        // finish also runs for intents delivered through onNewIntent, so every delivery ends this
        // activity.
        finish();
    }
}
