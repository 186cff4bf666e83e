/*
 * Holds the listeners that OssUploadManager reports to: upload listeners hear per-file progress,
 * success and failure, and state listeners hear manager-wide failures. Each notify method calls
 * every registered listener in registration order.
 */
package com.weltezo.android.manager.oss;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners of OssUploadManager. Every listener hears every upload; listeners may remove
 * themselves while being called.
 */
public class OssListenerRegistry {

    private static volatile OssListenerRegistry sInstance;

    /**
     * Copy-on-write lists let the notify loops walk a snapshot without locking; a listener added
     * or removed during a callback takes effect from the next notification.
     */
    private final List<OSSUploadListener> mUploadListeners = new CopyOnWriteArrayList<>();
    private final List<OSSStateListener> mStateListeners = new CopyOnWriteArrayList<>();

    /**
     * Double-checked creation; volatile publishes the built registry to other threads.
     */
    public static OssListenerRegistry getInstance() {
        if (sInstance == null) {
            synchronized (OssListenerRegistry.class) {
                if (sInstance == null) {
                    sInstance = new OssListenerRegistry();
                }
            }
        }
        return sInstance;
    }

    public void addUploadListener(OSSUploadListener listener) {
        // Null is ignored and a listener already present is not added again, so it is called once
        // per event.
        if (listener != null && !mUploadListeners.contains(listener)) {
            mUploadListeners.add(listener);
        }
    }

    public void removeUploadListener(OSSUploadListener listener) {
        mUploadListeners.remove(listener);
    }

    public void addStateListener(OSSStateListener listener) {
        if (listener != null && !mStateListeners.contains(listener)) {
            mStateListeners.add(listener);
        }
    }

    public void removeStateListener(OSSStateListener listener) {
        mStateListeners.remove(listener);
    }

    /**
     * No thread switch happens here; listeners run on whichever thread calls notify, which the
     * manager arranges through AppContext.post.
     */
    void notifyProgress(OSSUploadInfo info, long currentSize, long totalSize) {
        for (OSSUploadListener listener : mUploadListeners) {
            listener.onProgress(info, currentSize, totalSize);
        }
    }

    void notifySuccess(OSSUploadInfo info) {
        for (OSSUploadListener listener : mUploadListeners) {
            listener.onSuccess(info);
        }
    }

    void notifyFailure(OSSUploadInfo info, OSSException e) {
        for (OSSUploadListener listener : mUploadListeners) {
            listener.onFailure(info, e);
        }
    }

    void notifyStateFailure(OSSException e) {
        for (OSSStateListener listener : mStateListeners) {
            listener.onFailure(e);
        }
    }
}
