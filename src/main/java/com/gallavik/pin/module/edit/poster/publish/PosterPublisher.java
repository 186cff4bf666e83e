/*
 * Publishes a poster draft in two stages and reports each step to an optional listener through one
 * shared PublishInfo object. In the first stage, the local original and composite images are
 * uploaded, and their remote URLs are written back into the draft. In the second stage,
 * PosterPublishTask is run with the updated draft. Each callback first changes state or progress
 * on the shared object and then passes that same object to the listener. The draft is saved after
 * each uploaded file, so a later publish() only uploads images that still have no URL.
 */
package com.gallavik.pin.module.edit.poster.publish;

import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.evroza.android.poster.model.ElementData;
import com.evroza.android.poster.model.ElementType;
import com.evroza.android.poster.model.ImageData;
import com.evroza.android.tiltshift.BitmapUtils;
import com.weltezo.android.manager.oss.OSSUploadInfo;
import com.weltezo.android.util.FileUtils;
import com.draratro.android.http.Response;
import com.draratro.android.log.AppLogger;
import com.draratro.android.publish.listener.AbstractUploadListener;
import com.draratro.android.publish.pojo.FileUploadInfo;
import com.draratro.android.publish.pojo.ImageFileUploadInfo;
import com.draratro.android.publish.pojo.PublishState;
import com.draratro.android.publish.upload.FileUploader;
import com.gallavik.pin.module.edit.poster.PosterDraftInfo;
import com.gallavik.pin.module.edit.poster.manager.DraftManager;
import com.gallavik.pin.module.edit.poster.pojo.PosterInfo;

import java.util.ArrayList;
import java.util.List;

public class PosterPublisher {
    /**
     * Passed as the first argument to uploadAll; the shown code uses it for nothing else.
     */
    private String draftKey;
    /**
     * Mutable state shared with the caller and every listener callback; its state and progress
     * fields are the only record of where the publish has got to.
     */
    private PublishInfo publishState;
    private PosterDraftInfo draftInfo;
    private OnPosterPublishListener listener;
    private PosterPublishTask publishTask;
    private FileUploader uploader;

    public PosterPublisher(String draftKey, PublishInfo publishState, PosterDraftInfo posterDraftInfo) {
        this.publishState = publishState;
        draftInfo = posterDraftInfo;
        this.draftKey = draftKey;
    }

    public void setListener(OnPosterPublishListener listener) {
        this.listener = listener;
    }

    /**
     * Always fires onStart first; the work only begins if the current state is one of the four
     * listed below.
     */
    public void publish() {
        AppLogger.info("start publish: " + draftInfo.draftId);
        notifyPublishStart();

        // Progress is reset here, before uploadImages runs, so the startProgress that uploadImages
        // captures is always 0 and upload progress spans 0 to 80.
        publishState.progress = 0;
        // Any other state, such as PUBLISH or FINISH, gets only the onStart callback and the
        // progress reset; no upload or request is made.
        int state = publishState.state;
        // only these states start the upload
        if (state == PublishState.INIT
                || state == PublishState.UPLOADING_FILES
                || state == PublishState.UPLOAD_FILE_ERROR
                || state == PublishState.START) {
            uploadImages();
        }
    }

    private void notifyPublishStart() {
        if (listener != null) {
            listener.onStart(publishState);
        }
    }

    /**
     * Uploads what is missing, then calls requestPublish from onUploadCompleted; the error paths
     * return without publishing.
     */
    private void uploadImages() {
        // Both remote URLs are already set, for example from an earlier run whose request failed,
        // so the upload stage is skipped.
        if (!TextUtils.isEmpty(draftInfo.originalImageUri)
                && !TextUtils.isEmpty(draftInfo.compositeImageUri)) {
            requestPublish();
            return;
        }

        // Both local files must exist before any upload starts; the failure is reported as
        // UPLOAD_FILE_ERROR with no upload attempted.
        if (TextUtils.isEmpty(draftInfo.originalImagePath)
                || TextUtils.isEmpty(draftInfo.compositeImagePath)
                || !FileUtils.exists(draftInfo.originalImagePath)
                || !FileUtils.exists(draftInfo.compositeImagePath)) {
            // upload error
            publishState.state = PublishState.UPLOAD_FILE_ERROR;
            if (listener != null) {
                listener.onStateChange(publishState);
                listener.onFailure(publishState, PublishState.UPLOAD_FILE_ERROR, "Image file not found!");
            }
            return;
        }

        final int startProgress = publishState.progress;
        uploader = FileUploader.create();
        uploader.addListener(new AbstractUploadListener() {

            // Time of the last progress report that was passed on, used to throttle onProgress
            // calls; 0 means nothing has been reported yet.
            long lastProgressTime = 0;

            @Override
            public void onUploadStart() {
                super.onUploadStart();
                // uploading
                publishState.state = PublishState.UPLOADING_FILES;
                if (listener != null) {
                    listener.onStateChange(publishState);
                }
            }

            @Override
            public void onUploadCancel() {
                // canceled
                publishState.state = PublishState.CANCEL;
                if (listener != null) {
                    listener.onCancel(publishState);
                }
            }

            @Override
            public void onUploadError(int errorCode, String msg) {
                AppLogger.error("uploadFiles error : " + draftInfo.draftId + " ,msg: " + msg);
                // upload error
                publishState.state = PublishState.UPLOAD_FILE_ERROR;
                if (listener != null) {
                    listener.onStateChange(publishState);
                    listener.onFailure(publishState, PublishState.UPLOAD_FILE_ERROR, msg);
                }
            }

            @Override
            public void onUploadProgress(long current, long total) {
                if (listener != null) {
                    // The first event is always reported. After that, events less than 30 ms after
                    // the last report are dropped, except the final one where current equals
                    // total.
                    if (lastProgressTime == 0) {
                        lastProgressTime = System.currentTimeMillis();
                    } else {
                        long l = System.currentTimeMillis();
                        if (l - lastProgressTime < 30 && current != total) {
                            return;
                        }
                        lastProgressTime = l;
                    }
                    // Scales the byte ratio into the 0 to 80 band; for example, current 50 of
                    // total 100 gives 0 + 0.5 * 80 = 40.
                    publishState.progress = startProgress + (int) (current / (float) total * 80);
                    listener.onProgress(publishState);

                }
            }

            @Override
            public void onSingleUploadCompleted(String file, OSSUploadInfo singleUploadInfo) {
                super.onSingleUploadCompleted(file, singleUploadInfo);
                // Matches the finished file by its local path. Only the original image's URL is
                // also copied into the poster's image sprite.
                if (draftInfo.originalImagePath.equals(file)) {
                    draftInfo.originalImageUri = singleUploadInfo.url;
                    updateSpriteUrl(file, singleUploadInfo.url);
                } else if (draftInfo.compositeImagePath.equals(file)) {
                    draftInfo.compositeImageUri = singleUploadInfo.url;
                }
                // Saving after every file keeps finished URLs in the draft, so a retry skips those
                // files because of the empty-URI checks below.
                DraftManager.getInstance().saveDraft(draftInfo);
            }

            @Override
            public void onUploadCompleted() {
                AppLogger.info("uploadFiles completed, start replace file path : " + draftInfo.draftId);
                // 80 marks the end of uploading; the remaining 20 are covered when
                // onPublishCompleted jumps to 100.
                publishState.progress = 80;
                if (listener != null) {
                    listener.onProgress(publishState);
                }
                requestPublish();

            }
        });

        // Only images without a remote URL are queued, so this list can hold one or two entries.
        List<FileUploadInfo> uploadFiles = new ArrayList<>();
        if (TextUtils.isEmpty(draftInfo.originalImageUri)) {
            uploadFiles.add(buildUploadInfo(draftInfo.originalImagePath));
        }
        if (TextUtils.isEmpty(draftInfo.compositeImageUri)) {
            uploadFiles.add(buildUploadInfo(draftInfo.compositeImagePath));
        }


        // buildUploadInfo returns null when image bounds cannot be read; in that case uploadAll is
        // never called, although the listener has already been attached.
        if (uploadFiles.contains(null)) {
            // upload error
            publishState.state = PublishState.UPLOAD_FILE_ERROR;
            if (listener != null) {
                listener.onStateChange(publishState);
                listener.onFailure(publishState, PublishState.UPLOAD_FILE_ERROR, "Image file cannot be decoded!");
            }
            return;
        }
        uploader.uploadAll(draftKey, uploadFiles);
    }

    /**
     * Writes the URL into the first IMAGE sprite only and ignores localPath. If there is no image
     * sprite, nothing changes.
     */
    private void updateSpriteUrl(String localPath, String remoteUrl) {
        for (ElementData sprite : draftInfo.posterData.sprites) {
            // image sprite
            if (sprite.type == ElementType.IMAGE) {
                ImageData image = (ImageData) sprite;
                image.image.url = remoteUrl;
                break;
            }
        }

    }

    /**
     * Returns null if the bounds cannot be decoded. Otherwise it fills in the path, the file size
     * and the pixel width and height.
     */
    private FileUploadInfo buildUploadInfo(String path) {
        ImageFileUploadInfo uploadInfo = new ImageFileUploadInfo();
        uploadInfo.localPath = path;
        uploadInfo.size = FileUtils.getFileSize(path);
        BitmapFactory.Options bitmapOptions = BitmapUtils.decodeBoundsFromFile(path);
        if (bitmapOptions == null) {
            return null;
        }
        uploadInfo.imageWidth = bitmapOptions.outWidth;
        uploadInfo.imageHeight = bitmapOptions.outHeight;
        return uploadInfo;
    }

    /**
     * Sets PUBLISH before sending the draft, which by now holds the remote URLs, and routes the
     * result to onPublishCompleted or onPublishError.
     */
    private void requestPublish() {
        // publishing
        publishState.state = PublishState.PUBLISH;
        if (listener != null) {
            listener.onStateChange(publishState);
        }

        publishTask = new PosterPublishTask(draftInfo);
        publishTask.execute()
                .subscribe(response -> PosterPublisher.this.onPublishCompleted(response),
                        error -> PosterPublisher.this.onPublishError(error));

    }

    /**
     * Order matters for listeners: progress reaches 100 first, then onSuccess sees state FINISH,
     * then onStateChange.
     */
    private void onPublishCompleted(Response<PosterInfo> response) throws Exception {
        AppLogger.info("publish completed: " + draftInfo.draftId);
        publishState.progress = 100;
        if (listener != null) {
            listener.onProgress(publishState);
        }
        // publish succeeded
        publishState.state = PublishState.FINISH;
        if (listener != null) {
            listener.onSuccess(publishState, response.data);
            listener.onStateChange(publishState);
        }
    }

    /**
     * Unlike the upload-error paths, onFailure is called here before onStateChange, and the
     * message is the full stack trace.
     */
    private void onPublishError(Throwable throwable) throws Exception {
        AppLogger.error("publish error: " + draftInfo.draftId + throwable);
        // publish error
        publishState.state = PublishState.PUBLISH_ERROR;
        if (listener != null) {
            listener.onFailure(publishState, PublishState.PUBLISH_ERROR, Log.getStackTraceString(throwable));
            listener.onStateChange(publishState);
        }
    }
}
