/*
 * Keeps, per image url, the listeners that want its download progress and turns raw byte counts
 * into percentages delivered on the main thread. One lazily created instance holds a concurrent
 * map from url to a copy-on-write list. addListener and removeListener are synchronized, so
 * creating or dropping a url's list cannot race. dispatch reads the map without the lock and walks
 * the list inside the posted runnable.
 */
package com.draratro.android.download.glide;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Image download progress by url: QrGlideModule's network interceptor dispatches the bytes read,
 * the listeners added for that url hear it on the main thread.
 */
public class ProgressManager {

    /**
     * Holder is loaded on the first getInstance call, so the instance and its main-thread Handler
     * are created then, under the JVM's class-initialisation lock.
     */
    private static class Holder {
        private static final ProgressManager INSTANCE = new ProgressManager();
    }

    private final Map<String, List<OkProgressListener>> mListeners = new ConcurrentHashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static ProgressManager getInstance() {
        return Holder.INSTANCE;
    }

    private ProgressManager() {
    }

    public synchronized void addListener(String url, OkProgressListener listener) {
        if (url == null || listener == null) {
            return;
        }
        List<OkProgressListener> list = mListeners.get(url);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            mListeners.put(url, list);
        }
        list.add(listener);
    }

    public synchronized void removeListener(String url, OkProgressListener listener) {
        if (url == null) {
            return;
        }
        List<OkProgressListener> list = mListeners.get(url);
        if (list != null) {
            list.remove(listener);
            // Dropping the url once its last listener leaves keeps the map from holding an entry
            // for every image ever watched.
            if (list.isEmpty()) {
                mListeners.remove(url);
            }
        }
    }

    /**
     * contentLength is -1 when unknown: the percentage stays 0 until done (100).
     */
    void dispatch(String url, long bytesRead, long contentLength, boolean done) {
        final List<OkProgressListener> list = url == null ? null : mListeners.get(url);
        if (list == null || list.isEmpty()) {
            return;
        }
        // Example: 512 of 2048 bytes gives 25; done forces 100 whatever the counts; min caps the
        // value at 100 if more bytes arrive than announced.
        final float percentage = done ? 100f
                : contentLength > 0 ? Math.min(100f, bytesRead * 100f / contentLength) : 0f;
        // The runnable iterates the list as it stands when it runs, so a listener added or removed
        // between post and run is taken into account.
        mMainHandler.post(() -> {
            for (OkProgressListener listener : list) {
                listener.update(bytesRead, contentLength, percentage, done);
            }
        });
    }
}
