/*
 * Handles a completed font download. The zip is unzipped into the whole font directory rather than
 * to a single path. The md5 of the extracted file at the resource path is then checked. On a match
 * the record is persisted and success is reported. Otherwise that file is deleted and failure is
 * reported. The zip is removed afterwards in both cases.
 */
package com.gallavik.pin.module.edit.poster.element;

import com.weltezo.android.util.FileUtils;
import com.draratro.android.download.DownloadTask;
import com.draratro.android.log.AppLogger;
import com.gallavik.pin.module.text.pojo.TextFont;

import java.io.File;

/**
 * Description: 字体下载管理器
 */

public class TextFontDownload extends AbsResourceDownload<TextFont> {

  public TextFontDownload(TextFont resource) {
    super(resource);
  }

  // region 下载回调

  @Override
  public void onTaskSuccess(DownloadTask task) {
    super.onTaskSuccess(task);
    String zipPath = buildSavePath(this.resource.downloadUrl());
    File srcFile = new File(zipPath);

    // 解压文件
    File resPath = new File(getResourceDir());
    // The target is the type directory, so the archive must contain an entry named as
    // resource.fileName() for the check below to find it.
    unzip(srcFile, resPath);

    // 验证
    File file = new File(getResourcePath());
    // Unlike the template and saying downloaders, the md5 is checked against the extracted font,
    // not the zip.
    boolean verified = verify(file, this.resource.md5());
    if (verified) {
      AppLogger.info("file md5 verify successful");

      // 保存记录
      persist(this.resource);
      // 通知上层业务
      notifySuccess();
    } else {
      AppLogger.error("file md5 verify failure");
      // 删除解压出的文件, 否则资源会被当作已存在
      FileUtils.delete(file);
      notifyFailed(new Exception("file md5 verify failure"));
    }

    // 删除zip文件
    if (srcFile.exists()) {
      boolean deleted = srcFile.delete();
      AppLogger.info(srcFile.getAbsolutePath() + " deleted result = " + deleted);
    }
  }

  @Override
  public void onTaskFailed(DownloadTask task, Throwable e) {
    // Only delegates, which behaves the same as not overriding.
    super.onTaskFailed(task, e);
  }

  // endregion
}
