/*
 * Prepares local pictures for sending. Each file is copied or re-encoded into targetDir under the
 * MD5 of its content plus its extension, and a PictureDesc with path, dimensions and byte size is
 * collected. compressPictures reads each file's bounds and EXIF rotation first and then chooses
 * between a plain copy and compressAndSave, which decodes, rotates and writes a JPEG.
 * isLongPicture exempts tall images from downscaling. Files that fail are logged and left out, so
 * the result can be shorter than the input.
 */
package com.weltezo.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.text.format.Formatter;

import androidx.exifinterface.media.ExifInterface;

import com.au.utils.check.Preconditions;
import com.evroza.android.utils.ImageUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.pojo.PictureDesc;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PictureProcessor {
    /**
     *
     * @return 是否长图
     */
    public static boolean isLongPicture(int width, int height) {
        // This is integer division, so the ratio must reach 3: 1000×2999 gives 2 and is not long,
        // while 1000×3000 gives 3 and is. The width check also prevents division by zero.
        if (width > 0 && height > 0 && height / width > 2) {
            return true;
        }
        return false;
    }
    /** @noinspection ConstantConditions*/
    public List<PictureDesc> compressPictures(List<String> list, int maxWidth, int maxHeight, int quality, String targetDir) {
        if (maxWidth <= 0 || maxHeight <= 0) {
            // If the check returns instead of throwing, the caller gets null rather than a list.
            Preconditions.checkArgument(false);
            return null;
        }
        // Clamps to the encoder's 0–100 range: 150 becomes 100 and -5 becomes 0.
        quality = Math.max(0, Math.min(quality, 100));
        FileUtils.ensureDir(targetDir);
        List<PictureDesc> results = new ArrayList<>();
        for (String filepath : list) {
            FileInputStream fileInputStream = null;
            try {
                // The prefix test ignores case, so http and https addresses pass through unchanged
                // with zero dimensions and size.
                if (filepath.toUpperCase().startsWith("HTTP")) {//网络图片
                    results.add(new PictureDesc(filepath,0,0,0L));
                    continue;
                }
                File file = new File(filepath);
                String ext = file.getName();
                if (!TextUtils.isEmpty(ext) && ext.contains(".")) {
                    // Keeps the dot and only the last suffix, so photo.v2.JPG gives .JPG. A name
                    // without a dot gives an empty extension.
                    ext = ext.substring(ext.lastIndexOf("."));
                } else {
                    ext="";
                }
                // Because the name comes from a content hash, the same source picture lands on the
                // same target file and overwrites it.
                File targetFile = new File(targetDir, FileUtils.getFileMd5(file) + ext);
                fileInputStream = new FileInputStream(file);
                BitmapFactory.Options opts;
                try {
                    opts = com.evroza.android.tiltshift.BitmapUtils.decodeBounds(fileInputStream);
                } finally {
                    FileUtils.closeQuietly((Closeable) fileInputStream);
                }
                try {
                    AppLogger.debug("file size %s", Formatter.formatFileSize(AppContext.getContext(), file.length()));
                    AppLogger.debug("(%d,%d)", opts.outWidth, opts.outHeight);
                    PictureDesc pictureDesc;
                    // The EXIF angle comes from the source path. Below, only files of at least 2
                    // MiB (2,097,152 bytes) that are not long pictures can be scaled down.
                    int rotation = getExifRotation(filepath);
                    //压缩的条件
                    if (file.length() >= 1024 * 1024 * 2L
                            && !PictureProcessor.isLongPicture(opts.outWidth,opts.outHeight)) {
                        // GIFs and pictures already within maxWidth×maxHeight are copied as they
                        // are, even when large.
                        if (!".gif".equalsIgnoreCase(ext)
                                && (opts.outWidth > maxWidth || opts.outHeight > maxHeight)) {
                            //缩放
                            float widthRate = (float) maxWidth / opts.outWidth;
                            float heightRate = (float) maxHeight / opts.outHeight;
                            // The smaller ratio fits both limits and keeps the aspect ratio. With
                            // 4000×3000 and limits 1080×1920 the ratios are 0.27 and 0.64, so the
                            // target is 1080×810, and the decode sample size is derived from that.
                            float rate = Math.min(widthRate, heightRate);
                            int outWidth = (int) (opts.outWidth * rate);
                            int outHeight = (int) (opts.outHeight * rate);
                            opts.inSampleSize = BitmapUtils.calculateInSampleSize(opts, outWidth, outHeight);
                            opts.inJustDecodeBounds = false;
                            pictureDesc = compressAndSave(file, targetFile, opts, quality, rotation);
                        } else {
                            //不缩放，也不压缩
                            AppLogger.info("copied:" + targetFile);
                            FileUtils.copyFile(file, targetFile);
                            pictureDesc = new PictureDesc(targetFile.getAbsolutePath(), opts.outWidth, opts.outHeight, targetFile.length());
                        }
                    } else {
                        //不压缩
                        AppLogger.debug("文件大小<2M 或者 检测到是长图width:%d, height:%d，不压缩", opts.outWidth, opts.outHeight);
                        // Small or long pictures are re-encoded, at full quality, only when EXIF
                        // says they must be rotated upright.
                        if (rotation != 0) {
                            opts.inJustDecodeBounds = false;
                            pictureDesc = compressAndSave(file, targetFile, opts, 100, rotation);
                        } else {
                            FileUtils.copyFile(file, targetFile);
                            pictureDesc = new PictureDesc(targetFile.getAbsolutePath(), opts.outWidth, opts.outHeight, targetFile.length());
                        }
                    }
                    // EXIF tags are copied from the source onto the target path, whether it was
                    // copied or re-encoded.
                    ImageUtils.copyExifTags(filepath, targetFile.getAbsolutePath());
                    // compressAndSave returns null when decoding fails, and such files are left
                    // out.
                    if(pictureDesc!=null){
                        results.add(pictureDesc);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                FileUtils.closeQuietly((Closeable) fileInputStream);
            }
        }
        return results;
    }

    @SuppressWarnings("ConstantConditions")
    private PictureDesc compressAndSave(File file, File targetFile, BitmapFactory.Options opts, int quality, int rotation) {
        FileInputStream fileInputStream = null;
        Bitmap bitmap = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(fileInputStream, null, opts);
            if (bitmap == null) {
                AppLogger.error("decode bitmap failed:" + file);
                return null;
            }
            Matrix matrix = null;
            if (rotation != 0) {
                matrix = new Matrix();
                matrix.preRotate(rotation);
            }
            // After a full decode, BitmapFactory has set outWidth and outHeight to the decoded,
            // sampled size, so this region is the whole bitmap.
            int bitmapWidth = opts.outWidth;
            int bitmapHeight = opts.outHeight;
            // A 90 or 270 degree matrix swaps width and height, and those rotated dimensions go
            // into the PictureDesc.
            Bitmap formatBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
            AppLogger.info("formatted, width:" + formatBmp.getWidth()
                    + ", height:" + formatBmp.getHeight()
                    + ", quality:" + quality);
            fileOutputStream = new FileOutputStream(targetFile);
            // The output is JPEG at the given quality, whatever the source extension.
            formatBmp.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
            PictureDesc desc = new PictureDesc(targetFile.getAbsolutePath(),formatBmp.getWidth(),formatBmp.getHeight(),targetFile.length());
            bitmap.recycle();
            formatBmp.recycle();
            return desc;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeQuietly((Closeable) fileInputStream);
            FileUtils.closeQuietly(fileOutputStream);
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        return null;
    }

    /**
     * Maps the EXIF orientation tag to an angle: rotate-90, 180 and 270 give those degrees.
     * Normal, flipped or undefined orientation, or EXIF that cannot be read, gives 0.
     */
    private int getExifRotation(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        int rotation = 0;
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (exifInterface != null) {
            int exifRotation = exifInterface.getAttributeInt("Orientation", ExifInterface.ORIENTATION_UNDEFINED);
            switch (exifRotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    break;
            }
        }
        return rotation;
    }
}
