/*
 * Resolves text fonts by id to TextFont records and Android Typefaces. loadFont searches the font
 * list stored by ResourceManager; when the id is absent, fetchFont asks the API for the font's
 * details and downloads the file with TextFontDownload. getTypeFace chains these steps: it checks
 * for the font file in the font resource directory, fetches the font again if the file is missing,
 * and builds a Typeface from that file.
 */
package com.gallavik.pin.module.edit.poster.manager;

import android.graphics.Typeface;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evroza.android.poster.iface.IFontManager;
import com.weltezo.android.util.FileUtils;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.gallavik.pin.module.edit.poster.element.ResourceManager;
import com.gallavik.pin.module.edit.poster.element.TextFontDownload;
import com.gallavik.pin.module.text.pojo.TextFont;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;

public class FontManager implements IFontManager {

    private FontManager() {

    }

    private static class FontManagerHolder {
        private static FontManager instance = new FontManager();
    }

    public static FontManager getInstance() {
        return FontManagerHolder.instance;
    }

    /**
     * Matches only by id() and returns the first match even if its file is not on disk;
     * getTypeFace checks the file separately.
     */
    public Observable<TextFont> loadFont(int fontId, String fontFileName) {
        List<TextFont> textFonts = ResourceManager.loadResources("font",
                TextFont.class);
        for (TextFont font : textFonts) {
            if (font.id() == fontId) {
                return Observable.just(font);
            }
        }
        return fetchFont(fontId, fontFileName);
    }

    public Observable<TextFont> getFont(int fontId) {
        return loadFont(fontId, null);
    }

    private Typeface createTypeface(TextFont font) throws Exception {
        return loadTypeface(font);
    }

    @Override
    public Observable<Typeface> getTypeFace(int fontId) {
        // A listed font whose file is missing is fetched again through the API, using the record's
        // fileName.
        return getFont(fontId)
                .flatMap(font -> isFontCached(font) ? Observable.just(font)
                        : fetchFont(fontId, font.fileName))
                .map(this::createTypeface);
    }

    /**
     * Each subscription makes a new detail request, followed by a new download of the font the API
     * returns; the request is subscribed on an IO thread.
     */
    private Observable<TextFont> fetchFont(int fontId, String fontFileName) {
        return ApiManager.getInstance().getApiService().getFontDetail(fontId)
                .compose(RxSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<TextFont, ObservableSource<? extends TextFont>>() {
                    @Override
                    public ObservableSource<? extends TextFont> apply(TextFont textFont) throws Exception {
                        return downloadFont(textFont);
                    }
                });
    }

    private Observable<TextFont> downloadFont(TextFont font) {
        TextFontDownload download = new TextFontDownload(font);
        return download.downloadAsObservable();
    }

    @Deprecated
    private static String getFontPath(@NonNull TextFont font) {
        File fontDir = getFontDir();
        return fontDir.getAbsolutePath() + File.separator + font.fileName;
    }

    @Deprecated
    public static File getFontDir() {
        return ResourceManager.getResourceDir("font");
    }

    /**
     * Returns null when the font file is not on disk.
     */
    public Typeface loadTypeface(@NonNull TextFont font) {
        if (isFontCached(font)) {
            return Typeface.createFromFile(getFontPath(font));
        }
        return null;
    }

    @Deprecated
    public boolean isFontCached(TextFont font) {
        if (font == null) {
            return false;
        }

        String fontPath = getFontPath(font);
        if (TextUtils.isEmpty(fontPath)) {
            return false;
        }

        return FileUtils.exists(fontPath);
    }
}
