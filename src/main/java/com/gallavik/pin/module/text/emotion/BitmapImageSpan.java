/*
 * Draws an image file inline with text, with its height set to the paint's text size and its width
 * keeping the file's aspect ratio. Layout calls getSize first. It measures the file's bounds and
 * stretches the line's font metrics around the font's vertical center. draw then fetches the
 * bitmap through getDrawable, which decodes and scales it lazily and caches it. Decoding needs the
 * measured size, so a getDrawable call made before any getSize returns the ImageSpan drawable
 * loaded from the uri instead.
 */
package com.gallavik.pin.module.text.emotion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;

import androidx.annotation.NonNull;

import com.draratro.android.log.AppLogger;
import com.weltezo.android.util.BitmapUtils;

import java.io.File;

public class BitmapImageSpan extends ImageSpan {
    private String filePath;
    /**
     * Span size in pixels, held as whole numbers in floats. Both stay 0 until measureBounds runs.
     * Once positive they are never measured again, so a later text size change keeps the first
     * size.
     */
    private float textWidth;
    private float textHeight;
    /**
     * Cached scaled image. It stays null while creation fails, so each getDrawable call tries
     * again.
     */
    private Drawable drawable;
    private boolean centered;
    private Context context;

    public BitmapImageSpan(@NonNull Context context, @NonNull Uri uri, boolean centered) {
        super(context, uri);
        this.centered = centered;
        filePath = uri.getPath();
        this.context = context;
        AppLogger.debug("mFilePath = " + filePath);
    }


    public static BitmapImageSpan create(Context context, String filePath, boolean centered) {
        return new BitmapImageSpan(context, Uri.fromFile(new File(filePath)), centered);
    }

    private Drawable createDrawable() {
        // With no path or no measured size there is nothing to scale to, and null makes
        // getDrawable use the parent's drawable.
        if (TextUtils.isEmpty(filePath) || textWidth <= 0 || textHeight <= 0) {
            return null;
        }
        int width = (int) textWidth;
        int height = (int) textHeight;
        try {
            // Decodes down-sampled near the target, then scales to exactly width x height. The
            // source is recycled when the scaled copy is a new bitmap.
            Bitmap src = BitmapUtils.decodeSampledBitmap(filePath, width, height);
            Bitmap newBitmap = Bitmap.createScaledBitmap(src, width, height,   true);
            if (newBitmap != src) {
                src.recycle();
            }
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), newBitmap);
            // Set the original size of the drawable
            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();
            // A BitmapDrawable's intrinsic size follows the bitmap scaled to the resources'
            // density, so the bounds can differ from width x height; negative sizes are clamped to
            // 0.
            drawable.setBounds(0, 0, (drawableWidth > 0) ? drawableWidth : 0, (drawableHeight > 0) ? drawableHeight : 0);
            return drawable;
        } catch (Exception e) {
            AppLogger.error(Log.getStackTraceString(e));
            return null;
        }
    }

    private void measureBounds(float textSize) {
        if (textWidth > 0 && textHeight > 0) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the dimensions are read into options and no pixels are
        // decoded.
        BitmapFactory.decodeFile(filePath, options);
        // Height is the text size truncated, and width keeps the image ratio. For example, a
        // 200x100 file at text size 40 gives 40 high and 80 wide.
        textHeight = (int) textSize;
        textWidth = (int) (options.outWidth * 1f / options.outHeight * textSize);
        options.inJustDecodeBounds = false;
    }

    @Override
    public Drawable getDrawable() {
        AppLogger.debug("getDrawable = " + filePath);
        if (drawable == null) {
            drawable = createDrawable();
        }
        if (drawable != null) {
            return drawable;
        }
        return super.getDrawable();
    }


    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        measureBounds(paint.getTextSize());
        AppLogger.debug("mWidth = " + textWidth + ",mHeight = " + textHeight + "," + filePath);
        // This centers the span box on the font's middle. With ascent -30 and descent 10 the
        // center is -10, so a 40 px image gets ascent -30 and bottom 10. Top and bottom are
        // matched so the line grows to fit the image.
        if (fm != null) {
            Paint.FontMetrics pfm = paint.getFontMetrics();
            float fontHeight = pfm.descent - pfm.ascent;
            float centerY = pfm.ascent + fontHeight / 2;
            fm.ascent = (int) (centerY - textHeight / 2);
            fm.top = fm.ascent;
            fm.bottom = (int) (centerY + textHeight / 2);
            fm.descent = fm.bottom;
        }
        return (int) textWidth;
    }

    /**
     * Reused by every draw call to read and widen the current clip.
     */
    private Rect clipBounds = new Rect();

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getDrawable();
        Paint.FontMetrics pfm = paint.getFontMetrics();
        float fontHeight = pfm.descent - pfm.ascent;
        // This is the same center as in getSize, measured from baseline y. With y 100, descent 10
        // and font height 40 it is 90, so a 40 px image starts at 70.
        float centerY = y + pfm.descent - fontHeight / 2;
        float yOffset = centerY - textHeight / 2;
        AppLogger.debug("text = " + text.subSequence(start, end) + ",getTextSize = " + paint.getTextSize() + ",getTextSize2 = " + paint.measureText("一") +
                ",mHeight = " + textHeight);

        canvas.save();
        // Non-centered mode widens the clip rectangle by half the image width on each side, for
        // example 40 px for an 80 px image. Before P it replaces the clip; from P on clipRect
        // intersects, because REPLACE is rejected there.
        if (!centered) {
            canvas.getClipBounds(clipBounds);
            clipBounds.inset((int) (-textWidth / 2), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                canvas.clipRect(clipBounds);
            } else {
                canvas.clipRect(clipBounds, Region.Op.REPLACE);
            }
        }
        // Centered mode moves the image to the span's x. Otherwise only the vertical offset and a
        // left shift are applied, the shift being half the width beyond a square, -20 for 80 by
        // 40.
        if (centered) {
            canvas.translate(x, yOffset);
        } else {
            canvas.translate(-(textWidth - textHeight) / 2, yOffset);
        }
        b.draw(canvas);
        // Undoes the clip and translation so the text drawn after the span is unaffected.
        canvas.restore();
    }

}
