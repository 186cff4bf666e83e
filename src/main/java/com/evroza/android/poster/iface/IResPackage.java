/*
 * Gathers filter, font, sticker URL and emotion-text lookups behind one interface.
 * createSentenceResPackage returns another package of the same type for a sentence ID.
 */
package com.evroza.android.poster.iface;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;

import com.evroza.android.poster.model.TextData;

import io.reactivex.Observable;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public interface IResPackage {
    /**
     * Takes an int effect code, whereas IFilterManager takes a long effect ID.
     */
    Observable<GPUImageFilter> getFilter(int effectCodeId, String filterName);

    IResPackage createSentenceResPackage(int sentenceId);

    SpannableStringBuilder createEmotionText(boolean again, String content, List<TextData.EmotionTextMap> texts);

    /**
     * Unlike IFontManager, this returns the Typeface directly rather than wrapped in an Observable.
     */
    Typeface getFont(int fontCode);

    /**
     * Takes only a sticker ID, with no category ID as in IStickerManager.
     */
    String getStickerUrl(int stickerId);
}
