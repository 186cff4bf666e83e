// Stand-in for UC's easyipc library (cn.uc.android.library.easyipc, not served). Both "processes"
// (the main one and the RemoteService one) live in this single process, so a message is handed
// to the other side's listener in-process, on the main thread, instead of through a binder.
package cn.uc.android.library.easyipc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IPCRemoteMessenger {

    private static final String TAG = "IPCRemoteMessenger";

    /** the side running the RemoteService (e.g. the IM service) */
    public static final int TARGET_REMOTE = 1;
    /** the app's main process */
    public static final int TARGET_MAIN = 2;

    public interface MessageListener {
        void onMessage(String type, Object data);
    }

    private static final IPCRemoteMessenger INSTANCE = new IPCRemoteMessenger();

    private final Map<Integer, MessageListener> mListeners = new ConcurrentHashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private IPCRemoteMessenger() {
    }

    public static IPCRemoteMessenger getInstance() {
        return INSTANCE;
    }

    /**
     * Connects the calling side to the service on the other side, starting it if needed.
     */
    public void connect(Class<? extends Service> service, Context context) {
        try {
            context.startService(new Intent(context, service));
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot start " + service.getName(), e);
        }
    }

    /**
     * Receives the messages sent to the calling side: the remote side when called while a
     * {@link RemoteService} starts, the main side otherwise.
     */
    public void setMessageListener(MessageListener listener) {
        int side = RemoteService.isStarting() ? TARGET_REMOTE : TARGET_MAIN;
        if (listener == null) {
            mListeners.remove(side);
        } else {
            mListeners.put(side, listener);
        }
    }

    /**
     * Sends type/data to target ({@link #TARGET_REMOTE} or {@link #TARGET_MAIN}); its listener gets
     * it later on the main thread. Dropped when nobody listens on that side.
     */
    public void send(String type, Object data, int target) {
        MessageListener listener = mListeners.get(target);
        if (listener == null) {
            Log.w(TAG, "no listener on side " + target + ", dropped " + type);
            return;
        }
        mMainHandler.post(() -> listener.onMessage(type, data));
    }

    void disconnect(int side) {
        mListeners.remove(side);
    }
}
