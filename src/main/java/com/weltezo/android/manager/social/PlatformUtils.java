/*
 * Static helpers for sharing: encode a bitmap as JPEG bytes, check whether a package is installed,
 * save a bitmap as PNG, and shrink an image file to a byte limit. compressImageFile builds on
 * compressBitmap, calling it repeatedly at falling JPEG quality after a downsampled decode.
 */
package com.weltezo.android.manager.social;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.draratro.android.log.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PlatformUtils {

    /**
     * quality goes straight to Bitmap.compress. When needRecycle is true the bitmap is recycled
     * after encoding, so the caller must not use it afterwards.
     */
    public static byte[] compressBitmap(Bitmap bmp, boolean needRecycle, int quality) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, os);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] bitmapData = os.toByteArray();
        try {
            os.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return bitmapData;
    }

    /**
     * Returns true only when getPackageInfo succeeds; any exception, such as a missing package,
     * counts as not installed.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        boolean result = false;
        if (context == null) {
            return false;
        }
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            packageInfo = null;
        }
        if (packageInfo != null) {
            result = true;
        }
        return result;
    }

    /**
     * Returns null if opening the file or encoding throws; otherwise it returns a File for
     * filePath.
     */
    public static File saveBitmapAsPng(Bitmap bitmap, String filePath) {
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (fOut != null) {
                    fOut.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return new File(filePath);
    }

    public static byte[] compressImageFile(String filePath, int size, final long fileSize) {
        // 开始读入图片，此时把options.inJustDecodeBounds 设回true了
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Integer division of the longest side by size. For example, 4000x3000 with size 1000
        // gives 4. An image smaller than size gives 0, which is raised to 1 below. size must be
        // positive, since 0 throws here, outside the try.
        options.inSampleSize = Math.max(options.outWidth, options.outHeight) / size;

        AppLogger.info("fileSize = %d", fileSize);
        AppLogger.info("options.outWidth = %d,options.outHeight = %d,inSampleSize = %d", options.outWidth, options.outHeight, options.inSampleSize);

        if (options.inSampleSize < 1) {
            options.inSampleSize = 1;
        }

        options.inJustDecodeBounds = false;
        byte[] testBitmapSize = null;
        try {
            Bitmap bm = BitmapFactory.decodeFile(filePath, options);
            // A failed decode returns null and skips the loop, so the method returns null.
            if (bm != null && options.outWidth > 0 && options.outHeight > 0) {
                int quality = 100;

                testBitmapSize = PlatformUtils.compressBitmap(bm, false, 100);
                AppLogger.info("testBitmapSize.length = %d", testBitmapSize.length);

                // Lowers quality by 10 from 100 until the bytes fit fileSize or quality reaches
                // 10. That is at most nine more encodes, and the last result may still be larger
                // than fileSize.
                while (testBitmapSize.length > fileSize && quality > 10) {
                    quality -= 10;
                    testBitmapSize = PlatformUtils.compressBitmap(bm, false, quality);
                    AppLogger.info("qualitySize = %d", quality);
                    AppLogger.info("testBitmapSize.length = %d", testBitmapSize.length);
                }
                bm.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
            // errors such as running out of memory are ignored
        }

        return testBitmapSize;
    }
}
