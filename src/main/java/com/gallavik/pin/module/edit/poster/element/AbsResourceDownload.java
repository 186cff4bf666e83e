/*
 * Downloads one resource and reports the outcome. start() shows a toast when the download URL is
 * empty, then calls download(). download() asks canUpdate() whether the stored record and file are
 * current, deletes the old resource file, and starts a Downloader with this object as its
 * listener. Subclasses finish the work in onTaskSuccess (unzip, verify, persist) and then call
 * notifySuccess or notifyFailed. Those two methods report to the optional IDownloadListener and,
 * only when downloadAsObservable was used, to a PublishSubject that emits the resource once or
 * fails.
 */
package com.gallavik.pin.module.edit.poster.element;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.util.FileUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.download.Downloader;
import com.draratro.android.download.DownloadTask;
import com.draratro.android.log.AppLogger;
import com.draratro.android.utils.GsonListStore;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.util.List;

public abstract class AbsResourceDownload<T extends IResource> implements DefaultDownloadListener,
        IResourceDownload<T> {

  protected T resource;
  /**
   * Runtime class of the resource, passed to Gson when records of this type are read back or
   * appended.
   */
  private Class resourceClass;

  protected IDownloadListener<T> listener;

  /**
   * Stays null unless downloadAsObservable is called, and the notify methods skip it while it is
   * null.
   */
  private PublishSubject<T> subject;

  public AbsResourceDownload(T resource) {
    this.resource = resource;
    this.resourceClass = resource.getClass();
  }

  public void setListener(IDownloadListener<T> listener) {
    this.listener = listener;
  }

  private boolean isDownloadUrlEmpty() {
    return TextUtils.isEmpty(this.resource.downloadUrl());
  }

  public void start() {
    // The toast is only a warning. download() still runs: it reports success if no update is
    // needed, and otherwise fails on the empty URL.
    AppContext.toastIfConditionMet(this::isDownloadUrlEmpty, this.resource.type() + "资源(id:" + this.resource.id()
            + ")下载链接为null");
    download(this.resource.downloadUrl());
  }

  public Observable<T> downloadAsObservable() {
    this.subject = PublishSubject.create();
    // autoConnect(0) connects at once, and replay buffers what is emitted. So a result emitted
    // synchronously inside start(), such as the no-update success, still reaches a subscriber who
    // subscribes after this method returns. The subject must exist before start() runs.
    Observable<T> result = this.subject.replay().autoConnect(0);
    start();
    return result;
  }

  @Override
  public boolean canUpdate(T resource) {
    // isResourceReady also deletes the file and its record when the stored md5 no longer matches,
    // so this check can change what is on disk.
    if (!ResourceManager.isResourceReady(resource)) {
      // 文件不存在，需要下载
      return true;
    }
    // 本地的资源
    List<T> localResources = loadLocalResources();
    if (CollectionUtil.isEmpty(localResources)) {
      // 文件存在，但是本地记录为空
      return true;
    }
    T localResource = null;
    for (T item : localResources) {
      if (item.id() == resource.id()) {
        localResource = item;
        break;
      }
    }
    if (localResource == null) {
      return true;
    }
    // An update is needed only when the stored record for this id has a different md5. The
    // comparison here is case-sensitive.
    return !localResource.md5().equals(resource.md5());
  }

  @Override
  public void download(@NonNull String downloadUrl) {
    // Nothing to fetch, so listeners get an immediate success without any network call.
    if (!canUpdate(resource)) {
      AppLogger.info(resource + "can not update");

      notifySuccess();
      return;
    }
    if (TextUtils.isEmpty(downloadUrl)) {
      AppLogger.error("downloadUrl is empty");
      Throwable e = new IllegalArgumentException("Download url is empty");
      notifyFailed(e);
      return;
    }
    AppLogger.info(resource + "start download...");
    String fileSavePath = buildSavePath(downloadUrl);
    //先删除已经存在的文件
    FileUtils.delete(getResourcePath());

    AppLogger.info("downloadUrl = " + downloadUrl + ",savePath = " + fileSavePath);
    Downloader.create(downloadUrl)
        .savePath(fileSavePath).build()
        .listener(this).start();
  }

  @Override
  public int unzip(File src, File target) {
    try {
      // The extracted count is returned. Any throwable yields 0, which TemplateDownload treats as
      // an invalid zip.
      return FileUtils.unzip(src, target);
    } catch (Throwable e) {
      e.printStackTrace();
      AppLogger.error(Log.getStackTraceString(e));
      return 0;
    }
  }

  @Override
  public boolean verify(File file, @NonNull String target) {
    // False when the file is missing or the expected md5 is empty, otherwise an exact string match
    // against FileUtils.getFileMd5.
    return file.exists() && !TextUtils.isEmpty(target)
            && target.equals(FileUtils.getFileMd5(file));
  }

  @Override
  public void persist(T resource) {
    // Appends the record to the list stored under key_res_<type>, which loadLocalResources and
    // canUpdate read back later.
    GsonListStore.addToList(ResourceManager.buildResKey(getResType()),
        resource, this.resourceClass);
  }

  // region 下载回调

  @Override
  public void onTaskSuccess(DownloadTask task) {
    // The base class only logs success. Each subclass must call notifySuccess or notifyFailed
    // itself, or no one is told.
    AppLogger.info("onTaskSuccess...");
  }

  @Override
  public void onTaskFailed(DownloadTask task, Throwable e) {
    AppLogger.info("onTaskFailed..." + Log.getStackTraceString(e));
    notifyFailed(e);
  }

  @Override
  public void onProgress(DownloadTask task, float progress) {
    AppLogger.info("onProgress..." + progress);
    if (this.listener != null) {
      this.listener.onProgress(this.resource, progress);
    }
  }

  // endregion

  protected void notifySuccess() {
    if (this.listener != null) {
      listener.onDownloadSuccess(resource);
    }
    if (this.subject != null) {
      this.subject.onNext(resource);
      // After onComplete a PublishSubject ignores further events, so an observable download
      // finishes at most once.
      this.subject.onComplete();
    }
  }

  protected void notifyFailed(Throwable e) {
    if (this.listener != null) {
      listener.onDownloadFailed(resource, e);
    }
    if (this.subject != null) {
      this.subject.onError(e);
    }
  }

  protected List<T> loadLocalResources() {
    return ResourceManager.loadResources(getResType(),
        resourceClass);
  }

  protected String getResourceDir() {
    return ResourceManager.getResourceDir(getResType()).getAbsolutePath();
  }

  protected String buildSavePath(@NonNull String downloadUrl) {
    // The file name is the text after the last '/', so "a/b.zip" gives "b.zip". A URL ending in
    // '/' gives an empty name, which falls back to the current time in milliseconds.
    String name = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);
    if (TextUtils.isEmpty(name)) {
      name = String.valueOf(System.currentTimeMillis());
    }

    return getResourceDir() + File.separator + name;
  }

  @NonNull
  protected String getResourcePath() {
    return getResourceDir() + File.separator + resource.fileName();
  }

  @NonNull
  protected @ResType
  final String getResType() {
    return resource.type();
  }


  /**
   * Callbacks for a plain (non-Rx) consumer. Progress values come straight from the Downloader.
   */
  public interface IDownloadListener<T> {

    void onDownloadSuccess(T resource);

    void onDownloadFailed(T resource, Throwable e);

    void onProgress(T resource, float progress);

  }

}
