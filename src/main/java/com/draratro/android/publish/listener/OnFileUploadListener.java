package com.draratro.android.publish.listener;

import com.weltezo.android.manager.oss.OSSUploadInfo;

/**
 * Callbacks of one FileUploader batch: start, each file done, all done, error, progress of the
 * whole batch in bytes, cancel.
 */
public interface OnFileUploadListener {

    void onUploadStart();

    void onSingleUploadCompleted(String localPath, OSSUploadInfo ossInfo);

    void onUploadCompleted();

    void onUploadError(int errorCode, String errorMsg);

    void onUploadProgress(long currentProgress, long totalProgress);

    void onUploadCancel();
}
