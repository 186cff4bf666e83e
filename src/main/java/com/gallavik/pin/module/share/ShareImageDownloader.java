/*
 * Resolves a remote image URL to a file path under the share directory, downloading only when no
 * file exists at that path yet. fetchImagePath either returns the existing path at once or
 * enqueues a DownloadManager task with this object as its listener. The listener callbacks then
 * push the file path, or the error, into the PublishSubject handed to the caller.
 */
package com.gallavik.pin.module.share;

import android.util.Log;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;

import com.weltezo.android.util.FileUtils;
import com.draratro.android.download.DownloadManager;
import com.draratro.android.download.DownloadTask;
import com.draratro.android.log.AppLogger;
import com.gallavik.pin.module.edit.poster.element.DefaultDownloadListener;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.io.File;

public class ShareImageDownloader implements DefaultDownloadListener {

    private String imageUrl;
    private String savePath;
    private PublishSubject<String> resultSubject;

    public ShareImageDownloader(String url) {
        imageUrl = url;
        File shareDir = FileUtils.getDir("share");
        savePath = shareDir.getAbsolutePath();
        // The file name comes from URLUtil.guessFileName with no content disposition or MIME type,
        // so a URL ending in /img/photo.png is saved as photo.png in the share directory.
        savePath = new File(shareDir, guessFileName(imageUrl)).getAbsolutePath();
        AppLogger.info("mImageUrl = " + imageUrl + ",mSavePath = " + savePath);
    }

    public Observable<String> fetchImagePath() {
        resultSubject = PublishSubject.create();
        if (FileUtils.exists(savePath)) {
            return Observable.just(savePath);
        } else {
            DownloadManager.create(imageUrl)
                    .setSaveFilePath(savePath)
                    .build()
                    .addDownloadListener(this)
                    .enqueue();
            // A PublishSubject passes on only the events that happen after subscription, so the
            // caller subscribes to this right away.
            return resultSubject;
        }
    }

    protected String guessFileName(@NonNull String imageUrl) {
        return URLUtil.guessFileName(imageUrl, null, null);
    }

    @Override
    public void onTaskSuccess(DownloadTask task) {
        resultSubject.onNext(task.getFilePath());
        resultSubject.onComplete();
        AppLogger.info("onTaskSuccess");
    }

    @Override
    public void onTaskFailed(DownloadTask task, Throwable throwable) {
        resultSubject.onError(throwable);
        AppLogger.error(Log.getStackTraceString(throwable));
    }

}
