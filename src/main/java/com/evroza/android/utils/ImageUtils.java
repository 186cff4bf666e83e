/*
 * Loads, rotates, crops and captures bitmaps, and copies EXIF metadata between image files.
 * decodeSampledBitmap reads the file's bounds first, picks a power-of-two sample size with
 * calculateInSampleSize, decodes, then uses rotateBitmap to apply the EXIF orientation.
 * captureView and cropBitmapAsync wrap their work in RxJava Observables that run on the io
 * scheduler once subscribed. Decoding and EXIF failures are printed and swallowed rather than
 * thrown.
 */
package com.evroza.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

public class ImageUtils {
    /**
     * Reads outWidth and outHeight, so options must come from a bounds-only decode. Example:
     * 4000x3000 with a request of 1000x750 halves to 2000x1500; 2000>1000 and 1500>750 give 2,
     * then 1000>1000 fails, so the result is 2 and the decode is 2000x1500. A request at or above
     * the image size returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * When a new bitmap is created the input is recycled, so callers must use only the returned
     * bitmap. A zero angle or a null input returns the argument unchanged.
     */
    public static final Bitmap rotateBitmap(Bitmap preferredBitmap, float angle) {
        if (angle == 0 || preferredBitmap == null) {
            return preferredBitmap;
        }

        Matrix matrix = new Matrix();
        matrix.preRotate(angle);
        Bitmap rotateBitmap =  Bitmap.createBitmap(preferredBitmap, 0, 0, preferredBitmap.getWidth(), preferredBitmap.getHeight(), matrix, true);
        if (preferredBitmap != rotateBitmap) {
            preferredBitmap.recycle();
            preferredBitmap = rotateBitmap;
        }

        return preferredBitmap;
    }

    public static Bitmap decodeSampledBitmap(String imagePath, int width, int height, boolean ignoreRotation) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A zero or negative width or height skips the bounds pass and decodes at full size.
        if (width > 0 && height > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            options.inSampleSize = calculateInSampleSize(options, width, height);
        }
        options.inTempStorage = new byte[32 * 1024];
        options.inJustDecodeBounds = false;
        // 默认是ARGB_8888。
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inMutable = true;

        Bitmap preferredBitmap = BitmapFactory.decodeFile(imagePath, options);

        // 根据EXIF方向信息对图片旋转
        if (!ignoreRotation && preferredBitmap != null) {
            try {
                ExifInterface exif = new ExifInterface(imagePath);
                int value = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                // Only the three plain rotations are handled; other orientation values, including
                // mirrored ones or the -1 default for a missing tag, leave the bitmap as decoded.
                switch (value) {
                    case ExifInterface.ORIENTATION_ROTATE_90: preferredBitmap = rotateBitmap(preferredBitmap, 90); break;
                    case ExifInterface.ORIENTATION_ROTATE_180: preferredBitmap = rotateBitmap(preferredBitmap, 180); break;
                    case ExifInterface.ORIENTATION_ROTATE_270: preferredBitmap = rotateBitmap(preferredBitmap, 270); break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return preferredBitmap;
    }

    @SuppressLint("CheckResult")
    public static Observable<Bitmap> captureView(Context context, final View view) {

        return Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> e) throws Exception {
                Log.d("ImageUtils","v.getWidth() = " + view.getWidth());

                // A view with zero width or height makes createBitmap throw, and Observable.create
                // routes that exception to onError.
                Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                view.draw(canvas);
                e.onNext(bitmap);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io());
    }

    @SuppressLint("CheckResult")
    public static Observable<Bitmap> cropBitmapAsync(final Matrix matrix, final Bitmap bitmap, final int left, final int top, final int width, final int height, final float scale) {
        return Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> e) throws Exception {

                if (bitmap == null || bitmap.isRecycled()) {
                    Log.e("ImageUtils", "-----Bitmap is recycled");
                    e.onError(new Throwable("Bitmap is recycled"));
                    return;
                }

                // Offsets and size are divided by scale to map display coordinates to bitmap
                // pixels: at scale 2, a left of 100 and a width of 400 become 50 and 200. The
                // matrix is then applied to the cut region with filtering.
                Bitmap crop = Bitmap.createBitmap(bitmap, (int)(left / scale), (int)(top / scale),
                    (int)(width / scale), (int)(height / scale), matrix, true);
                e.onNext(crop);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Returns null when the file cannot be opened or decoded; catching Throwable also absorbs
     * OutOfMemoryError. The stream is closed in every case.
     */
    public static Bitmap decodeFile(File f){
        Bitmap b = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fis);
        }

        return b;
    }

    /**
     * Closes {@code closeable}, ignoring any exceptions. Does nothing if {@code closeable} is
     * null.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable rethrown) {
            }
        }
    }

    /**
     * Only paths with the listed jpg or jpeg suffixes are processed, and any failure is printed
     * and ignored.
     */
    public static void copyExifTags(String sourcePath, String destPath) {
        try {
            if (!sourcePath.endsWith("JPG") && !sourcePath.endsWith("JPEG")
                    && !sourcePath.endsWith("jpg") && !sourcePath.endsWith("jpeg")) {
                return; // 只有是jpg格式的图片才有EXIF数据
            }

            ExifInterface srcInterface = new ExifInterface(sourcePath);
            ExifInterface destInterface = new ExifInterface(destPath);
            // Reflects over ExifInterface's public fields; for each static field named with the
            // TAG prefix, its value is read as an attribute name, and get ignores its argument for
            // static fields.
            Field[] fields = ExifInterface.class.getFields();
            String value = "";

            for (int i = 0; i < fields.length; i++) {
                String fieldName = fields[i].getName();
                if (!TextUtils.isEmpty(fieldName) && fieldName.startsWith("TAG")) {
                    String propertyName = fields[i].get(ExifInterface.class).toString();

                    if ("Orientation".equalsIgnoreCase(propertyName)) { // 将旋转信息都置为0
                        destInterface.setAttribute(propertyName, String.valueOf(0));
                    } else {
                        value = srcInterface.getAttribute(propertyName);
                        if (value != null) {
                            // 如果有此项Exif信息，则赋值给destFile；否则不处理
                            destInterface.setAttribute(propertyName, value);
                        }
                    }
                }
            }

            // Nothing reaches the destination file until this call writes the collected
            // attributes.
            destInterface.saveAttributes();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
