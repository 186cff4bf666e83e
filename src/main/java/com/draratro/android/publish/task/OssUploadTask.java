/*
 * Uploads one local file through the shared OSS upload manager and reports that file's progress,
 * success, failure or cancellation to a single listener. start() registers a listener on the
 * global registry, which hears every upload and keeps only events whose path matches this file,
 * plus a state listener for manager-wide failures, then builds the upload info with an MD5-based
 * object key and starts the upload. Both listeners remove themselves once this file succeeds or
 * fails. cancel() relies on the upload info saved from the first matching callback.
 */
package com.draratro.android.publish.task;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.weltezo.android.manager.oss.OSSException;
import com.weltezo.android.manager.oss.OSSStateListener;
import com.weltezo.android.manager.oss.OSSUploadInfo;
import com.weltezo.android.manager.oss.OSSUploadListener;
import com.weltezo.android.manager.oss.OssListenerRegistry;
import com.weltezo.android.manager.oss.OssUploadManager;
import com.draratro.android.log.AppLogger;
import com.draratro.android.publish.listener.OnFileOSSUploadListener;
import com.draratro.android.utils.MediaTypeUtil;

import java.io.File;
import java.io.IOException;

public class OssUploadTask {

    /**
     * 源文件的路径
     */
    private String localPath;
    /**
     * 源文件的路径，移除前缀 "file://"
     */
    private String normalizedPath;
    /**
     * Copied into the upload info during start(), so setting it afterwards has no effect on this
     * upload.
     */
    private String uploadTag;
    /**
     * Ensures the listener hears onCancel at most once, whether from cancel() or from a
     * cancelled-upload failure; start() resets it.
     */
    private boolean cancelled;
    private OnFileOSSUploadListener listener;
    /**
     * Set from the first matching callback; until then it is null and cancel() does nothing.
     */
    private OSSUploadInfo ossInfo;
    private OSSStateListener stateListener;

    public OssUploadTask(String localPath) {
        if (TextUtils.isEmpty(localPath)) {
            throw new IllegalArgumentException("LocalPath can not be null or empty");
        }
        this.localPath = localPath;
        this.normalizedPath = normalizePath(localPath);
    }

    public OssUploadTask setUploadTag(String uploadTag) {
        this.uploadTag = uploadTag;
        return this;
    }

    public OssUploadTask setListener(OnFileOSSUploadListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Both listeners are registered before startUpload, so no early callback is missed.
     */
    public void start() {
        OssListenerRegistry.getInstance().addUploadListener(new OSSUploadListener() {

            @Override
            public void onProgress(final OSSUploadInfo ossInfo,
                                   final long currentSize, final long totalSize) {
                AppLogger.info("onProgress currentSize = %d,totalSize = %d", currentSize, totalSize);
                // The registry delivers every upload's events, so matching the normalized path is
                // what ties them to this file; another task for the same path would match them
                // too.
                if (ossInfo.localFilePath.equals(normalizedPath)) {
                    OssUploadTask.this.ossInfo = ossInfo;
                    if (listener != null) {
                        listener.onProgress(localPath, ossInfo, currentSize, totalSize);
                    }
                }
            }

            @Override
            public void onSuccess(final OSSUploadInfo ossInfo) {
                AppLogger.info("onSuccess = %s", ossInfo);
                AppLogger.info("onSuccess, task.localFilePath: %s", ossInfo.localFilePath);
                AppLogger.info("onSuccess, file localPath: %s", normalizedPath);
                if (ossInfo.localFilePath.equals(normalizedPath)) {
                    OssUploadTask.this.ossInfo = ossInfo;
                    if (listener != null) {
                        listener.onSuccess(localPath, ossInfo);
                    }
                    // Unregistering after the terminal event stops this task reacting to later
                    // uploads; the state listener is read from the field at callback time.
                    OssListenerRegistry.getInstance().removeUploadListener(this);
                    OssListenerRegistry.getInstance().removeStateListener(stateListener);
                }
            }

            @Override
            public void onFailure(final OSSUploadInfo ossInfo, final OSSException e) {
                AppLogger.error("onFailure, ossUploadInfo = %s", ossInfo);
                AppLogger.info("onFailure, file localPath: %s", normalizedPath);
                AppLogger.error("onFailure exception = %s", Log.getStackTraceString(e));

                if (ossInfo.localFilePath.equals(normalizedPath)) {
                    OssUploadTask.this.ossInfo = ossInfo;
                    if (listener != null) {
                        // A failure whose cause is a cancelled ClientException is a cancellation,
                        // reported as onCancel at most once rather than as onFailure.
                        if (e != null &&
                                e.getCause() instanceof ClientException &&
                                ((ClientException) e.getCause()).isCanceledException()) {
                            if (!cancelled) {
                                listener.onCancel(localPath);
                                cancelled = true;
                            }
                        } else {
                            listener.onFailure(localPath, ossInfo, e);
                        }

                    }
                    OssListenerRegistry.getInstance().removeUploadListener(this);
                    OssListenerRegistry.getInstance().removeStateListener(stateListener);
                }
            }
        });
        // Any manager-level failure is reported against this file with null ossInfo. This listener
        // is removed after the first one, or when this task's upload succeeds or fails.
        stateListener = new OSSStateListener() {
            @Override
            public void onFailure(OSSException e) {
                if (listener != null) {
                    listener.onFailure(localPath, null, e);
                }
                OssListenerRegistry.getInstance().removeStateListener(this);
            }
        };
        OssListenerRegistry.getInstance().addStateListener(stateListener);

        // This local variable shadows the field, which gets its value only from a callback.
        OSSUploadInfo ossInfo = buildUploadInfo(normalizedPath);
        OssUploadManager.getInstance().startUpload(ossInfo);
        // Reset after the upload is started, so a new start() can report a cancellation again.
        cancelled = false;
    }

    /**
     * Removes the upload from the manager and reports onCancel itself; any later cancelled-failure
     * callback then finds the flag set and stays silent.
     */
    public void cancel() {
        if (ossInfo != null) {
            OssUploadManager.getInstance().removeUpload(ossInfo);
            if (listener != null && !cancelled) {
                listener.onCancel(localPath);
                cancelled = true;
            }
        }
    }

    private String normalizePath(final String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (path.startsWith("file://")) {
            return path.replaceFirst("file://", "");
        } else {
            return path;
        }
    }

    private OSSUploadInfo buildUploadInfo(final String filePath) {
        String uploadFilePath = normalizePath(filePath);
        OSSUploadInfo taskInfo = new OSSUploadInfo(uploadFilePath);
        long time = System.currentTimeMillis();

        String md5 = null;
        String contentMd5 = null;
        try {
            // If reading the file fails, both digests stay null and buildObjectKey falls back to a
            // key without the MD5.
            final byte[] file = BinaryUtil.calculateMd5(uploadFilePath);
            // contentMd5 is the Base64 form of the raw digest and md5 its string form, both from
            // the same bytes.
            contentMd5 = BinaryUtil.toBase64String(file);
            md5 = BinaryUtil.getMd5StrFromBytes(file);
        } catch (final IOException e) {
            e.printStackTrace();
        }

        taskInfo.fileType = resolveFileType(uploadFilePath);
        String objectKey = buildObjectKey(uploadFilePath, md5);

        AppLogger.info("uploadFilePath = %s", uploadFilePath);
        AppLogger.info("getMd5ByFile cost %d ms", System.currentTimeMillis() - time);
        AppLogger.info("getMd5ByFile contentMD5 = %s", contentMd5);
        AppLogger.info("getMd5ByFile md5 = %s", md5);

        // A missing file gives no key, so the current time in milliseconds becomes the key.
        if (TextUtils.isEmpty(objectKey)) {
            objectKey = String.valueOf(System.currentTimeMillis());
        }
        taskInfo.contentMd5 = contentMd5;
        taskInfo.md5 = md5;
        taskInfo.objectKey = objectKey;
        taskInfo.uploadTag = uploadTag;
        return taskInfo;
    }

    /**
     * Builds prefix, first two md5 chars, next two, then md5 plus extension, e.g. an image with
     * md5 "ab12..." and ".jpg" gives "img/ab/12/ab12....jpg"; files that are neither image nor
     * audio get no prefix, without an md5 the key is prefix plus the full local path, and a
     * missing file gives null.
     */
    private String buildObjectKey(String uploadFilePath, final String md5) {
        File file = new File(uploadFilePath);
        if (!file.exists()) {
            return null;
        }
        String ext = extensionOf(uploadFilePath);
        String prefix = "";
        if (MediaTypeUtil.isImage(uploadFilePath)) {
            //图片
            prefix = "img/";
        } else if (MediaTypeUtil.isAudio(ext) || ".pcm".equalsIgnoreCase(ext)) {
            //音频
            prefix = "audio/";
        }
        if (TextUtils.isEmpty(md5)) {
            return prefix + uploadFilePath;
        }
        String objectKey = prefix + md5.substring(0, 2) + "/"
                + md5.substring(2, 4) + "/" + md5 + ext;
        AppLogger.info("getMd5ByFile objectKey = %s", objectKey);
        return objectKey;
    }

    /**
     * Images give 2, audio or ".pcm" files give 1, and every other file also gives 2, so the
     * initial 1 is always replaced.
     */
    private int resolveFileType(String uploadFilePath) {
        int fileType = 1;
        String ext = extensionOf(uploadFilePath);
        boolean isImage = MediaTypeUtil.isImage(uploadFilePath);
        if (isImage) {
            fileType = 2;
        } else if (MediaTypeUtil.isAudio(ext) || ".pcm".equalsIgnoreCase(ext)) {
            fileType = 1;
        } else {
            fileType = 2;
        }
        return fileType;
    }

    /**
     * The extension with its dot, e.g. ".jpg"; a path without a dot gives "".
     */
    private static String extensionOf(String path) {
        int dot = path.lastIndexOf('.');
        return dot >= 0 ? path.substring(dot) : "";
    }
}
