package com.weltezo.android.manager.oss;

/**
 * Callbacks of every upload of OssUploadManager, on the main thread.
 */
public interface OSSUploadListener {

    void onProgress(OSSUploadInfo info, long currentSize, long totalSize);

    void onSuccess(OSSUploadInfo info);

    void onFailure(OSSUploadInfo info, OSSException exception);
}
