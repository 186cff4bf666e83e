/*
 * Handles a completed template download with stricter ordering than the other downloaders. The
 * zip's md5 is checked first, and only a matching zip is unzipped. Success requires both the md5
 * match and an unzip count above zero, and only then is the record persisted. The zip is always
 * deleted, the target is deleted on failure, and the listeners are notified last, after cleanup,
 * with the collected failure message.
 */
package com.gallavik.pin.module.edit.poster.element;

import com.draratro.android.download.DownloadTask;
import com.draratro.android.log.AppLogger;
import com.gallavik.pin.module.edit.poster.pojo.Template;

import java.io.File;

/**
 * Description: 模板下载
 */

public class TemplateDownload extends AbsResourceDownload<Template> {

    public TemplateDownload(Template resource) {
        super(resource);
    }

    // region 下载回调

    @Override
    public void onTaskSuccess(DownloadTask task) {
        super.onTaskSuccess(task);
        String zipPath = buildSavePath(this.resource.downloadUrl());
        File srcFile = new File(zipPath);

        File targetFile = new File(getResourcePath());
        AppLogger.info("targetFile = " + targetFile.getAbsoluteFile());

        // 验证，这里验证zip的md5
        String fail = "";
        boolean success = false;
        boolean verifySuccess = verify(srcFile, this.resource.md5());
        if (verifySuccess) {
            AppLogger.info("file md5 verify successful");
            // 解压zip
            success = unzip(srcFile, targetFile) > 0;
            if (success) {
                // 保存记录
                persist(this.resource);
            } else {
                // This message is not logged here; it reaches callers only through the exception
                // passed to notifyFailed.
                fail = "template:" + this.resource.id() + ", " + "invalid zip file:" + srcFile;
            }
        } else {
            fail = "template:" + this.resource.id() + ", " + "file md5 verify failure";
            AppLogger.error(fail);
        }

        // 删除zip文件
        if (srcFile.exists()) {
            boolean deleted = srcFile.delete();
            AppLogger.info(srcFile.getAbsolutePath() + " deleted result = " + deleted);
        }

        // Removing the target on failure keeps isResourceReady from treating a half-built template
        // as present.
        if (!success) {
            // 删除无用文件
            targetFile.delete();
        }

        // 通知上层业务
        if (!success) {
            notifyFailed(new Exception(fail));
        } else {
            notifySuccess();
        }
    }

    // endregion
}
