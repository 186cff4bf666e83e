/*
 * Resolves fonts, stickers, filters and emotion-text images from files in one directory, falling
 * back to the shared FontResPackage when the directory lacks a resource. Lookups go through a
 * name-to-path map built lazily on first use from the directory listing, keyed by file name up to
 * the first dot, so a resource name like "sticker_5" matches a file such as sticker_5.png. Fonts
 * consult the fallback first; stickers, filters and emotion text consult the directory first.
 */
package com.gallavik.pin.module.edit.poster;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.SparseArray;

import com.au.utils.collection.CollectionUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.evroza.android.filter.BitmapFilter;
import com.evroza.android.poster.iface.IResPackage;
import com.evroza.android.poster.model.TextData;
import com.weltezo.android.util.FileUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.evroza.android.tiltshift.BitmapUtils;
import com.gallavik.pin.module.text.emotion.EmotionTextManager;

import io.reactivex.Observable;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FileResPackage implements IResPackage {
    private File dir;
    /**
     * Shared singleton consulted when a lookup here fails; for fonts it is asked before the
     * directory.
     */
    private final IResPackage fallback = FontResPackage.getInstance();

    public FileResPackage(File dir) {
        this.dir = dir;
    }

    @Override
    public Typeface getFont(int fontId) {
        try {
            Typeface typeface = null;
            if (fallback != null) {
                typeface = fallback.getFont(fontId);
                if (typeface != null) {
                    return typeface;
                }
            }
            // Reached only when the fallback has no font for this id; for example, id 3 looks up
            // the file indexed as font_3.
            String path = findPath(String.format("%s%d", "font_", fontId));
            if (FileUtils.exists(path)) {
                typeface = Typeface.createFromFile(new File(path));
            }
            return typeface;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    @Override
    public String getStickerUrl(int stickerId) {
        String path = findPath(String.format("%s%d", "sticker_", stickerId));
        if (FileUtils.exists(path)) {
            return path;
        }
        return fallback != null ? fallback.getStickerUrl(stickerId) : null;
    }

    @Override
    public Observable<GPUImageFilter> getFilter(int filterId, String userPath) {
        String path = findPath(String.format("%s%d", "filter_", filterId));
        if (FileUtils.exists(path)) {
            // The pool is fetched now, but the bitmap is decoded only when the returned Observable
            // is subscribed, on the subscriber's thread.
            BitmapPool bp = Glide.get(AppContext.getContext()).getBitmapPool();
            return Observable.fromCallable(() -> createFilter(bp, path));
        }
        return fallback != null ? fallback.getFilter(filterId, userPath) : null;
    }

    private static GPUImageFilter createFilter(BitmapPool bp, String path) throws Exception {
        return new BitmapFilter(BitmapUtils.decodeWithPool(bp, path), true);
    }

    // Returns the file path for a resource name, or "" when the directory has none.
    private String findPath(String name) {
        scanFiles();
        String path = pathMap.get(name);
        return path == null ? "" : path;
    }

    /**
     * Null until the first scan; after that it is never rebuilt, so files added to the directory
     * later are not seen.
     */
    private Map<String, String> pathMap;

    // Indexes the directory once, keyed by file name without extension.
    private void scanFiles() {
        if (pathMap != null) {
            return;
        }

        pathMap = new HashMap<>();
        File[] files = dir.listFiles();
        // A failed listing leaves an empty but non-null map, so every later lookup misses and no
        // rescan happens.
        if (files == null) {
            AppLogger.warn("mDir = " + dir.getAbsolutePath() + ", files empty");
            return;
        }
        AppLogger.debug("mDir = " + dir.getAbsolutePath());
        for (File file : files) {
            String name = file.getName();
            int index = name.indexOf(".");
            // No dot, or a leading dot, keeps the whole name: "font_3.ttf" becomes "font_3",
            // ".nomedia" stays ".nomedia", and "a.b.png" becomes "a".
            if (index <= 0) {
                index = name.length();
            }

            name = name.substring(0, index);
            // Files that share a stem overwrite each other, and the one listed last wins.
            pathMap.put(name, file.getAbsolutePath());
        }
    }

    @Override
    public IResPackage createSentenceResPackage(int id) {
        // Sentence packages always come from the fallback, which builds a new FileResPackage over
        // its own directory.
        return fallback.createSentenceResPackage(id);
    }

    private List<String> findEmotionTextPaths(int emotionId) {
        scanFiles();

        final List<String> result = new ArrayList<>();
        for (Map.Entry<String, String> entry : pathMap.entrySet()) {
            // Matches keys such as "emotionText_7_0" for id 7; the trailing underscore keeps id 7
            // from matching "emotionText_70_...".
            if (entry.getKey().startsWith(String.format(Locale.CHINA, "%s%d_", "emotionText_", emotionId))) {
                result.add(entry.getValue());
            }
        }
        AppLogger.debug("getEmotionTextPath id =  " + emotionId + ", image size " + result.size());
        // When no files here match, the paths come from the fallback's emotion-text lookup
        // instead.
        return result.size() == 0 ? FontResPackage.getInstance().getEmotionTextPaths(emotionId) : result;
    }

    @Override
    public SpannableStringBuilder createEmotionText(boolean afterText, String text, List<TextData.EmotionTextMap> emotionTextMap) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        if (TextUtils.isEmpty(text) || CollectionUtil.isEmpty(emotionTextMap)) {
            return ssb;
        }

        // Maps each emotion id to its image paths; SparseArray.append replaces an earlier entry
        // when an id repeats.
        SparseArray<List<String>> emotionTextMapCache = new SparseArray<>();
        for (TextData.EmotionTextMap map : emotionTextMap) {
            List<String> paths = findEmotionTextPaths(map.id);
            emotionTextMapCache.append(map.id, paths);
        }

        return EmotionTextManager.getInstance().applySpans(text, emotionTextMap, emotionTextMapCache, afterText);

    }
}
