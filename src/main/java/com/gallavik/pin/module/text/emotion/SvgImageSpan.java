/*
 * Draws an SVG file inline with text, scaled to the paint's text size and, when a transform color
 * is given, recolored to match the text. SvgLoader parses the document once at construction.
 * getSize sets the height to the text size and the width from the document's aspect ratio, and
 * centers the line metrics on the font. At draw time the paint color is turned into an rgba
 * string; if that color changed, the SVG is reloaded with transformColor and the string before
 * rendering. Render options are created only when the first load produced a document.
 */
package com.gallavik.pin.module.text.emotion;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;

import androidx.annotation.NonNull;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.RenderOptions;
import com.draratro.android.log.AppLogger;
import com.gallavik.pin.utils.SvgLoader;

import java.io.File;

public class SvgImageSpan extends ImageSpan {
    private SVG svg;
    private RenderOptions renderOptions;
    private String filePath;
    private float textWidth;
    private float textHeight;
    private boolean isSvg;
    /**
     * The last applied color as lowercase #AARRGGBB, compared without regard to case to skip
     * reloads. It is null until the first recolor.
     */
    private String lastColor;
    /**
     * When this is null or empty, applyColor returns at once and the document is never reloaded.
     */
    private String transformColor;
    private boolean centered;

    public SvgImageSpan(@NonNull Context context, @NonNull Uri uri, String transformColor, boolean centered) {
        super(context, uri);
        this.centered = centered;
        filePath = uri.getPath();
        this.transformColor = transformColor;
        isSvg = !TextUtils.isEmpty(filePath) && filePath.endsWith("svg");
        AppLogger.debug("mFilePath = " + filePath + ",isSVG = " + isSvg);
        svg = loadSvg(filePath);
        if (svg != null) {
            renderOptions = RenderOptions.create();
        }
    }


    public static SvgImageSpan create(Context context, String filePath, String transformColor, boolean centered) {
        return new SvgImageSpan(context, Uri.fromFile(new File(filePath)), transformColor, centered);
    }

    private SVG loadSvg(String filePath) {
        return loadTransformedSvg(filePath, null, null);
    }

    private SVG loadTransformedSvg(String filePath, String transformColor, String rgba) {
        return SvgLoader.load(filePath, transformColor, rgba);
    }


    private void applyColor(int color) {
        if (TextUtils.isEmpty(transformColor)) {
            return;
        }
        // Always 9 characters with leading zeros kept, e.g. 0xFFFF0000 -> "#FFFF0000" and
        // 0x00FF0000 -> "#00FF0000".
        String newColor = String.format("#%08X", color);
        newColor = newColor.toUpperCase();
        AppLogger.debug("newColor = " + newColor + ",mTransformColor = " + transformColor);
        // skip reloading when the color has not changed
        if (newColor.equalsIgnoreCase(lastColor)) {
            return;
        }
        AppLogger.debug("mTransformColor: " + transformColor + "  , rgba: " + toRgba(newColor));
        // Reloads the document from the file with the new color. For example, paint color
        // 0xFFFF0000 gives rgba(255, 0, 0, 1.0).
        svg = loadTransformedSvg(filePath, transformColor, toRgba(newColor));
        // Stored lowercase, which is harmless because the check above ignores case.
        lastColor = newColor.toLowerCase();
    }

    /**
     * Converts #RRGGBB or #AARRGGBB to an rgba string with alpha from 0 to 1. For example, #336699
     * gives rgba(51, 102, 153, 1.0) and #80FF0000 gives rgba(255, 0, 0, about 0.502). Any other
     * length, or a pair that fails to parse, returns the input unchanged.
     */
    private String toRgba(String color) {
        if (TextUtils.isEmpty(color)) {
            return color;
        }
        int len = color.length();
        try {
            if (len == 7) {
                return String.format("rgba(%s, %s, %s, %s)", hexToDecimal(color.substring(1, 3)), hexToDecimal(color.substring(3, 5)), hexToDecimal(color.substring(5, 7)), hexToAlpha("FF"));
            } else if (len == 9) {
                return String.format("rgba(%s, %s, %s, %s)", hexToDecimal(color.substring(3, 5)), hexToDecimal(color.substring(5, 7)), hexToDecimal(color.substring(7, 9)), hexToAlpha(color.substring(1, 3)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return color;
    }

    private String hexToDecimal(String hex) {
        return String.valueOf(Integer.parseInt(hex, 16));
    }

    /**
     * Maps 00..FF onto 0.0..1.0.
     */
    private float hexToAlpha(String hex) {
        return Integer.parseInt(hex, 16) / 255f;
    }


    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Recomputed on every call, so the size follows the current text size. Width stays equal
        // to height when there is no document or the ratio call throws.
        textHeight = paint.getTextSize();
        textWidth = paint.getTextSize();//normal svg width , height is square
        try {
            if (svg != null) {
                // For example, a 24x12 document at text size 30 gives 30 high and 60 wide.
                textWidth = textHeight * svg.getDocumentAspectRatio();
                AppLogger.debug(text + " ,mWidth = " + textWidth + ",mHeight = " + textHeight + ",getDocumentAspectRatio = " + svg.getDocumentAspectRatio() + ",this = " + this);
            } else {
                AppLogger.debug("mSVG is null");
            }
        } catch (Throwable t) {
            AppLogger.error(Log.getStackTraceString(t));
        }
        // Stretches the line so the image height is centered on the font's middle, setting top and
        // bottom equal to ascent and descent.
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
    private Rect mClipBounds = new Rect();

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Paint.FontMetrics pfm = paint.getFontMetrics();
        float fontHeight = pfm.descent - pfm.ascent;
        float centerY = y + pfm.descent - fontHeight / 2;
        float yOffset = centerY - textHeight / 2;
        // Building the log dereferences svg, which throws when no document was loaded. The catch
        // means such a failure only skips the log line.
        try {
            AppLogger.debug("text = " + text.subSequence(start, end) + ",getTextSize = " + paint.getTextSize() + ",getTextSize2 = " + paint.measureText("一") +
                    ",mHeight = " + textHeight + ",isSVG = " + isSvg + ",color = " + Integer.toHexString(paint.getColor())
                    + ",fontHeight = " + fontHeight + ",start = " + start + ",end = " + end + ",x = " + x + ",top = " + top + ",y = " + y + ",bottom = " + bottom
                    + ",getDocumentViewBox = " + svg.getDocumentViewBox() + ",this = " + this);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        canvas.save();
        // Non-centered mode widens the clip by half the span width on each side. The version check
        // is needed because Region.Op.REPLACE is rejected from P on.
        if (!centered) {
            canvas.getClipBounds(mClipBounds);
            mClipBounds.inset((int) (-textWidth / 2), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                canvas.clipRect(mClipBounds);
            } else {
                canvas.clipRect(mClipBounds, Region.Op.REPLACE);
            }
        }
        // Centered mode moves to the span's x. Otherwise only the vertical offset and a left shift
        // of half the width beyond a square are applied.
        if (centered) {
            canvas.translate(x, yOffset);
        } else {
            canvas.translate(-(textWidth - textHeight) / 2, yOffset);
        }
        if (svg != null) {
            // Recoloring happens here because only draw sees the paint color. It runs after
            // positioning and before rendering, and reloads only when the color changed.
            applyColor(paint.getColor());
            float docWidth = svg.getDocumentWidth();
            // A known document width gets a uniform scale so it fills textWidth, for example 2.5
            // for 24 units into 60 px. Without one, the renderer is given a viewport of the span
            // size.
            if (docWidth > 0) {
                float scale = textWidth / docWidth;
                canvas.scale(scale, scale);
            } else {
                renderOptions.viewPort(0, 0, textWidth, textHeight);
            }
            svg.renderToCanvas(canvas, renderOptions);
        }
        // Undoes clip, translation and scale so the following text draws normally.
        canvas.restore();
    }
}
