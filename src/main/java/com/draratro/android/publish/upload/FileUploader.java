/*
 * Uploads a batch of files to OSS and turns the per-file callbacks into batch events for every
 * registered listener. uploadAll() skips files that already have a URL, counting their size as
 * done, then starts one OssUploadTask per remaining file through a merged Rx stream whose events
 * are handled on the main thread. Progress is the sum of each file's uploaded bytes over the batch
 * total, completion fires once every pending path has succeeded, and cancel, error or completion
 * clears the uploading flag so another batch can start. cancel() disposes the stream, cancels the
 * manager's uploads by tag and reports the cancel itself.
 */
package com.draratro.android.publish.upload;

import android.text.TextUtils;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.manager.oss.OSSException;
import com.weltezo.android.manager.oss.OSSUploadInfo;
import com.weltezo.android.manager.oss.OssUploadManager;
import com.draratro.android.log.AppLogger;
import com.draratro.android.publish.listener.CompositeUploadListener;
import com.draratro.android.publish.listener.OnFileOSSUploadListener;
import com.draratro.android.publish.listener.OnFileUploadListener;
import com.draratro.android.publish.pojo.FileUploadInfo;
import com.draratro.android.publish.task.OssUploadTask;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class FileUploader {

    private final CompositeUploadListener listeners;

    /**
     * Set to false on each subscription; cancel() reports onUploadCancel directly whenever it is
     * false.
     */
    private boolean subscribed;
    private Disposable uploadDisposable;
    private String uploadTag;
    private List<FileUploadInfo> pendingFiles;
    /**
     * Blocks a new batch while one is running; cleared on completion, cancel or error.
     */
    private boolean uploading;

    /**
     * All three sizes use the units of FileUploadInfo.size and are reset at the start of each
     * batch.
     */
    private long totalSize; //总的文件大小
    private long pendingUploadedSize; //待上传文件上传完成的大小
    private long alreadyUploadedSize; //已上传过的文件大小

    private FileUploader() {
        this.listeners = new CompositeUploadListener();
    }

    public static FileUploader create() {
        return new FileUploader();
    }

    public void addListener(OnFileUploadListener listener) {
        if (listener != null) {
            listeners.addListener(listener);
        }
    }

    /**
     * 上传文件, 上传完成后回调
     */
    public void upload(String uploadTag, FileUploadInfo fileInfo) {
        List<FileUploadInfo> list = new ArrayList<>();
        list.add(fileInfo);
        uploadAll(uploadTag, list);
    }

    /**
     * 上传文件, 上传完成后回调
     */
    public void uploadAll(String uploadTag, List<FileUploadInfo> fileInfoList) {
        // A call during a running batch is dropped without any callback, not queued.
        if (uploading) {
            return;
        }
        uploading = true;

        // Start is reported even for an empty list, which then completes at once.
        listeners.onUploadStart();

        if (CollectionUtil.isEmpty(fileInfoList)) {
            listeners.onUploadCompleted();
            uploading = false;
            return;
        }
        // 过滤已经上传的文件
        pendingFiles = new ArrayList<>();
        totalSize = 0;
        pendingUploadedSize = 0;
        alreadyUploadedSize = 0;
        // Example: files of 100 with a url and 300 without give totalSize 400 and
        // alreadyUploadedSize 100, so listeners first see progress 100 of 400.
        for (FileUploadInfo info : fileInfoList) {
            totalSize += info.size;
            if (TextUtils.isEmpty(info.url)) { //如果url为空
                pendingFiles.add(info);
            } else { //已上传过，不需再上传
                AppLogger.info("upload already upload:    " + info.url + "   " + info.size);
                info.uploadedSize = info.size; // 表示已上传大小
                alreadyUploadedSize += info.size;
            }
        }
        if (alreadyUploadedSize > 0) {
            listeners.onUploadProgress(alreadyUploadedSize, totalSize);
        }

        // 如果待上传文件列表为空，则表示上传全部完成
        if (CollectionUtil.isEmpty(pendingFiles)) {
            listeners.onUploadCompleted();
            uploading = false;
            return;
        }

        //记录TAG
        this.uploadTag = uploadTag;

        // Paths of pending files that succeeded; a repeated success for one path is not counted
        // twice.
        List<String> completedPaths = new ArrayList<>();

        uploadDisposable = buildUploadObservable()
                .doOnSubscribe(new Consumer<Disposable>() {

                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        subscribed = false;
                    }
                })
                .subscribe(new Consumer<UploadEvent>() {
                    @Override
                    public void accept(UploadEvent event) throws Exception {
                        if (event.progress) {
                            AppLogger.info("upload file progress: " + event.uploadedSize + " , " +
                                    event.totalSize + "  , " + event.localPath);
                            // Recomputed from every pending file's uploadedSize, which the task
                            // listener writes before emitting; pending files at 50 and 120 plus
                            // 100 already done give 270 of 400. event.uploadedSize itself is only
                            // logged.
                            pendingUploadedSize = 0;
                            for (FileUploadInfo info : pendingFiles) {
                                pendingUploadedSize += info.uploadedSize;
                            }
                            listeners.onUploadProgress(pendingUploadedSize + alreadyUploadedSize, totalSize);
                        } else if (event.succeeded) {
                            if (!completedPaths.contains(event.localPath)) {
                                completedPaths.add(event.localPath);
                            }
                            AppLogger.info("upload file success: " + event.localPath);
                            listeners.onSingleUploadCompleted(event.localPath, event.ossInfo);
                            // The merged stream never completes on its own, since no per-file
                            // source calls onComplete, so batch completion is detected by this
                            // count.
                            if (completedPaths.size() == pendingFiles.size()) {
                                AppLogger.info("upload file all completed");
                                uploading = false;
                                listeners.onUploadCompleted();
                            }
                        } else if (event.cancelled) {
                            // Each cancelled file sends its own event, so listeners can get
                            // onUploadCancel once per file.
                            uploading = false;
                            listeners.onUploadCancel();
                        } else {
                            // A failed file does not dispose the stream, so events from the other
                            // files keep arriving after the error is reported.
                            uploading = false;
                            listeners.onUploadError(-1, event.exception.getLocalizedMessage());
                        }
                    }
                }, throwable -> reportError(throwable));
    }

    /**
     * Handles errors raised by the stream itself, reported with the same code -1 as per-file
     * failures.
     */
    private void reportError(Throwable throwable) throws Exception {
        uploading = false;
        listeners.onUploadError(-1, throwable.getLocalizedMessage());
    }

    /**
     * After dispose every task emitter is disposed and drops its cancel event, so the direct
     * onUploadCancel below is the listeners' cancel report.
     */
    public void cancel() {
        if (uploadDisposable != null) {
            uploadDisposable.dispose();
        }
        // Uses the tag stored by uploadAll(), which every OssUploadTask in the batch copied into
        // its upload info.
        OssUploadManager.getInstance().cancelUploads(uploadTag);
        uploading = false;

        //如果还没有接收到订阅, 直接回调取消
        if (!subscribed) {
            listeners.onUploadCancel();
        }
    }

    /**
     * Each pending file becomes a source that creates and starts its OssUploadTask only when
     * subscribed; flatMap subscribes to all at once, so the files upload in parallel. Task setup,
     * including MD5 reading, runs on the io scheduler, while events reach the subscriber on the
     * main thread.
     */
    private Observable<UploadEvent> buildUploadObservable() {
        return Observable.fromIterable(pendingFiles)
                .flatMap(new Function<FileUploadInfo, ObservableSource<UploadEvent>>() {
                    @Override
                    public ObservableSource<UploadEvent> apply(final FileUploadInfo fileInfo) throws Exception {
                        return Observable.create(emitter -> {
                            final OssUploadTask uploadTask = new OssUploadTask(fileInfo.localPath);
                            uploadTask.setUploadTag(uploadTag).setListener(new OnFileOSSUploadListener() {

                                @Override
                                public void onProgress(String localPath, OSSUploadInfo ossInfo,
                                                       long uploadedSize, long totalSize) {
                                    // Written before the event is emitted so the progress sum in
                                    // the subscriber includes it.
                                    fileInfo.uploadedSize = uploadedSize;
                                    // Once cancel() disposes the stream, late callbacks are
                                    // dropped here.
                                    if (!emitter.isDisposed()) {
                                        emitter.onNext(UploadEvent.progressEvent(localPath, ossInfo, uploadedSize, totalSize));
                                    }
                                }

                                @Override
                                public void onSuccess(String localPath, OSSUploadInfo ossInfo) {
                                    if (!emitter.isDisposed()) {
                                        emitter.onNext(UploadEvent.successEvent(localPath, ossInfo));
                                    }
                                }

                                @Override
                                public void onFailure(String localPath, OSSUploadInfo ossInfo,
                                                      OSSException e) {
                                    if (!emitter.isDisposed()) {
                                        emitter.onNext(UploadEvent.failureEvent(localPath, ossInfo, e));
                                    }
                                }

                                @Override
                                public void onCancel(String localPath) {
                                    if (!emitter.isDisposed()) {
                                        emitter.onNext(UploadEvent.cancelEvent(localPath));
                                    }
                                }
                            });
                            AppLogger.info("uploadImageTask execute, localPath: %s", fileInfo.localPath);
                            uploadTask.start();
                        });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * One kind per event: progress, succeeded or cancelled is set, and none set means a failure;
     * the subscriber tests them in that order.
     */
    static class UploadEvent {
        OSSUploadInfo ossInfo;
        OSSException exception;
        String localPath;
        boolean succeeded;
        boolean cancelled;

        boolean progress;
        long uploadedSize;
        long totalSize;

        public static UploadEvent successEvent(String localPath, OSSUploadInfo ossUploadInfo) {
            UploadEvent event = new UploadEvent();
            event.succeeded = true;
            event.ossInfo = ossUploadInfo;
            event.localPath = localPath;
            event.progress = false;
            return event;
        }

        public static UploadEvent failureEvent(String localPath, OSSUploadInfo ossUploadInfo,
                                               OSSException e) {
            UploadEvent event = new UploadEvent();
            event.succeeded = false;
            event.ossInfo = ossUploadInfo;
            event.localPath = localPath;
            event.exception = e;
            event.progress = false;
            return event;
        }

        public static UploadEvent progressEvent(String localPath, OSSUploadInfo ossUploadInfo,
                                                long uploadedSize, long totalSize) {
            UploadEvent event = new UploadEvent();
            event.succeeded = false;
            event.ossInfo = ossUploadInfo;
            event.localPath = localPath;
            event.progress = true;
            event.uploadedSize = uploadedSize;
            event.totalSize = totalSize;
            return event;
        }

        /**
         * Carries only the path; ossInfo and the sizes stay unset.
         */
        public static UploadEvent cancelEvent(String localPath) {
            UploadEvent event = new UploadEvent();
            event.localPath = localPath;
            event.cancelled = true;
            return event;
        }
    }

    /**
     * Empty bodies for start, completion, cancel and progress; subclasses still write
     * onSingleUploadCompleted and onUploadError.
     */
    public static abstract class BaseUploadListener implements OnFileUploadListener {

        @Override
        public void onUploadStart() {
        }

        @Override
        public void onUploadCompleted() {
        }

        @Override
        public void onUploadCancel() {

        }

        @Override
        public void onUploadProgress(long currentProgress, long totalProgress) {
        }
    }
}
