/*
 * Looks up sticker packages in the list ResourceManager stores under "sticker" and maps a package
 * to its file in the sticker resource directory. It also reads a package's cached sticker list
 * from shared preferences and starts package downloads through StickerPackageDownloader.
 * isPackageDownloaded and getPackagePath both look the package up first, so an id absent from the
 * stored list reads as not downloaded and gets a null path.
 */
package com.gallavik.pin.module.edit.poster.manager;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.au.utils.collection.CollectionUtil;
import com.evroza.android.poster.iface.IStickerManager;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.SpUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.utils.GsonListStore;
import com.gallavik.pin.module.edit.poster.element.ResourceManager;
import com.gallavik.pin.module.edit.poster.pojo.Sticker;
import com.gallavik.pin.module.edit.poster.pojo.StickerPackage;
import com.gallavik.pin.module.edit.poster.sticker.StickerPackageDownloader;

import io.reactivex.Observable;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class StickerManager implements IStickerManager {

    private StickerManager() {

    }

    private static class StickerManagerHolder {
        private static StickerManager instance = new StickerManager();
    }

    public static StickerManager getInstance() {
        return StickerManagerHolder.instance;
    }

    public boolean isPackageDownloaded(int packageId) {
        StickerPackage stickerPackage = findPackage(packageId);
        if (stickerPackage == null) {
            return false;
        }
        String path = getPackageFilePath(stickerPackage);
        return FileUtils.exists(path);
    }

    @Nullable
    private StickerPackage findPackage(int packageId) {
        List<StickerPackage> packageList = ResourceManager.loadResources(
                "sticker", StickerPackage.class);
        if (CollectionUtil.isEmpty(packageList)) {
            return null;
        }
        for (StickerPackage pkg : packageList) {
            if (pkg.packageId == packageId) {
                return pkg;
            }
        }
        return null;
    }

    public String getPackagePath(int packageId) {
        StickerPackage stickerPackage = findPackage(packageId);
        if (stickerPackage == null) {
            return null;
        }
        return getPackageFilePath(stickerPackage);
    }

    /**
     * Only builds the path from the sticker directory and the package's fileName(); it does not
     * check that the file exists.
     */
    public String getPackageFilePath(@NonNull StickerPackage stickerPackage) {
        File fontDir = ResourceManager.getResourceDir("sticker");
        return fontDir.getAbsolutePath() + File.separator + stickerPackage.fileName();
    }

    /**
     * A missing or empty preference value gives Collections.emptyList(), which is immutable, so
     * callers must not add to the result.
     */
    public List<Sticker> loadStickers(int packageId) {
        String json = SpUtils.getString(AppContext.getContext(), getStickerCacheKey(packageId));
        if (TextUtils.isEmpty(json)) {
            return Collections.emptyList();
        }

        return GsonListStore.readList(json, Sticker.class);
    }

    /**
     * The key is ResourceManager's key for "sticker" followed by an underscore and the id; for
     * example, package 12 ends in "_12". loadStickers reads its JSON under this key.
     */
    public String getStickerCacheKey(int packageId) {
        return ResourceManager.buildResKey("sticker") + "_" + packageId;
    }

    /**
     * Each call creates a new downloader; what the observable emits and when is decided by
     * StickerPackageDownloader.
     */
    public Observable<StickerPackage> downloadPackage(@NonNull StickerPackage stickerPackage) {
        StickerPackageDownloader downloader = new StickerPackageDownloader(stickerPackage);
        return downloader.downloadAsObservable();
    }

    @Override
    public String getStickerUrl(int packageId, int stickerId) {
        return null;
    }
}
