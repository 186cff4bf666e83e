/*
 * Handles a finished emotion text resource package download. It first lets the base class handle
 * success, then unzips the cached archive into the resource directory and checks the archive
 * against the package md5. On a match it persists the package and reports success; otherwise it
 * reports failure.
 */
package com.gallavik.pin.module.text.emotion;

import com.draratro.android.download.DownloadTask;
import com.draratro.android.log.AppLogger;
import com.gallavik.pin.module.edit.poster.element.AbsResourceDownload;
import com.gallavik.pin.module.text.pojo.EmotionTextResPackage;

import java.io.File;

/**
 * 情绪字资源包下载器
 */
public class EmotionTextDownloadTask extends AbsResourceDownload<EmotionTextResPackage> {

    public EmotionTextDownloadTask(EmotionTextResPackage resource) {
        super(resource);
    }

    @Override
    public void onTaskSuccess(DownloadTask task) {
        super.onTaskSuccess(task);

        final File cachePackageFile = new File(buildSavePath(resource.downloadUrl()));
        unzip(cachePackageFile, new File(getResourcePath()));
        // The md5 is checked on the archive after unzipping. Either way, the archive is removed at
        // the end of this method.
        boolean verify = verify(cachePackageFile, resource.md5());
        if (verify) {
            AppLogger.info("file md5 verify successful");
            persist(resource);
            notifySuccess();
        } else {
            AppLogger.error("file md5 verify failure");
            notifyFailed(new Exception("file md5 verify failure"));
        }

        if (cachePackageFile.exists()) {
            boolean deleteResult = cachePackageFile.delete();
            AppLogger.info(cachePackageFile.getAbsolutePath() + " deleted result = " + deleteResult);
        }

    }

}
