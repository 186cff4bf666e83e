// Stand-in for the Agoo Meizu channel receiver, not served by any registry: logs what the Meizu
// push service sends (there is no Meizu push service in the host).
package org.android.agoo.mezu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MeizuPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("MeizuPushReceiver", "received " + intent.getAction() + " " + intent.getExtras());
    }
}
