/*
 * Bitmap helpers that convert drawables to bitmaps, encode bitmaps to streams and files, decode
 * from assets, files or downsampled paths, blur, and recycle. The decode helpers open a stream,
 * pass it to BitmapFactory, log any failure and return null, and close the stream quietly in
 * finally. decodeSampledBitmap runs calculateInSampleSize between a bounds-only pass and the real
 * decode. saveBitmap encodes through bitmapToStream before FileUtils writes the bytes.
 */
package com.weltezo.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.draratro.android.app.AppContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class BitmapUtils {

  /**
   * @param drawable 需要转换的 Drawable
   * @return Drawable 转换后的 Bitmap
   */
  public static Bitmap drawableToBitmap(Drawable drawable) {
    // The bitmap has the drawable's intrinsic size and uses ARGB_8888 unless the drawable reports
    // itself opaque, in which case RGB_565 uses half the memory per pixel.
    Bitmap bitmap =
        Bitmap.createBitmap(
            drawable.getIntrinsicWidth(),
            drawable.getIntrinsicHeight(),
            (drawable.getOpacity() != PixelFormat.OPAQUE) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
    Canvas canvas = new Canvas(bitmap);
    // Bounds must be set before drawing, because a drawable paints only inside its bounds, which
    // start out empty.
    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    drawable.draw(canvas);
    return bitmap;
  }

  /**
   * 将 Bitmap 转换成 InputStream
   */
  public static InputStream bitmapToStream(Bitmap bm, Bitmap.CompressFormat format) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // A null format falls back to JPEG. Quality 100 matters only for lossy formats, and the whole
    // encoded image is held in memory as one byte array.
    bm.compress(format == null ? Bitmap.CompressFormat.JPEG : format, 100, baos);
    return new ByteArrayInputStream(baos.toByteArray());
  }

  /**
   * Returns the largest power of two that still keeps both halved dimensions above the request.
   * Example: a 4000x3000 source with 500x500 requested gives halves of 2000x1500; the factor goes
   * from 1 to 2 to 4 and stops, because 2000/4 = 500 is not above 500. The decode is then
   * 1000x750.
   */
  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    // A source that fits the request in both dimensions keeps a factor of 1, which means a
    // full-size decode.
    if (height > reqHeight || width > reqWidth) {
      final int halfHeight = height / 2;
      final int halfWidth = width / 2;

      while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
        inSampleSize *= 2;
      }
    }
    return inSampleSize;
  }

  public static Bitmap decodeAssetBitmap(String path) {
    InputStream is = null;
    try {
      is = AppContext.getContext().getAssets().open(path);
      return BitmapFactory.decodeStream(is);
    } catch (Throwable e) {
      e.printStackTrace();
      return null;
    } finally {
      FileUtils.closeQuietly((Closeable) is);
    }
  }

  public static Bitmap decodeFileBitmap(File file) {
    FileInputStream is = null;
    try {
      is = new FileInputStream(file);
      return BitmapFactory.decodeStream(is);
    } catch (Throwable e) {
      e.printStackTrace();
      return null;
    } finally {
      FileUtils.closeQuietly((Closeable) is);
    }
  }

  public static Bitmap decodeSampledBitmap(String pathName, int reqWidth, int reqHeight) {
    final BitmapFactory.Options options = new BitmapFactory.Options();
    // The first pass only fills outWidth and outHeight and returns no bitmap.
    options.inJustDecodeBounds = true;
    FileInputStream is = null;
    try {
      // Calculate inSampleSize
      is = new FileInputStream(pathName);
      BitmapFactory. decodeStream(is, null, options);

      // The first stream has been consumed, so it is closed here and a fresh one is opened for the
      // real decode; the finally block closes that second stream.
      FileUtils.closeQuietly((Closeable) is);
      options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
      options.inJustDecodeBounds = false;
      is = new FileInputStream(pathName);
      return BitmapFactory. decodeStream(is, null, options);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      FileUtils.closeQuietly((Closeable) is);
    }
  }

  /**
   * Scales the source by scale into a new ARGB_8888 bitmap, optionally tints it, then blurs it
   * with RenderScript and returns the new bitmap, leaving the source untouched. Example: scale
   * 0.25 on an 800x600 bitmap blurs a 200x150 result, which is cheaper and looks wider for the
   * same radius. The radius must lie above 0 and at most 25, because ScriptIntrinsicBlur rejects
   * other values.
   */
  public static Bitmap blurBitmap(Context context, @NotNull Bitmap bitmap, int radius, float scale, int color) {
    int width = (int) (bitmap.getWidth() * scale);
    int height = (int) (bitmap.getHeight() * scale);

    Bitmap overlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(overlay);
    canvas.drawBitmap(
        bitmap,
        new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
        new Rect(0, 0, width, height),
        null);
    // A color of 0 is fully transparent and is skipped. Other colors are drawn over the scaled
    // image, so their alpha sets how strong the tint is.
    if (color != 0) {
      canvas.drawColor(color);
    }

    // Blur with RenderScript
    RenderScript rs = RenderScript.create(context);
    Allocation overlayAlloc = Allocation.createFromBitmap(rs, overlay);
    Allocation blurOutput = Allocation.createTyped(rs, overlayAlloc.getType());

    // U8_4 matches the four bytes per pixel of the ARGB_8888 overlay.
    ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
    theIntrinsic.setInput(overlayAlloc);
    theIntrinsic.setRadius(radius);
    // blurOutput receives the blurred result, which is then copied back into overlay.
    theIntrinsic.forEach(blurOutput);
    blurOutput.copyTo(overlay);
    // The overlay already holds the result, so the RenderScript context can release its native
    // resources here.
    rs.destroy();

    return overlay;
  }

  /**
   * Any failure while encoding or writing is only logged, so the caller gets no signal that the
   * file may be missing or partial.
   */
  public static void saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, File file) {
    InputStream is = null;
    try {
      is = bitmapToStream(bitmap, format);
      FileUtils.writeToFile(is, file);
    } catch (Throwable e) {
      e.printStackTrace();
    } finally {
      FileUtils.closeQuietly((Closeable) is);
    }
  }

  public static void recycleBitmap(Bitmap bitmap) {
    // Null and already recycled bitmaps are ignored, so calling this twice does nothing the second
    // time.
    if (bitmap != null && !bitmap.isRecycled()) {
      bitmap.recycle();
    }
  }

}
