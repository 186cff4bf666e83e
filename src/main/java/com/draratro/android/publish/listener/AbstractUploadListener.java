/*
 * Gives each OnFileUploadListener callback an empty body, so a subclass overrides only the upload
 * events it cares about and every other event is quietly ignored.
 */
package com.draratro.android.publish.listener;

import com.weltezo.android.manager.oss.OSSUploadInfo;

public abstract class AbstractUploadListener implements OnFileUploadListener {

    @Override
    public void onSingleUploadCompleted(String localPath, OSSUploadInfo ossInfo) {

    }

    @Override
    public void onUploadError(int errorCode, String errorMsg) {

    }

    @Override
    public void onUploadProgress(long currentProgress, long totalProgress) {

    }

    @Override
    public void onUploadCancel() {

    }

    @Override
    public void onUploadCompleted() {

    }

    @Override
    public void onUploadStart() {

    }
}
