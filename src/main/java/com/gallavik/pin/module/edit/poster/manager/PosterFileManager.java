/*
 * Builds, and creates on demand, the directories and files used for posters. Storage is an
 * app-specific external files directory named "tuding", or the same name under internal files when
 * external storage is unavailable. Below it is one root per logged-in user id, or "temp" when
 * logged out, and below that one directory per draft. Each draft directory holds the draft cache,
 * upload info, preview and original image. Getters create missing directories and empty files as a
 * side effect and return null when creation fails; exported images go to the public Pictures
 * directory instead.
 */
package com.gallavik.pin.module.edit.poster.manager;

import android.os.Environment;

import com.weltezo.android.manager.UserSession;
import com.weltezo.android.util.FileUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;

import java.io.File;

/**
 * @des 海报相关文件路径管理
 *
 */
public class PosterFileManager {
    private static PosterFileManager instance;

    private PosterFileManager() {

    }

    /**
     * Creates the instance on the first call, using a null check with no synchronization.
     */
    public static PosterFileManager getInstance() {
        if (instance == null) {
            instance = new PosterFileManager();
        }

        return instance;
    }

    /**
     * Throws IllegalArgumentException for a null id; for example, id 42 gives "tuding_42".
     */
    private String draftFileName(Long draftId) {
        if (draftId == null ) {
            throw new IllegalArgumentException("Id can not be null");
        }
        return "tuding" + "_" + draftId;
    }

    /**
     * A null id throws instead of returning null; a null return only means no root directory could
     * be made.
     */
    public File getDraftDir(Long draftId) {
        if (draftId == null ) {
            throw new IllegalArgumentException("Id can not be null");
        }
        File rootDir = getRootDir();
        if (rootDir == null) {
            return null;
        }
        File draftDir = new File(rootDir, draftFileName(draftId));
        FileUtils.ensureDir(draftDir);
        return draftDir;
    }

    /**
     * The root depends on login state at call time, so the same draft id maps to a different
     * directory for each user and for the logged-out "temp" root. For example, user 1001 gives
     * storage/1001.
     */
    public File getRootDir() {
        File storageDir = getStorageDir();
        if (storageDir == null) {
            return null;
        }

        String dir = "";

        UserSession userSession = UserSession.getInstance();
        if (userSession.isLoggedIn()) {
            dir += String.valueOf(userSession.getUserId());
        } else {
            dir = "temp";
        }

        File rootDir = new File(storageDir, dir);
        if (FileUtils.ensureDir(rootDir)) {
            return rootDir;
        }

        return null;
    }

    /**
     * Falls back to internal storage when external storage is unavailable or getExternalFilesDir
     * returns null. It returns null only when the chosen directory cannot be created.
     */
    public File getStorageDir() {
        File externalFilesDir = null;
        if (FileUtils.isExternalStorageAvailable()) {
            externalFilesDir = AppContext.getContext().getExternalFilesDir("tuding");
        }
        if (externalFilesDir == null) {
            AppLogger.debug("getExternalFilesDir return null");
            externalFilesDir = new File(AppContext.getContext().getFilesDir(), "tuding");
        }

        if (FileUtils.ensureDir(externalFilesDir)) {
            return externalFilesDir;
        }

        return null;
    }

    /**
     * Deletes the current root with every draft under it. It returns true in every case, including
     * when no root could be resolved.
     */
    public boolean clearAll() {
        File rootDir = getRootDir();
        if (rootDir == null) {
            return true;
        }
        FileUtils.delete(rootDir);

        return true;
    }

    /**
     * Creates an empty poster_draft.cache when it is missing, so callers that test whether a draft
     * exists must check the length and not only exists().
     */
    public File getDraftFile(Long id) {
        return getFileInDraftDir(id,"poster_draft.cache");
    }

    private File getFileInDraftDir(Long id, String fileName) {
        File  posterDir = getDraftDir(id);
        if (posterDir == null) {
            return null;
        }

        File infoFile = new File(posterDir, fileName);
        if (FileUtils.ensureFile(infoFile)) {
            return infoFile;
        }

        return null;
    }

    /**
     * Same pattern as the draft cache: the upload info file is created empty if missing, and null
     * is returned when the draft directory or file cannot be made.
     */
    public File getUploadInfoFile(Long id) {
        File  posterDir = getDraftDir(id);
        if (posterDir == null) {
            return null;
        }

        File infoFile = new File(posterDir, "posterUploadInfo.cache");

        if (FileUtils.ensureFile(infoFile)) {
            return infoFile;
        }

        return null;
    }

    public File getPicturesDir() {
        File publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File appDir = new File(publicDir, "tuding");
        FileUtils.ensureDir(appDir);
        return appDir;
    }

    /**
     * Example: id 7 gives tuding7.jpg in the public Pictures directory, with no underscore, unlike
     * the draft directory names.
     */
    public File getExportedImage(Long id) {
        File appDir = getPicturesDir();
        File exportFile = new File(appDir, "tuding" + id + ".jpg");
        if (FileUtils.ensureFile(exportFile)) {
            return exportFile;
        }
        return null;
    }

    public File getPreviewFile(Long id) {
        File posterDir = getDraftDir(id);
        File preview = new File(posterDir, "preview.jpg");
        if (FileUtils.ensureFile(preview)) {
            return preview;
        }
        return null;
    }

    /**
     * Example: id 7 gives tuding_original_7.jpg inside the draft directory tuding_7.
     */
    public File getOriginalFile(Long id) {
        File posterDir = getDraftDir(id);
        File original = new File(posterDir, "tuding_original" + "_" +  id + ".jpg");
        if (FileUtils.ensureFile(original)) {
            return original;
        }
        return null;
    }
}
