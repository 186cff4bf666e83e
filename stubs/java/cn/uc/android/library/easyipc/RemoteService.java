// Stand-in for UC's easyipc library (cn.uc.android.library.easyipc, not served): the base of a
// service meant for its own process. Here it runs in the app's single process and talks to the
// main side through IPCRemoteMessenger in-process.
package cn.uc.android.library.easyipc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public abstract class RemoteService extends Service {

    private static final ThreadLocal<Boolean> sStarting = new ThreadLocal<>();

    private final List<Object> mHandlers = new ArrayList<>();

    /**
     * True while a RemoteService runs onServiceStart on this thread: messenger calls made then
     * belong to the remote side.
     */
    static boolean isStarting() {
        return Boolean.TRUE.equals(sStarting.get());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sStarting.set(true);
        try {
            onServiceStart();
        } finally {
            sStarting.set(false);
        }
    }

    /**
     * Set up the service: connect the messenger, set its listener, register handlers.
     */
    protected abstract void onServiceStart();

    /**
     * Keeps handler (the object serving the main side's requests) for the life of the service.
     */
    protected void registerHandler(Object handler) {
        if (handler != null && !mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // no binder: both sides share this process and talk through IPCRemoteMessenger
        return null;
    }

    @Override
    public void onDestroy() {
        mHandlers.clear();
        IPCRemoteMessenger.getInstance().disconnect(IPCRemoteMessenger.TARGET_REMOTE);
        super.onDestroy();
    }
}
