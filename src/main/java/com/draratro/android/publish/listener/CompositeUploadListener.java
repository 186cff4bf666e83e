/*
 * Fans each upload event out to a list of registered listeners, so one uploader can report to many
 * observers through a single OnFileUploadListener. Every callback loops over the list in the order
 * listeners were added and passes its arguments on unchanged.
 */
package com.draratro.android.publish.listener;

import com.weltezo.android.manager.oss.OSSUploadInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 所有FileUploader的监听器都在此中维护
 */
public class CompositeUploadListener implements OnFileUploadListener {

    /**
     * Copy-on-write, so each loop walks a snapshot and a listener added during dispatch only
     * receives later events.
     */
    private final List<OnFileUploadListener> listeners;

    public CompositeUploadListener() {
        listeners = new CopyOnWriteArrayList<>();
    }

    /**
     * A listener already in the list, compared by equals, is not added again, so it gets each
     * event once.
     */
    public void addListener(OnFileUploadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onUploadStart() {
        // If one listener throws, the exception leaves the loop and later listeners miss that
        // event.
        for (OnFileUploadListener listener : listeners) {
            listener.onUploadStart();
        }
    }

    @Override
    public void onSingleUploadCompleted(String localPath, OSSUploadInfo ossInfo) {
        for (OnFileUploadListener listener : listeners) {
            listener.onSingleUploadCompleted(localPath, ossInfo);
        }
    }

    @Override
    public void onUploadCompleted() {
        for (OnFileUploadListener listener : listeners) {
            listener.onUploadCompleted();
        }
    }

    @Override
    public void onUploadError(int errorCode, String errorMsg) {
        for (OnFileUploadListener listener : listeners) {
            listener.onUploadError(errorCode, errorMsg);
        }
    }

    @Override
    public void onUploadProgress(long currentProgress, long totalProgress) {
        for (OnFileUploadListener listener : listeners) {
            listener.onUploadProgress(currentProgress, totalProgress);
        }
    }

    @Override
    public void onUploadCancel() {
        for (OnFileUploadListener listener : listeners) {
            listener.onUploadCancel();
        }
    }
}
