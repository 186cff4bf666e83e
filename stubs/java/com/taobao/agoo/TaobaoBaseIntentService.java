// Stand-in for the Agoo push SDK: the service push messages are delivered to. Each intent it is
// started with is handed to a(Context, Intent), the SDK's onMessage, on a worker thread; nothing
// arrives by itself, as no push channel exists in the host.
package com.taobao.agoo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TaobaoBaseIntentService extends Service {

    private ExecutorService mWorker;

    @Override
    public void onCreate() {
        super.onCreate();
        mWorker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        mWorker.execute(() -> {
            try {
                a(getApplicationContext(), intent);
            } finally {
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mWorker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * onMessage: one push message (extras as the push channel sent them, JSON in "body").
     */
    protected abstract void a(Context context, Intent intent);
}
