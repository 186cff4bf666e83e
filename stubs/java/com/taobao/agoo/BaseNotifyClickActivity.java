// Stand-in for the Agoo push SDK (com.taobao.agoo), not served by any registry: the activity a
// vendor push opens. The launching intent (its "body" extra carries the push JSON) is handed to
// a(Intent), the SDK's onMessage; nothing arrives unless something starts the activity.
package com.taobao.agoo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class BaseNotifyClickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        a(intent);
    }

    /**
     * onMessage: a vendor push opened the app with this intent.
     */
    public void a(Intent intent) {
        Log.i("Agoo", "notify click: " + intent);
    }
}
