package com.draratro.android.publish.listener;

import com.weltezo.android.manager.oss.OSSException;
import com.weltezo.android.manager.oss.OSSUploadInfo;

/**
 * Callbacks of one OssUploadTask, keyed by the local path the task was created with.
 */
public interface OnFileOSSUploadListener {

    void onProgress(String localPath, OSSUploadInfo ossInfo, long currentSize, long totalSize);

    void onSuccess(String localPath, OSSUploadInfo ossInfo);

    /**
     * ossInfo is null when the upload failed before it reached OSS (e.g. no token).
     */
    void onFailure(String localPath, OSSUploadInfo ossInfo, OSSException e);

    void onCancel(String localPath);
}
