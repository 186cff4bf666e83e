/*
 * Handles a finished sticker package download. It checks the saved zip against the package's md5
 * and unpacks it into the resource path. It then stores a copy of the package record pointing at
 * its local file, gives each sticker a local file path, caches the sticker list as JSON in shared
 * preferences and reports success. A failed check reports failure instead, and the zip is removed
 * afterwards either way.
 */
package com.gallavik.pin.module.edit.poster.sticker;

import androidx.annotation.NonNull;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.util.SpUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.download.DownloadTask;
import com.draratro.android.log.AppLogger;
import com.draratro.android.utils.GsonListStore;
import com.gallavik.pin.module.edit.poster.element.AbsResourceDownload;
import com.gallavik.pin.module.edit.poster.manager.StickerManager;
import com.gallavik.pin.module.edit.poster.pojo.Sticker;
import com.gallavik.pin.module.edit.poster.pojo.StickerPackage;

import java.io.File;

public class StickerPackageDownloader extends AbsResourceDownload<StickerPackage> {

    public StickerPackageDownloader(StickerPackage resource) {
        super(resource);
    }

    @Override
    public void onTaskSuccess(DownloadTask task) {
        super.onTaskSuccess(task);
        // The zip is looked up at the save path built from the package's resource URL.
        String zipFileSavePath = buildSavePath(resource.resUrl);
        File zipFile = new File(zipFileSavePath);
        if (verify(zipFile, resource.md5)) {
            AppLogger.debug("file md5 verify successful");
            // 解压缩
            unzip(zipFile, new File(getResourcePath()));
            // The persisted record is a fresh copy with only icon, md5, id and URL set, plus the
            // local path below; the sticker list is not part of it and is cached separately.
            StickerPackage newStickerPackage = copyStickerPackage(resource);
            newStickerPackage.localPath = StickerManager.getInstance().getPackageFilePath(resource);
            AppLogger.debug("newStickerPackage " + newStickerPackage);
            // 序列化
            persist(newStickerPackage);
            // 数据转换
            assignStickerLocalPaths(resource);
            // 序列化StickerList
            cacheStickerList(resource);
            // 将结果返回
            notifySuccess();
        } else {
            AppLogger.error("file md5 verify failure");
            notifyFailed(new Exception("file md5 verify failure"));
        }
        // This runs after both branches, so the archive is dropped on success and on a failed md5
        // check alike; the delete result is only logged.
        if (zipFile.exists()) {
            boolean result = zipFile.delete();
            AppLogger.debug(zipFile.getAbsolutePath() + " deleted result = " + result);
        }
    }

    private StickerPackage copyStickerPackage(@NonNull StickerPackage sticker) {
        StickerPackage newStickerPackage = new StickerPackage();
        newStickerPackage.icon = sticker.icon;
        newStickerPackage.md5 = sticker.md5;
        newStickerPackage.packageId = sticker.packageId;
        newStickerPackage.resUrl = sticker.resUrl;
        return newStickerPackage;
    }

    private void assignStickerLocalPaths(@NonNull StickerPackage sp) {
        if (CollectionUtil.isEmpty(sp.stickerList)) {
            return;
        }
        int packageId = sp.packageId;
        String packagePath = StickerManager.getInstance().getPackagePath(packageId);
        for (Sticker s : sp.stickerList) {
            // Example: package path "/p", packageId 7, stickerId 3 and file type "png" give
            // "/p/7-3.png", since the separator is "/" on Android.
            s.setLocalPath(packagePath + File.separator + packageId + "-" + s.stickerId + "." + s.fileType());
            AppLogger.debug(s.getLocalPath());
        }
    }

    private void cacheStickerList(@NonNull StickerPackage sp) {
        String spKey = StickerManager.getInstance().getStickerCacheKey(sp.packageId);
        AppLogger.debug("spKey = " + spKey);
        // An empty or null list writes nothing, leaving any earlier value under this key in place.
        if (!CollectionUtil.isEmpty(sp.stickerList)) {
            SpUtils.putString(AppContext.getContext(), spKey, GsonListStore.gson.toJson(sp.stickerList));
        }
    }
}
