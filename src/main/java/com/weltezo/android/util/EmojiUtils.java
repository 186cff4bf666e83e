/*
 * Turns bracketed emoji codes and single emoji symbols in a text into inline images.
 * buildEmojiText scans with emojiPattern, asks com.draratro.android.utils.EmojiUtils for an asset
 * path for each match, and loadEmojiSpan decodes and scales that asset into an EmojiSpan laid over
 * the match. EmojiSpan reserves width and line height for the image and draws it centred on the
 * middle of the text, so it lines up with the glyphs around it.
 */
package com.weltezo.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;

import com.draratro.android.app.AppContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiUtils {

    /**
     * Matches either a bracketed token of CJK ideographs or word characters, or one character from
     * the listed symbol ranges; a match becomes an image only when an asset path exists for it.
     */
    public static Pattern emojiPattern = Pattern.compile(
            "\\[([\u4e00-\u9fa5\\w])+\\]|"
                    + "[\\ud83c\\udc00-\\ud83c\\udfff]|"   // emotion
                    + "[\\ud83d\\udc00-\\ud83d\\udfff]|"   // emotion
                    + "[\\u2600-\\u27ff]"); // other symbol
    public static Pattern emojiSymbolPattern = Pattern.compile(
            "[\ud83c\udc00-\ud83c\udfff]|" +
                    "[\ud83d\udc00-\ud83d\udfff]|" +
                    "[\ud83e\udd00-\ud83e\udfff]|" +
                    "[\u2600-\u27ff]", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

    public static SpannableString buildEmojiText(Context context, CharSequence text, int size) {
        Matcher matcher = emojiPattern.matcher(text);
        SpannableString ss = new SpannableString(text);
        while (matcher.find()) {
            String c = matcher.group();
            String assetPath = com.draratro.android.utils.EmojiUtils.getEmojiPath(c);
            if (TextUtils.isEmpty(assetPath)) continue;

            int start = matcher.start();
            ImageSpan span = loadEmojiSpan(assetPath, context, size);
            if (span != null) {
                // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the match outside the
                // image span.
                ss.setSpan(span, start, start + c.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return ss;
    }

    private static ImageSpan loadEmojiSpan(String assetPath, Context context, int size) {
        AssetManager am = AppContext.getContext().getAssets();
        try (InputStream in = am.open(assetPath)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // The image is made 10% larger than requested and square: size 40 gives a 44×44
            // bitmap, and EmojiSpan lays out with that enlarged value.
            size = (int) (size * 1.1);
            bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
            return new EmojiSpan(context, bitmap, size);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static class EmojiSpan extends ImageSpan {
        private float size;
        private static final int padding = DensityUtil.dp2px(1.5f);

        public EmojiSpan(@NonNull Context context, @NonNull Bitmap b, float size) {
            super(context, b);
            this.size = size;
        }

        /**
         * Sets the line metrics to a box of height size centred on the middle of the font's
         * ascent–descent range. For ascent -30 and descent 8 the middle is -11, so size 44 gives
         * ascent -33 and descent 11, and the width is 44 plus twice the padding.
         */
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            if (fm != null) {
                Paint.FontMetrics metrics = paint.getFontMetrics();
                float fontHeight = metrics.descent - metrics.ascent;
                float centerY = metrics.ascent + fontHeight / 2;
                fm.ascent = (int) (centerY - size / 2);
                fm.top = fm.ascent;
                fm.bottom = (int) (centerY + size / 2);
                fm.descent = fm.bottom;
            }

            return (int) size + padding * 2;
        }

        /**
         * Uses the same middle as getSize, measured from baseline y: descent 8 and height 38 put
         * it at y - 11. The x offset by padding matches the width reserved there.
         */
        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            Drawable drawable = getDrawable();
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float fontHeight = metrics.descent - metrics.ascent;
            float centerY = y + metrics.descent - fontHeight / 2;
            float transY = centerY - size / 2;
            canvas.save();
            canvas.translate(x + padding, transY);
            drawable.draw(canvas);
            canvas.restore();
        }
    }
}
