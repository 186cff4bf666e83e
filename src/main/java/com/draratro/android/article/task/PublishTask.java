/*
 * Collects the fields of a post or comment through a Builder, and start() builds the task and runs
 * it at once. The task saves a draft if a handler is set, then turns its files into URLs. Entries
 * that start with "http" are kept as they are, and local paths are uploaded through FileUploader.
 * The URLs are written into uploadedUrls in file order, and only then is the task passed to
 * publishService. The outcome, including an upload error wrapped in UploadException, reaches the
 * required Listener. After a successful publish, local files whose paths start with "/" are
 * deleted.
 */
package com.draratro.android.article.task;

import com.au.utils.check.Preconditions;
import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.manager.oss.OSSUploadInfo;
import com.weltezo.android.util.FileUtils;
import com.draratro.android.log.AppLogger;
import com.draratro.android.publish.listener.OnFileUploadListener;
import com.draratro.android.publish.pojo.FileUploadInfo;
import com.draratro.android.publish.upload.FileUploader;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PublishTask {
    /**
     * Must be set through model() before start(), because submitPublish calls it with no null
     * check.
     */
    public IPublishService publishService;

    public int type;
    public int subType;
    public int category;
    public String content;
    public long articleId;
    public long parentId;
    public String[] files;
    /**
     * Holds what imageUrls() gave when there are no files; otherwise startPublish replaces it with
     * one URL per file.
     */
    public String[] uploadedUrls;
    public int count;

    public IDraftHandler draftHandler;

    public Listener listener;

    private PublishTask(Builder builder) {
        this.type = builder.type;
        this.subType = builder.subType;
        this.category = builder.category;
        this.content = builder.content;
        this.articleId = builder.articleId;
        this.parentId = builder.parentId;
        this.files = builder.files;
        this.uploadedUrls = builder.uploadedUrls;
        this.count = builder.count;
        this.draftHandler = builder.draftHandler;
        this.publishService = builder.publishService;
        this.listener = builder.listener;

        // A listener is required, because success, publish errors and upload errors are reported
        // only through it.
        Preconditions.checkArgument(listener != null);
    }

    private void startPublish() {
        if (!isReady()) {
            return;
        }

        // The draft is saved before any upload, so it sees files as given, with local paths and
        // uploadedUrls not yet rebuilt.
        if (draftHandler != null) {
            draftHandler.saveDraft(this);
        }

        // With no files (null or empty), publish goes out at once and uploadedUrls stays as the
        // builder set it.
        if (files == null || files.length <= 0) {
            submitPublish();
            return;
        }

        FileUploader uploader = FileUploader.create();
        List<FileUploadInfo> fileUploadInfos = new ArrayList<>();
        final LinkedHashMap<String, String> urlMap = new LinkedHashMap<>();
        for (String file : files) {
            if (file.startsWith("http") || file.startsWith("https")) {
                urlMap.put(file, file);
            } else {
                FileUploadInfo info = new FileUploadInfo();
                info.localPath = file;
                info.size = FileUtils.getFileSize(file);
                fileUploadInfos.add(info);
                urlMap.put(info.localPath, "");
            }
        }
        // Sized to files and filled by looking up each file's path, so duplicate paths share
        // one URL. For example, files {a, a, b} gives map {a, b} and uploadedUrls {urlA, urlA, urlB}.
        uploadedUrls = new String[files.length];

        // Every file is already a URL, so the URLs are copied and published with no upload.
        if (fileUploadInfos.isEmpty() && !urlMap.isEmpty()) {
            fillUrls(urlMap, uploadedUrls);
            submitPublish();
        } else {
            uploader.addListener(new OnFileUploadListener() {
                @Override
                public void onUploadStart() {

                }

                @Override
                public void onSingleUploadCompleted(String localPath, OSSUploadInfo uploadInfo) {
                    AppLogger.log("single complete, url:%s", uploadInfo.url);
                    // Replaces the local path's placeholder with its uploaded URL; urlMap is
                    // shared with this listener and read again in onUploadCompleted.
                    urlMap.put(localPath, uploadInfo.url);
                }

                @Override
                public void onUploadCompleted() {
                    AppLogger.log("all completed");
                    // URLs are filled only after every upload has finished, so none of them is
                    // still the empty placeholder.
                    fillUrls(urlMap, uploadedUrls);
                    submitPublish();
                }

                @Override
                public void onUploadError(int code, String tip) {
                    if (listener != null) {
                        try {
                            listener.onFailed(new UploadException(code, tip));
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onUploadCancel() {

                }

                @Override
                public void onUploadProgress(long uploaded, long total) {

                }
            });
            AppLogger.log("start upload %d files", fileUploadInfos.size());
            uploader.uploadAll("", fileUploadInfos);
        }
    }

    /**
     * Puts each file's URL at the file's position in dest, looked up by its path, so duplicate
     * paths share one URL.
     */
    private void fillUrls(Map<String, String> urlMap, String[] dest) {
        // dest must be at least files.length long; startPublish allocates it at exactly that size.
        for (int i = 0; i < files.length; i++) {
            dest[i] = urlMap.get(files[i]);
        }
    }

    private void submitPublish() {
        // No scheduler is chosen here, so both callbacks run on whatever thread the service's
        // Observable emits on.
        publishService.publish(this)
            .subscribe((Consumer<Object>) data -> onPublishSuccess(data), data -> onPublishError(data));
    }

    private void onPublishSuccess(Object data) throws Exception {
        // Only entries starting with "/" are deleted, so remote URLs and the uploaded copies are
        // left alone.
        if (!CollectionUtil.isEmpty(files)) {
            for (String file : files) {
                if (file.startsWith("/")) {
                    FileUtils.deleteFile(file);
                }
            }
        }
        if (listener != null) listener.onSuccess(data);
    }

    private void onPublishError(Object err) throws Exception {
        // The cast holds because RxJava passes a Throwable to the error consumer.
        if (listener != null) listener.onFailed((Throwable) err);
    }

    /**
     * startPublish does nothing at all, not even the draft save, when this returns false.
     */
    public boolean isReady() {
        return true;
    }

    public static Builder builder(int type) {
        return new Builder(type);
    }

    public static class Builder {
        private IPublishService publishService;

        private int type;
        private int subType;
        private int category;
        private String content;
        private long articleId;
        private long parentId;
        private String[] files;
        private String[] uploadedUrls;
        private int count;

        private IDraftHandler draftHandler;

        private Listener listener;

        private Builder(int type) {
            this.type = type;
        }

        public Builder setSubType(int subType) {
            this.subType = subType;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        /**
         * The post the comment goes to.
         */
        public Builder articleId(long articleId) {
            this.articleId = articleId;
            return this;
        }

        /**
         * The comment replied to; 0 or -1 for none.
         */
        public Builder parentId(long parentId) {
            this.parentId = parentId;
            return this;
        }

        public Builder localImages(String... files) {
            this.files = files;
            return this;
        }

        public Builder imageUrls(String... urls) {
            this.uploadedUrls = urls;
            return this;
        }

        public Builder setCount(int count) {
            this.count = count;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder model(IPublishService publishService) {
            this.publishService = publishService;
            return this;
        }

        /**
         * The returned task has already begun; when no upload is needed, it has already been
         * handed to publishService.
         */
        public PublishTask start() {
            PublishTask task = new PublishTask(this);
            task.startPublish();
            return task;
        }
    }

    public interface Listener<T> {
        void onSuccess(T bean);

        void onFailed(Throwable err);
    }

    public interface IDraftHandler {
        void saveDraft(PublishTask publishTask);
    }

    /**
     * Carries the uploader's error code and tip from onUploadError.
     */
    public static class UploadException extends Exception {
        private int code;
        private String message;

        public UploadException(int code, String message) {
            super(message);
            this.code = code;
            this.message = message;
        }

        public UploadException(Throwable cause) {
            super(cause);
        }
    }
}
