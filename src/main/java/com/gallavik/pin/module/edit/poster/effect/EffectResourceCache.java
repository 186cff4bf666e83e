/*
 * Manages the unpacked image-cover resources under files/image_cover. Each effect id has its own
 * folder holding image.<suffix> and a lut folder with lut_1.png, lut_2.png and so on.
 * unzipFromAssets copies image_cover.zip from assets beside that folder and extracts it, and
 * hasCache tells whether anything is present. isImageValid and isLutValid check that an effect's
 * files exist and match the md5 values in its ImageCoverEffectConfig, deleting a folder that
 * fails. getImagePath and getLutPaths build the same paths without checking.
 */
package com.gallavik.pin.module.edit.poster.effect;

import android.text.TextUtils;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.util.FileUtils;
import com.draratro.android.app.AppContext;
import com.gallavik.pin.module.edit.poster.filter.pojo.PhotoFilter;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EffectResourceCache {

    private static EffectResourceCache instance;

    public static EffectResourceCache getInstance() {
        if (instance == null) {
            instance = new EffectResourceCache();
        }
        return instance;
    }

    public boolean isImageValid(Effect effect) {
        if (effect == null || effect.id <= 0) {
            return false;
        }
        if (!(effect.effectConfig instanceof ImageCoverEffectConfig)) {
            return false;
        }
        String rootDir = getRootDir();
        if (!FileUtils.isDirExists(rootDir)) {
            return false;
        }
        // For effect id 4 with suffix png, the file checked is <root>/4/image.png.
        String targetDir = rootDir + File.separator + effect.id;
        if (!FileUtils.isDirExists(targetDir)) {
            return false;
        }
        File picFile = new File(targetDir, "image." + ((ImageCoverEffectConfig) effect.effectConfig).photoSuffixName);
        if (!FileUtils.isFileExists(picFile)) {
            return false;
        }
        ImageCoverEffectConfig config = (ImageCoverEffectConfig) effect.effectConfig;
        // An empty md5 skips the hash check. A mismatch deletes the whole effect folder, including
        // its lut subfolder.
        if (!TextUtils.isEmpty(config.md5)) {
            if (!config.md5.equals(FileUtils.getFileMd5(picFile))) {
                FileUtils.delete(targetDir);
                return false;
            }
        }
        return true;
    }

    public boolean isLutValid(Effect effect) {
        if (effect == null || effect.id <= 0) {
            return false;
        }
        if (!(effect.effectConfig instanceof ImageCoverEffectConfig)) {
            // 非图片覆盖类效果无需校验 lut
            return true;
        }
        String rootDir = getRootDir();
        if (!FileUtils.isDirExists(rootDir)) {
            return false;
        }
        String targetDir = rootDir + File.separator + effect.id + File.separator + "lut";
        if (!FileUtils.isDirExists(targetDir)) {
            return false;
        }
        List<PhotoFilter> photoFilters = ((ImageCoverEffectConfig) effect.effectConfig).photoFilterList;
        // With no filters no lut files are needed, so the effect passes once the lut folder
        // exists.
        if (CollectionUtil.isEmpty(photoFilters)) {
            return true;
        }
        // Filter i, counted from 0, maps to lut_(i+1).png, so two filters need lut_1.png and
        // lut_2.png. A missing or mismatched file deletes only the lut folder, not the effect
        // folder.
        for (int i = 0, count = photoFilters.size(); i < count; i++) {
            File lutFile = new File(targetDir, "lut_" + (i + 1) + ".png");
            if (!FileUtils.isFileExists(lutFile)) {
                FileUtils.delete(targetDir);
                return false;
            }
            PhotoFilter photoFilter = photoFilters.get(i);
            if (!TextUtils.isEmpty(photoFilter.md5)) {
                if (!photoFilter.md5.equals(FileUtils.getFileMd5(lutFile))) {
                    FileUtils.delete(targetDir);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Casts without checking, so it suits only effects whose config is an ImageCoverEffectConfig.
     */
    public String getImagePath(Effect effect) {
        String targetDir = getRootDir() + File.separator + effect.id;
        return targetDir + File.separator + "image." + ((ImageCoverEffectConfig) effect.effectConfig).photoSuffixName;
    }

    /**
     * Returns an empty list for other configs or when there are no filters. The numbering matches
     * isLutValid.
     */
    public List<String> getLutPaths(Effect effect) {
        List<String> paths = new ArrayList<>();
        String targetDir = getRootDir() + File.separator + effect.id + File.separator + "lut";
        if (effect.effectConfig instanceof ImageCoverEffectConfig) {
            ImageCoverEffectConfig config = (ImageCoverEffectConfig) effect.effectConfig;
            if (!CollectionUtil.isEmpty(config.photoFilterList)) {
                for (int i = 0; i < config.photoFilterList.size(); i++) {
                    paths.add(targetDir + File.separator + "lut_" + (i + 1) + ".png");
                }
            }
        }
        return paths;
    }

    public String getRootDir() {
        File imageCoverDir = new File(AppContext.getContext().getFilesDir(), "image_cover");
        // Every call passes through ensureDir before returning the path.
        FileUtils.ensureDir(imageCoverDir);
        return imageCoverDir.getPath();
    }

    public boolean hasCache() {
        String cacheDir = getRootDir();
        File rootDir = new File(cacheDir);
        // A non-directory at this path is deleted. An existing but empty folder also counts as no
        // cache.
        if (rootDir.isDirectory()) {
            File[] files = rootDir.listFiles();
            if (files != null && files.length > 0) {
                return true;
            }
        } else {
            FileUtils.delete(cacheDir);
        }
        return false;
    }

    public Observable<String> unzipFromAssets() {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                File rootDir = new File(getRootDir());
                // The zip goes into the parent of image_cover, the app files directory, and is
                // extracted there. Its entries must therefore start with image_cover/ to land
                // under getRootDir().
                String zipPath = rootDir.getParent() + File.separator + "image_cover.zip";
                // A zip left from an earlier run is removed before copying, and the new copy is
                // removed after extracting.
                FileUtils.delete(zipPath);
                boolean result = FileUtils.copyAsset(AppContext.getContext(), "image_cover.zip", zipPath);
                if (result) {
                    String unzipToPath = rootDir.getParent();
                    FileUtils.unzip(new File(zipPath), new File(unzipToPath));
                    FileUtils.delete(zipPath);
                    // Emits the extraction folder, which is the files directory, not getRootDir().
                    // The work runs on the io scheduler and results arrive on the main thread.
                    e.onNext(unzipToPath);
                    e.onComplete();
                } else {
                    e.onError(new Throwable("Copy zip from assets error"));
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

}
