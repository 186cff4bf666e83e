/*
 * Scales bitmaps with a matrix and decodes image files, first reading only a file's dimensions so
 * a pooled bitmap of that size can serve as the decode target. Decoding falls back to a plain file
 * decode when pooling is not possible, and failures yield null.
 */
package com.evroza.android.tiltshift;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import java.io.FileInputStream;
import java.io.InputStream;

public class BitmapUtils {
  /**
   * Non-positive targets become 1 before dividing; e.g. 200x100 to 100x100 gives scales 0.5 and
   * 1.0, and the filter flag smooths the result.
   */
  public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
    if (newWidth <= 0) {
      newWidth = 1;
    }
    if (newHeight <= 0) {
      newHeight = 1;
    }
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    // 计算缩放比例
    float scaleWidth = ((float) newWidth) / width;
    float scaleHeight = ((float) newHeight) / height;
    // 取得想要缩放的matrix参数
    Matrix matrix = new Matrix();
    matrix.postScale(scaleWidth, scaleHeight);
    // 得到新的图片
    return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
  }

  /**
   * Returns options whose outWidth and outHeight hold the file's size, or null when opening or
   * reading throws.
   */
  public static BitmapFactory.Options decodeBoundsFromFile(String filePath) {
    FileInputStream inputStream = null;
    try {
      inputStream = new FileInputStream(filePath);
      return decodeBounds(inputStream);
    } catch (Throwable ignored) {

    } finally {
      try {
        inputStream.close();
      } catch (Throwable ignored) {

      }
    }
    return null;
  }

  public static BitmapFactory.Options decodeBounds(InputStream inputStream) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Only bounds are read and no pixel memory is allocated; the result lives in options.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeStream(inputStream, null, options);
    return options;
  }

  public static Bitmap decodeWithPool(BitmapPool bitmapPool, String filePath) {
    try {
      Bitmap attempt = null;
      if (bitmapPool != null) {
        // The size is read first so the pool is asked for a bitmap matching the file's dimensions.
        BitmapFactory.Options options = decodeBoundsFromFile(filePath);
        if (options != null) {
          attempt =
              bitmapPool.getDirty(options.outWidth, options.outHeight, Bitmap.Config.ARGB_8888);
          if (attempt != null) {
            options = new BitmapFactory.Options();
            // New options without inJustDecodeBounds; inBitmap makes BitmapFactory decode into the
            // pooled bitmap's memory.
            options.inBitmap = attempt;
            attempt = BitmapFactory.decodeFile(filePath, options);
          }
        }
      }
      // Plain decode when there is no pool, bounds failed, no pooled bitmap came back, or the
      // pooled decode returned null.
      if (attempt == null) {
        attempt = BitmapFactory.decodeFile(filePath);
      }
      return attempt;
    } catch (Throwable e) {
    }
    // Any exception in either path ends here with null.
    return null;
  }
}
