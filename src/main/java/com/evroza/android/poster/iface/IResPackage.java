package com.evroza.android.poster.iface;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;

import com.evroza.android.poster.model.TextData;

import io.reactivex.e;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.a.d;

public interface IResPackage {
    e<d> getFilter(int effectCodeId, String filterName);

    /**
     * Returns another package scoped to the given sentence ID.
     */
    IResPackage createSentenceResPackage(int sentenceId);

    SpannableStringBuilder createEmotionText(boolean again, String content, List<TextData.EmotionTextMap> texts);

    /**
     * Unlike IFontManager, this returns the Typeface directly rather than wrapped in an e.
     */
    Typeface getFont(int fontCode);

    String getStickerUrl(int stickerId);
}
