/*
 * Gives empty default bodies to the six DownloadListener callbacks it overrides, so an implementer
 * such as AbsResourceDownload overrides only the ones it needs.
 */
package com.gallavik.pin.module.edit.poster.element;

import com.draratro.android.download.DownloadListener;
import com.draratro.android.download.DownloadTask;

public interface DefaultDownloadListener extends DownloadListener {
  @Override
  default void onTaskStart(DownloadTask task) {

  }

  @Override
  default void onTaskStop(DownloadTask task) {

  }

  @Override
  default void onTaskPaused(DownloadTask task) {

  }

  @Override
  default void onTaskSuccess(DownloadTask task) {

  }

  @Override
  default void onTaskFailed(DownloadTask task, Throwable e) {

  }

  @Override
  default void onProgress(DownloadTask task, float progress) {

  }
}
