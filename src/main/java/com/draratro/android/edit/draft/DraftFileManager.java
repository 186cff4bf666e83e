/*
 * Builds and prepares the on-disk folders and files that hold edit drafts, all under an
 * articleCache directory in the app's external files area, or in internal storage when that area
 * is unavailable. The draft body lives at articleCache/qx_<id>/draft.cache, while per-user upload
 * data lives at articleCache/<user id or temp>/qx_<id>/articleUploadInfo.cache. Each getter walks
 * down from getArticleCacheDir, making each missing folder on the way and replacing a plain file
 * that sits where a folder is expected. It returns null once a level cannot be prepared. Apart
 * from its lazily made single instance the class keeps no state, so every call recomputes paths
 * from the current storage and login state.
 */
package com.draratro.android.edit.draft;

import com.weltezo.android.manager.UserSession;
import com.weltezo.android.util.FileUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;

import java.io.File;
import java.io.IOException;

/**
 * 草稿文件管理器
 */
public class DraftFileManager {

    private static DraftFileManager instance;

    private DraftFileManager() {}

    public static DraftFileManager getInstance() {

        if (instance == null) {
            instance = new DraftFileManager();
        }

        return instance;
    }

    /**
     * Maps an id to its folder name, e.g. 42 becomes qx_42; the same name is used under both the
     * shared cache and the per-user cache.
     */
    private String draftDirName(Long draftId) {
        if (draftId == null) {
            throw new IllegalArgumentException("Id can not be null");
        }
        return "qx_" + draftId;
    }

    /**
     * Returns articleCache/qx_<id>, creating it when missing; a plain file at that path is deleted
     * and a folder made in its place. Null comes back only when the cache root is null or that
     * file cannot be deleted; in every other branch the path is returned, including when mkdir
     * returns false, so callers cannot rely on the folder existing.
     */
    public File getDraftDir(Long draftId) {

        if (draftId == null) {
            throw new IllegalArgumentException("Id can not be null");
        }

        File cacheDir = getArticleCacheDir();
        if (cacheDir == null) {
            return null;
        }

        File draftDir = new File(cacheDir, draftDirName(draftId));
        boolean exists = draftDir.exists();
        if (!exists) {
            boolean created = draftDir.mkdir();
            if (created) {
                return draftDir;
            }
        } else {
            if (!draftDir.isDirectory()) {
                boolean deleted = draftDir.delete();
                if (deleted) {
                    boolean created = draftDir.mkdir();
                    if (created) {
                        return draftDir;
                    }
                } else {
                    return null;
                }
            }
        }

        return draftDir;
    }

    /**
     * Same steps as getDraftDir, but rooted in the per-user folder, so the qx_<id> folder differs
     * for each logged-in account and for the logged-out temp folder.
     */
    public File getUserDraftDir(Long draftId) {

        if (draftId == null) {
            throw new IllegalArgumentException("Id can not be null");
        }

        File userCacheDir = getUserCacheDir();
        if (userCacheDir == null) {
            return null;
        }

        File draftDir = new File(userCacheDir, draftDirName(draftId));
        boolean exists = draftDir.exists();
        if (!exists) {
            boolean created = draftDir.mkdir();
            if (created) {
                return draftDir;
            }
        } else {
            if (!draftDir.isDirectory()) {
                boolean deleted = draftDir.delete();
                if (deleted) {
                    boolean created = draftDir.mkdir();
                    if (created) {
                        return draftDir;
                    }
                } else {
                    return null;
                }
            }
        }

        return draftDir;
    }


    /**
     * Stored under the per-user folder, so an upload record made by one account is not found after
     * switching to another.
     */
    public File getArticleUploadFile(Long draftId) {
        return getFileInUserDir(draftId, "articleUploadInfo.cache");
    }


    /**
     * Stored under the shared cache, not per user; DraftManager writes the draft's JSON here.
     */
    public File getDraftFile(Long draftId) {
        return getFileInDraftDir(draftId, "draft.cache");
    }

    /**
     * An existing file is returned as is. A directory at that path is removed first, which
     * File.delete only manages when it is empty, otherwise null is returned; after such a removal
     * the path comes back with no file created. When nothing exists the file is created, and null
     * results if createNewFile returns false or throws.
     */
    private File getFileInDraftDir(Long draftId, String draftFileName) {
        File draftDir = getDraftDir(draftId);
        if (draftDir == null) {
            return null;
        }

        File draftFile = new File(draftDir, draftFileName);
        boolean exists = draftFile.exists();
        if (exists) {
            if (draftFile.isDirectory()) {
                boolean deleted = draftFile.delete();
                if (!deleted) {
                    return null;
                }
            }
            return draftFile;
        }

        try {
            boolean created = draftFile.createNewFile();
            if (created) {
                return draftFile;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same rules as getFileInDraftDir, applied under getUserDraftDir.
     */
    private File getFileInUserDir(Long draftId, String draftFileName) {
        File draftDir = getUserDraftDir(draftId);
        if (draftDir == null) {
            return null;
        }

        File draftFile = new File(draftDir, draftFileName);
        boolean exists = draftFile.exists();
        if (exists) {
            if (draftFile.isDirectory()) {
                boolean deleted = draftFile.delete();
                if (!deleted) {
                    return null;
                }
            }
            return draftFile;
        }

        try {
            boolean created = draftFile.createNewFile();
            if (created) {
                return draftFile;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Prefers getExternalFilesDir("articleCache") when FileUtils reports external storage; falls
     * back to filesDir/articleCache when that check fails or the platform returns null, so the
     * location can change between calls if storage comes and goes.
     */
    public File getArticleCacheDir() {
        File cacheDirInDisk = null;
        if (FileUtils.isExternalStorageAvailable()) {
            cacheDirInDisk = AppContext.getContext().getExternalFilesDir(
                    "articleCache");
        }

        if (cacheDirInDisk == null) {
            AppLogger.info("getExternalFilesDir return null");
            cacheDirInDisk = new File(
                    AppContext.getContext().getFilesDir(), "articleCache");
        }


        // Makes sure the root is a folder: created when missing, a plain file replaced by a
        // folder; null only if that file will not delete.
        boolean exists = cacheDirInDisk.exists();
        if (!exists) {
            boolean created = cacheDirInDisk.mkdir();
            if (created) {
                return cacheDirInDisk;
            }
        } else {
            if (!cacheDirInDisk.isDirectory()) {
                boolean deleted = cacheDirInDisk.delete();
                if (deleted) {
                    boolean created = cacheDirInDisk.mkdir();
                    if (created) {
                        return cacheDirInDisk;
                    }
                } else {
                    return null;
                }
            }
        }

        return cacheDirInDisk;
    }

    /**
     * Chooses the folder name from the session at call time: the user id as text when logged in,
     * else temp. Drafts written before and after login therefore land in different folders.
     */
    public File getUserCacheDir() {
        File articleCacheDir = getArticleCacheDir();
        if (articleCacheDir == null) {
            return null;
        }

        String userDirName;
        if (UserSession.getInstance().isLoggedIn()) {
            userDirName = "" + UserSession.getInstance().getUserId();
        } else {
            userDirName = "temp";
        }

        File userCacheDir = new File(articleCacheDir, userDirName);

        boolean exists = userCacheDir.exists();
        if (!exists) {
            boolean created = userCacheDir.mkdir();
            if (created) {
                return userCacheDir;
            }
        } else {
            if (!userCacheDir.isDirectory()) {
                boolean deleted = userCacheDir.delete();
                if (deleted) {
                    boolean created = userCacheDir.mkdir();
                    if (created) {
                        return userCacheDir;
                    }
                } else {
                    return null;
                }
            }
        }

        return userCacheDir;
    }

    /**
     * Hands the current user's (or temp) folder to FileUtils.delete and reports true in every
     * case, including when no cache root could be found; getUserCacheDir may create the folder
     * just before it is removed.
     */
    public boolean clearUserCache() {
        File cacheDir = getUserCacheDir();
        if (cacheDir == null) {
            return true;
        }

        FileUtils.delete(cacheDir);
        return true;
    }
}
