/*
 * Downloads one filter's resource file and accepts it only when its MD5 matches the filter's
 * expected value. On a match it persists the filter and then notifies the listener of success.
 */
package com.gallavik.pin.module.edit.poster.filter;

import androidx.annotation.NonNull;

import com.weltezo.android.util.FileUtils;
import com.draratro.android.download.DownloadTask;
import com.draratro.android.log.AppLogger;
import com.gallavik.pin.module.edit.poster.element.AbsResourceDownload;
import com.gallavik.pin.module.edit.poster.filter.pojo.PhotoFilter;

import java.io.File;

public class PhotoFilterDownload extends AbsResourceDownload<PhotoFilter> {

  public PhotoFilterDownload(PhotoFilter filter) {
    super(filter);
  }

  @Override
  public void onTaskSuccess(DownloadTask task) {
    super.onTaskSuccess(task);
    // Built through buildSavePath, which depends only on the resource's file name.
    File file = new File(buildSavePath(resource.downloadUrl()));
    if (verify(file, resource.md5)) {
      AppLogger.info("file md5 verify successful");
      persist(resource);
      notifySuccess();
    } else {
      AppLogger.warn("file md5 verify failure, url:" + resource.downloadUrl() +
          ", file:" + file + ", expect:" + resource.md5 +
          ", actual:" + FileUtils.getFileMd5(file));
      // A file whose MD5 does not match is deleted, so it is not taken as ready, and reported to the
      // listener as a failed download.
      FileUtils.delete(file);
      notifyFailed(new Exception("file md5 verify failure," + file));
    }
  }

  @Override
  public void onTaskFailed(DownloadTask task, Throwable cause) {
    super.onTaskFailed(task, cause);
  }

  @Override
  protected String buildSavePath(@NonNull String url) {
    // Files go in the resource directory under the filter's own file name, whatever URL is passed
    // in.
    return getResourceDir() + File.separator + resource.fileName();
  }
}
