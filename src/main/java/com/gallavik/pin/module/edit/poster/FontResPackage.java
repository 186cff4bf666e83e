/*
 * Supplies fonts, filters and emotion-text images from app-wide sources: fonts bundled in assets
 * as listed by fonts/meta.json, or downloaded files tracked by ResourceManager. A single instance
 * is created lazily through the holder class, and its constructor reads the font list once. It
 * serves as the fallback for FileResPackage, and in turn creates FileResPackage instances for
 * sentence resources.
 */
package com.gallavik.pin.module.edit.poster;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.SparseArray;

import com.au.utils.collection.CollectionUtil;
import com.google.gson.reflect.TypeToken;
import com.evroza.android.poster.iface.IResPackage;
import com.evroza.android.poster.model.TextData;
import com.weltezo.android.util.FileUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.utils.GsonListStore;
import com.gallavik.pin.module.edit.poster.element.ResourceManager;
import com.gallavik.pin.module.edit.poster.manager.FilterManager;
import com.gallavik.pin.module.text.emotion.EmotionTextManager;
import com.gallavik.pin.module.text.pojo.EmotionText;
import com.gallavik.pin.module.text.pojo.TextFont;

import io.reactivex.Observable;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

public class FontResPackage implements IResPackage {

    /**
     * Maps a font id to its asset file name under fonts/, filled once from meta.json.
     */
    private final SparseArray<String> fontNames = new SparseArray<>();

    /**
     * The JVM initialises this holder on the first getInstance call, which gives lazy, thread-safe
     * creation of the single instance.
     */
    private static class SingletonHolder {
        private static FontResPackage instance = new FontResPackage();
    }

    private FontResPackage() {
        loadFontMeta();
    }

    public static FontResPackage getInstance() {
        return SingletonHolder.instance;
    }

    // Reads the bundled font list from assets; failures leave the list empty.
    private void loadFontMeta() {
        InputStream ins = null;
        // Any error, such as a missing or malformed meta.json, is swallowed; fonts missing from
        // the list then resolve only through ResourceManager downloads.
        try {
            fontNames.clear();
            ins = AppContext.get().getAssets().open("fonts/meta.json");
            byte[] bytes = FileUtils.readBytes(ins);
            String json = new String(bytes, Charset.forName("UTF-8"));
            List<TextFont> fonts = GsonListStore.gson.fromJson(json, new TypeToken<List<TextFont>>() {
            }.getType());
            for (TextFont font : fonts) {
                fontNames.put(font.fontId, font.fontName);
            }
        } catch (Throwable e) {
        } finally {
            FileUtils.closeQuietly(ins);
        }
    }

    public boolean hasFont(int fontId) {
        // True if the font is bundled or its download is ready, mirroring the two sources getFont
        // tries.
        return fontNames.get(fontId) != null || ResourceManager.isFileReady("font", fontId);
    }

    @Override
    public Typeface getFont(int fontId) {
        String fontName = fontNames.get(fontId);
        // A bundled asset wins over a downloaded file for the same id.
        if (!TextUtils.isEmpty(fontName)) {
            return Typeface.createFromAsset(AppContext.get().getAssets(), "fonts/" + fontName);
        } else if (ResourceManager.isFileReady("font", fontId)) {
            String path = ResourceManager.getFilePath("font", fontId);
            if (FileUtils.exists(path)) {
                return Typeface.createFromFile(path);
            }
        }
        return null;
    }

    @Override
    public Observable<GPUImageFilter> getFilter(int filterId, String userPath) {
        return FilterManager.getInstance().getFilter(filterId, userPath);
    }

    @Override
    public IResPackage createSentenceResPackage(int id) {
        // Wraps the directory of the downloaded "text_saying" resource with this id; that package
        // falls back to this one.
        return new FileResPackage(new File(ResourceManager.getFilePath("text_saying", id)));
    }

    /**
     * Used by FileResPackage when its directory holds no emotion images for an id.
     */
    public List<String> getEmotionTextPaths(int emotionId) {
        EmotionText emotionText = EmotionTextManager.getInstance().getEmotionText(emotionId);
        return EmotionTextManager.getInstance().getResourcePaths(emotionText);
    }

    @Override
    public SpannableStringBuilder createEmotionText(boolean afterText, String text, List<TextData.EmotionTextMap> emotionTextMap) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        if (TextUtils.isEmpty(text) || CollectionUtil.isEmpty(emotionTextMap)) {
            return ssb;
        }

        SparseArray<List<String>> emotionTextMapCache = new SparseArray<>();
        for (TextData.EmotionTextMap map : emotionTextMap) {
            // Repeated ids replace earlier entries, since SparseArray.append falls back to put for
            // a non-increasing key.
            emotionTextMapCache.append(map.id, getEmotionTextPaths(map.id));
        }
        return EmotionTextManager.getInstance().applySpans(text, emotionTextMap, emotionTextMapCache, afterText);
    }

    @Override
    public String getStickerUrl(int stickerId) {
        // Holds no stickers, so FileResPackage's sticker lookup ends with null when its directory
        // misses.
        return null;
    }
}
