package cn.uc.android.lib.valuebinding.binding;

import android.os.Looper;

/**
 * Global hooks of the binding library: a warning for calls made off the main thread, and where
 * errors thrown by value consumers go.
 */
public final class ValueBindingConfig {

    public interface ThreadCheckListener {
        /**
         * @param method the binding call made off the main thread
         * @param key    the binding key it was made for
         */
        void onCheckFailed(String method, Object key);
    }

    public interface ExceptionHandler {
        void handleException(Throwable error);
    }

    private static volatile ThreadCheckListener sThreadCheckListener;
    private static volatile ExceptionHandler sExceptionHandler;

    private ValueBindingConfig() {
    }

    public static void setThreadCheckListener(ThreadCheckListener listener) {
        sThreadCheckListener = listener;
    }

    public static void setExceptionHandler(ExceptionHandler handler) {
        sExceptionHandler = handler;
    }

    /**
     * Reports a binding call made off the main thread. The call itself goes on.
     */
    public static void checkThread(String method, Object key) {
        ThreadCheckListener listener = sThreadCheckListener;
        if (listener != null && Looper.myLooper() != Looper.getMainLooper()) {
            listener.onCheckFailed(method, key);
        }
    }

    /**
     * Without a handler the error is thrown on.
     */
    static void handleException(RuntimeException error) {
        ExceptionHandler handler = sExceptionHandler;
        if (handler == null) {
            throw error;
        }
        handler.handleException(error);
    }
}
