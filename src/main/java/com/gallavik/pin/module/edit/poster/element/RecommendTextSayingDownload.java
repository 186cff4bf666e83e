/*
 * Handles a completed recommended text-saying download. The archive is unzipped to the resource
 * path, and then the md5 of the zip itself, not of the extracted files, is checked. On a match the
 * record is persisted and success is reported. Otherwise the extracted output is deleted and
 * failure is reported. The zip is deleted in both cases.
 */
package com.gallavik.pin.module.edit.poster.element;

import com.weltezo.android.util.FileUtils;
import com.draratro.android.download.DownloadTask;
import com.draratro.android.log.AppLogger;
import com.gallavik.pin.module.edit.poster.pojo.RecommendTextSaying;

import java.io.File;

public class RecommendTextSayingDownload extends
    AbsResourceDownload<RecommendTextSaying> {


  public RecommendTextSayingDownload(RecommendTextSaying resource) {
    super(resource);
  }

  // region 下载回调

  @Override
  public void onTaskSuccess(DownloadTask task) {
    super.onTaskSuccess(task);
    // The zip path is rebuilt with the same buildSavePath call that download() used for the save
    // path.
    String zipPath = buildSavePath(this.resource.downloadUrl());
    File srcFile = new File(zipPath);
    // 解压文件
    File file = new File(getResourcePath());
    // The unzip count is ignored here; only the md5 check decides the outcome.
    unzip(srcFile, file);
    AppLogger.info("targetFile = " + file.getAbsoluteFile());
    // 验证
    boolean verified = verify(srcFile, this.resource.md5());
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


  // endregion
}
