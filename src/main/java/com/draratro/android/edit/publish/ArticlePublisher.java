/*
 * Drives a draft through a publishing pipeline, updating publishInfo.state and currentProgress and
 * reporting each change to an optional listener. start picks the entry stage from bizType and the
 * saved state, so a retried publish resumes where it stopped. Audio drafts (13) are converted
 * first, then files are uploaded, uploaded URLs replace local paths in the draft, and finally the
 * draft is sent by DraftPublishTask. Each stage starts the next one from its own completion
 * callback, so the chain runs asynchronously while publishInfo and draftInfo are changed in place.
 * A failure sets a failure state (4, 7 or 10), notifies the listener and ends the chain.
 */
package com.draratro.android.edit.publish;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.au.utils.collection.CollectionUtil;
import com.evroza.android.tiltshift.BitmapUtils;
import com.weltezo.android.manager.oss.OSSUploadInfo;
import com.weltezo.android.util.FileUtils;
import com.draratro.android.edit.listener.OnArticlePublishListener;
import com.draratro.android.edit.pojo.ArticlePublishInfo;
import com.draratro.android.edit.pojo.AudioArticleDraftInfo;
import com.draratro.android.edit.pojo.BaseArticleDraftInfo;
import com.draratro.android.edit.pojo.BaseArticleInfo;
import com.draratro.android.edit.pojo.MomentDraftInfo;
import com.draratro.android.http.Response;
import com.draratro.android.log.AppLogger;
import com.draratro.android.publish.listener.AbstractUploadListener;
import com.draratro.android.publish.pojo.FileUploadInfo;
import com.draratro.android.publish.pojo.ImageFileUploadInfo;
import com.draratro.android.publish.task.AudioConvertTask;
import com.draratro.android.publish.task.DraftPublishTask;
import com.draratro.android.publish.upload.FileUploader;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class ArticlePublisher {
    /**
     * Changed in place: cover paths, the audio path and the audio URL are rewritten. It is cast to
     * MomentDraftInfo when bizType is 7 and to AudioArticleDraftInfo when it is 13, so its type
     * must match bizType.
     */
    private BaseArticleDraftInfo draftInfo;
    /**
     * Passed to every listener callback; its state and fileUploadInfoList decide where a later
     * start resumes.
     */
    private ArticlePublishInfo publishInfo;
    private OnArticlePublishListener listener;
    private FileUploader uploadManager;
    private DraftPublishTask publishTask;
    private String uploadDir;

    public ArticlePublisher(String uploadDir, ArticlePublishInfo publishInfo, BaseArticleDraftInfo draftInfo) {
        this.publishInfo = publishInfo;
        this.draftInfo = draftInfo;
        this.uploadDir = uploadDir;
    }

    public void setListener(OnArticlePublishListener listener) {
        this.listener = listener;
    }

    /**
     * For example, a moment in state 4 (upload failed) re-runs uploadFiles, state 3 goes straight
     * to path replacement, and state 7 only retries the final publish request. Any other state, or
     * a bizType other than 7 and 13, stops after onStart.
     */
    public void start() {
        AppLogger.info("start publish: " + this.draftInfo.draftId);
        //开始cb
        notifyStart();
        // Reset on every start, even when resuming at a later stage, so a resumed run reports
        // progress from 0.
        this.publishInfo.currentProgress = 0;

        // bizType 7: moment, 13: audio article
        if (this.publishInfo.bizType == 7) {
            switch (this.publishInfo.state) {
                case 0:
                case 2:
                case 4:
                case 9:
                    uploadFiles();
                    break;
                case 3:
                    replaceFilePaths();
                    break;
                case 5:
                case 7:
                    publishArticle();
                    break;
            }
        } else if (this.publishInfo.bizType == 13){
            switch (this.publishInfo.state) {
                case 0:
                case 1:
                case 9:
                case 10:
                    convertAudio();
                    break;
                case 2:
                case 4:
                    uploadFiles();
                    break;
                case 5:
                case 7:
                    publishArticle();
                    break;
            }
        }
    }

    /**
     * Builds a fresh one-entry upload list from the audio path and size, discarding any earlier
     * list, and reports state 1 before the conversion runs.
     */
    private void convertAudio(){
        AudioArticleDraftInfo audioArticleDraftInfo = (AudioArticleDraftInfo)draftInfo;
        //convert audio
        publishInfo.fileUploadInfoList = new ArrayList<>();
        FileUploadInfo fileUploadInfo = new FileUploadInfo();
        fileUploadInfo.localPath = audioArticleDraftInfo.data.audioPath;
        fileUploadInfo.size = audioArticleDraftInfo.data.audioSize;
        publishInfo.fileUploadInfoList.add(fileUploadInfo);
        // converting
        publishInfo.state = 1;
        if (listener != null){
            listener.onStateChange(publishInfo);
        }

        // On success the converted path goes to onAudioConverted, which starts the upload; an
        // error goes to onConvertError and ends the chain.
        new AudioConvertTask(audioArticleDraftInfo.data.audioPath).execute().subscribe(path -> {
            onAudioConverted(audioArticleDraftInfo, path);
        }, e -> {
            onConvertError(e);
        });
    }

    /**
     * Conversion counts as the first 10% of progress. The upload then starts from base 10 with
     * weight 80, so it reaches 90, and a successful publish brings it to 100.
     */
    private void onAudioConverted(AudioArticleDraftInfo audioArticleDraftInfo, String newPath) throws Exception{
        publishInfo.currentProgress = 10;
        if (listener != null){
            listener.onProgress(publishInfo);
        }
        AppLogger.info("convertAudioFile completed, start upload files : " + draftInfo.draftId);
        audioArticleDraftInfo.data.audioPath = newPath;
        // Index 0 is the audio entry, so the uploader reads the converted file rather than the
        // original.
        publishInfo.fileUploadInfoList.get(0).localPath = newPath;
        uploadFiles();
    }

    /**
     * Reports failure code 10, matching the state, with the full stack trace as the message. Here
     * onStateChange comes before onFailure; onPublishError uses the reverse order.
     */
    private void onConvertError(Throwable throwable) throws Exception{
        AppLogger.error("convertAudioFile error : " + draftInfo.draftId, throwable);
        // conversion failed
        this.publishInfo.state = 10;
        if (listener != null){
            listener.onStateChange(publishInfo);
            listener.onFailure(publishInfo, 10, Log.getStackTraceString(throwable));
        }
    }

    private void notifyStart() {
        if (listener != null) {
            listener.onStart(publishInfo);
        }
    }

    /**
     * For moments with no covers, uploading is skipped and the draft is published directly. Audio
     * drafts reuse the list built in convertAudio or kept from an earlier run.
     */
    private void uploadFiles() {
        if (publishInfo.bizType == 7){
            MomentDraftInfo momentDraftInfo = (MomentDraftInfo) draftInfo;
            if (CollectionUtil.isEmpty(momentDraftInfo.data.coverURLList)) {
                publishArticle();
                return;
            }
            //重置fileUploadInfoList
            if (CollectionUtil.isEmpty(this.publishInfo.fileUploadInfoList)) {
                this.publishInfo.fileUploadInfoList = new ArrayList<FileUploadInfo>();
                for (String path : toUniqueSet(momentDraftInfo.data.coverURLList)) {
                    ImageFileUploadInfo fileUploadInfo = new ImageFileUploadInfo();
                    fileUploadInfo.localPath = path;
                    fileUploadInfo.size = FileUtils.getFileSize(path);
                    // Image width and height come from decoding only the bounds; they keep their
                    // defaults when decoding returns null.
                    BitmapFactory.Options imageOptions = BitmapUtils.decodeBoundsFromFile(path);
                    if (imageOptions != null) {
                        fileUploadInfo.imageWidth = imageOptions.outWidth;
                        fileUploadInfo.imageHeight = imageOptions.outHeight;
                    }
                    this.publishInfo.fileUploadInfoList.add(fileUploadInfo);
                }
            } else {
                //找出需要上传的文件列表
                for (String coverURL : toUniqueSet(momentDraftInfo.data.coverURLList)) {
                    boolean needUpload = true;
                    for (FileUploadInfo uploadInfo : this.publishInfo.fileUploadInfoList) {
                        if (uploadInfo.localPath.equals(coverURL)
                                || coverURL.equals(uploadInfo.url)) {
                            needUpload = false;
                        }
                    }

                    if (needUpload) {
                        ImageFileUploadInfo fileUploadInfo = new ImageFileUploadInfo();
                        fileUploadInfo.localPath = coverURL;
                        fileUploadInfo.size = FileUtils.getFileSize(coverURL);
                        BitmapFactory.Options imageOptions = BitmapUtils.decodeBoundsFromFile(coverURL);
                        if (imageOptions != null) {
                            fileUploadInfo.imageWidth = imageOptions.outWidth;
                            fileUploadInfo.imageHeight = imageOptions.outHeight;
                        }
                        this.publishInfo.fileUploadInfoList.add(fileUploadInfo);
                    }
                }
            }
        }

        uploadManager = FileUploader.create();
        // The base is 0 for moments, because start resets it, and 10 for audio after conversion.
        // The weight is 90 for moments and 80 otherwise.
        final int baseProgress = publishInfo.currentProgress;
        final int progressWeight = publishInfo.bizType == 7 ? 90 : 80;
        uploadManager.addListener(new AbstractUploadListener() {

            // Per-listener timestamp; the first progress event only records it and is reported
            // without throttling.
            long lastUpdateTime = 0;

            @Override
            public void onUploadStart() {
                super.onUploadStart();
                // uploading
                ArticlePublisher.this.publishInfo.state = 2;
                if (ArticlePublisher.this.listener != null) {
                    ArticlePublisher.this.listener.onStateChange(ArticlePublisher.this.publishInfo);
                }
            }

            @Override
            public void onUploadCancel() {
                // cancelled
                ArticlePublisher.this.publishInfo.state = 8;
                if (ArticlePublisher.this.listener != null) {
                    ArticlePublisher.this.listener.onStateChange(ArticlePublisher.this.publishInfo);
                    ArticlePublisher.this.listener.onCancel(ArticlePublisher.this.publishInfo);
                }
            }

            @Override
            public void onUploadError(int code, String msg) {
                AppLogger.error("uploadFiles error : " + draftInfo.draftId + " ,msg: " + msg);
                // upload failed
                ArticlePublisher.this.publishInfo.state = 4;
                if (ArticlePublisher.this.listener != null) {
                    ArticlePublisher.this.listener.onStateChange(ArticlePublisher.this.publishInfo);
                    ArticlePublisher.this.listener.onFailure(ArticlePublisher.this.publishInfo, 4, msg);
                }
            }

            @Override
            public void onUploadProgress(long completedByte, long totalByte) {
                if (ArticlePublisher.this.listener != null) {
                    // throttle progress callbacks to one per 30 ms, except for the final one
                    if (lastUpdateTime == 0) {
                        lastUpdateTime = System.currentTimeMillis();
                    } else {
                        long curTime = System.currentTimeMillis();
                        if (curTime - lastUpdateTime < 30 && completedByte != totalByte) {
                            return;
                        }
                        lastUpdateTime = curTime;
                    }

                    // For example, audio half uploaded gives 10 + (int)(0.5 × 80) = 50, and a
                    // moment at 3 of 4 bytes gives 0 + (int)(0.75 × 90) = 67, because the cast
                    // truncates 67.5.
                    ArticlePublisher.this.publishInfo.currentProgress = baseProgress + (int) (completedByte / (float) totalByte * progressWeight);
                    if (ArticlePublisher.this.listener != null) {
                        ArticlePublisher.this.listener.onProgress(ArticlePublisher.this.publishInfo);
                    }
                }
            }

            @Override
            public void onSingleUploadCompleted(String localPath, OSSUploadInfo uploadInfo) {
                super.onSingleUploadCompleted(localPath, uploadInfo);

                // Stores the remote URL on the first entry with the same local path;
                // replaceFilePaths and later restarts rely on these URLs. Duplicate paths were
                // already removed by toUniqueSet, so one entry per path is expected.
                for (FileUploadInfo fileUploadInfo : ArticlePublisher.this.publishInfo.fileUploadInfoList) {
                    if (fileUploadInfo.localPath.equals(localPath)) {
                        fileUploadInfo.url = uploadInfo.url;
                        if (ArticlePublisher.this.listener != null) {
                            ArticlePublisher.this.listener.onStateChange(ArticlePublisher.this.publishInfo);
                        }
                        break;
                    }
                }
            }


            @Override
            public void onUploadCompleted() {
                AppLogger.info("uploadFiles completed, start replace file path : " + draftInfo.draftId);
                // Progress is set to 90 whatever the weighted sum reached, leaving the last 10 for
                // the publish request.
                ArticlePublisher.this.publishInfo.currentProgress = 90;
                if (ArticlePublisher.this.listener != null) {
                    ArticlePublisher.this.listener.onProgress(ArticlePublisher.this.publishInfo);
                }
                replaceFilePaths();
            }
        });

        uploadManager.uploadAll(getUploadPrefix(), this.publishInfo.fileUploadInfoList);
    }

    /**
     * The LinkedHashSet keeps first-occurrence order and drops repeats, so each file is uploaded
     * once; for example [a, b, a] becomes [a, b].
     */
    private LinkedHashSet<String> toUniqueSet(List<String> coverURLList) {
        LinkedHashSet<String> dests = new LinkedHashSet<>(coverURLList.size());

        dests.addAll(coverURLList);

        return dests;
    }

    /**
     * Marks uploads as done with state 3 before rewriting the draft. This also runs directly from
     * start when resuming in state 3, using the saved upload list.
     */
    private void replaceFilePaths() {
        // files uploaded
        publishInfo.state = 3;
        if (listener != null) {
            listener.onStateChange(publishInfo);
        }

        if (publishInfo.bizType == 7){
            MomentDraftInfo momentDraftInfo = (MomentDraftInfo) draftInfo;

            for (FileUploadInfo uploadInfo : this.publishInfo.fileUploadInfoList) {
                String oriPath = uploadInfo.localPath;

                // Repeats the lookup because a path can occur several times. For example, covers
                // [a, b, a] with entry a uploaded to u become [u, b, u].
                while (true) {
                    int idx = momentDraftInfo.data.coverURLList.indexOf(oriPath);

                    if (idx < 0) {
                        break;
                    }

                    // Removing and re-inserting at the same index keeps the list's order and size.
                    momentDraftInfo.data.coverURLList.remove(idx);
                    momentDraftInfo.data.coverURLList.add(idx, uploadInfo.url);
                }
            }
        } else if (publishInfo.bizType == 13){
            AudioArticleDraftInfo audioArticleDraftInfo = (AudioArticleDraftInfo) draftInfo;
            // Entry 0 is the single audio entry created in convertAudio.
            audioArticleDraftInfo.data.audioUrl = publishInfo.fileUploadInfoList.get(0).url;
        }

        AppLogger.info("replace file path completed, start publish: " + draftInfo.draftId);
        publishArticle();
    }

    /**
     * Sends the draft, which by now carries uploaded URLs instead of local paths, and keeps the
     * task in publishTask.
     */
    private void publishArticle() {
        // publishing
        this.publishInfo.state = 5;
        if (this.listener != null) {
            this.listener.onStateChange(this.publishInfo);
        }

        publishTask = new DraftPublishTask(draftInfo);
        publishTask.execute().subscribe(res -> {
            onPublished(res);
        }, e -> {
            onPublishError(e);
        });
    }

    /**
     * Progress reaches 100 before the state changes to 6, and onSuccess receives the response data
     * before onStateChange.
     */
    private void onPublished(Response<BaseArticleInfo> res) throws Exception {
        AppLogger.info("publish completed: " + draftInfo.draftId);

        publishInfo.currentProgress = 100;
        if (listener != null) {
            listener.onProgress(publishInfo);
        }

        // published
        publishInfo.state = 6;
        if (listener != null) {
            listener.onSuccess(publishInfo, res.data);
            listener.onStateChange(publishInfo);
        }
    }

    /**
     * Reports failure code 7, matching the state, with the full stack trace as the message, before
     * onStateChange.
     */
    private void onPublishError(Throwable throwable) throws  Exception{
        AppLogger.error("publish error: " + draftInfo.draftId, throwable);
        // publish failed
        this.publishInfo.state = 7;
        if (listener != null) {
            listener.onFailure(publishInfo, 7, Log.getStackTraceString(throwable));
            listener.onStateChange(publishInfo);
        }
    }

    /**
     * Concatenating with "" returns uploadDir's text unchanged, or the string "null" when
     * uploadDir is null.
     */
    private String getUploadPrefix() {
        return this.uploadDir + "";
    }
}
