package com.weltezo.android.message.notify;

import android.content.Intent;
import android.os.Bundle;

import com.weltezo.android.message.PushMessageHandler;
import com.weltezo.android.message.pojo.AgooPushMessage;
import com.draratro.android.log.AppLogger;
import com.taobao.agoo.BaseNotifyClickActivity;

/**
 * manufacture push may wake up the app some way, to handle intent
 */
public class ThirdPartyPushWakeupActivity extends BaseNotifyClickActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void a(Intent intent) {
        AppLogger.debug("received manufacture push: %s", intent.getExtras());
        // openPushMessage always runs on the UI thread, whichever thread calls this method.
        runOnUiThread(() -> openPushMessage(intent));
    }

    /**
     * hand the push intent to the push message handler and close
     *
     * @param intent intent
     */
    private void openPushMessage(Intent intent) {
        PushMessageHandler handler = new PushMessageHandler(this, intent);
        // No notification is shown for this intent.
        handler.setShowNotif(false);
        handler.dispatch(AgooPushMessage.Action.CLICKED);

        // Closes straight after dispatch, so this activity never stays on screen.
        finish();
    }
}
