// Stand-in for the ACCS long-link SDK (com.taobao.accs), not served by any registry: the service
// that receives ACCS frames. A start intent carrying "serviceId" and "data" (as ACCSManager starts
// it with the server's answer to a sent frame) is handed to onData.
package com.taobao.accs.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class TaoBaseService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("serviceId") && intent.hasExtra("data")) {
            onData(intent.getStringExtra("serviceId"), intent.getStringExtra("userId"),
                    intent.getStringExtra("dataId"), intent.getByteArrayExtra("data"), new ExtraInfo());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public abstract void onData(String serviceId, String userId, String dataId, byte[] data, ExtraInfo extraInfo);

    public abstract void onBind(String serviceId, int errorCode, ExtraInfo extraInfo);

    public abstract void onUnbind(String serviceId, int errorCode, ExtraInfo extraInfo);

    public abstract void onSendData(String serviceId, String dataId, int errorCode, ExtraInfo extraInfo);

    public abstract void onResponse(String serviceId, String dataId, int errorCode, byte[] response, ExtraInfo extraInfo);

    /**
     * Connection details that come with a frame (none in the stand-in).
     */
    public static class ExtraInfo {
    }
}
