/*
 * Static file helpers for existence checks, recursive delete, creating directories and files,
 * choosing an app folder, copying, reading and writing as bytes or UTF-8 text, base64 decoding,
 * MD5 digests and unzipping. Every writer calls ensureDir on the parent first, so callers may pass
 * paths whose folders do not exist yet. Helpers that return a boolean, null or 0 catch Throwable
 * and print the stack trace rather than throwing. copyFile, readBytes, readString, writeToFile and
 * unzip let IOException through to the caller. Streams are closed through closeQuietly in finally
 * blocks, so an error while closing does not replace the result.
 */
package com.weltezo.android.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;

import com.draratro.android.app.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 文件工具类
 */
public class FileUtils {

    /**
     * All text reads and writes use this one charset, so text written by writeFile reads back
     * unchanged through readFile.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * The chunk size for each copy and digest loop; these loops use a fixed amount of memory,
     * except readBytes, which keeps the whole stream.
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        // Catching Throwable, not just IOException, stops even a runtime failure in close from
        // escaping a finally block and hiding the exception that was already in flight.
        try {
            closeable.close();
        } catch (Throwable ignore) {
        }
    }

    /******************************** exists *********************************/

    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    public static boolean exists(String path) {
        // A null or empty path counts as missing instead of being resolved as a relative File.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean isFileExists(File file) {
        return exists(file);
    }

    public static boolean isFileExists(String path) {
        return exists(path);
    }

    public static boolean isDirExists(File dir) {
        // True only for directories; a plain file at the path gives false, unlike exists.
        return dir != null && dir.isDirectory();
    }

    public static boolean isDirExists(String path) {
        return !TextUtils.isEmpty(path) && isDirExists(new File(path));
    }

    /******************************** delete *********************************/

    /**
     * Deletes a file, or a directory with everything under it. Returns true when nothing is
     * left at the path.
     */
    public static boolean delete(File file) {
        // A missing path counts as success, so deleting the same path twice returns true both
        // times.
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            // listFiles gives null when the directory cannot be listed; the children are then
            // skipped, and the final delete fails if the directory still has entries. The results
            // of the child deletes are ignored, because the directory's own delete already fails
            // when anything is left inside it.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        return file.delete();
    }

    public static boolean delete(String path) {
        // An empty path means there is nothing to delete, so it returns true.
        return TextUtils.isEmpty(path) || delete(new File(path));
    }

    public static boolean deleteFile(File file) {
        return delete(file);
    }

    public static boolean deleteFile(String path) {
        return delete(path);
    }

    /******************************** dirs & files *********************************/

    /**
     * Makes the directory and its parents. Returns true when the directory exists afterwards.
     */
    public static boolean ensureDir(File dir) {
        if (dir == null) {
            return false;
        }
        if (dir.isDirectory()) {
            return true;
        }
        // mkdirs returns false if another caller created the directory first, so isDirectory
        // checks again before reporting failure.
        return dir.mkdirs() || dir.isDirectory();
    }

    public static boolean ensureDir(String path) {
        return !TextUtils.isEmpty(path) && ensureDir(new File(path));
    }

    /**
     * Creates an empty file, and its parent directories, when it is missing. Returns true when
     * the file exists afterwards.
     */
    public static boolean ensureFile(File file) {
        if (file == null) {
            return false;
        }
        if (file.isFile()) {
            return true;
        }
        // The result is not checked here; if the parent could not be made, createNewFile fails and
        // the method ends in false.
        ensureDir(file.getParentFile());
        try {
            // createNewFile returns false when the file already exists, for instance if it was
            // just created elsewhere, and isFile still reports success then; a directory at the
            // path gives false.
            return file.createNewFile() || file.isFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean ensureFile(String path) {
        return !TextUtils.isEmpty(path) && ensureFile(new File(path));
    }

    /**
     * App folder of that name: under the external files dir when there is one (e.g.
     * Android/data/&lt;pkg&gt;/files/share), else under the internal files dir. Created if missing.
     */
    public static File getDir(String name) {
        Context context = AppContext.getContext();
        File dir = null;
        // getExternalFilesDir can still return null while the state reads mounted, which is why
        // the internal fallback follows.
        if (isExternalStorageAvailable()) {
            dir = context.getExternalFilesDir(name);
        }
        if (dir == null) {
            dir = new File(context.getFilesDir(), name);
        }
        // The result of ensureDir is not checked, so the returned folder may not exist if creation
        // failed.
        ensureDir(dir);
        return dir;
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Free bytes on the volume holding the path, 0 when it cannot be read.
     */
    public static long getAvailableStorage(String path) {
        try {
            // StatFs throws IllegalArgumentException for a path it cannot read; the catch below
            // turns that into 0.
            StatFs statFs = new StatFs(path);
            return statFs.getAvailableBytes();
        } catch (Throwable e) {
            e.printStackTrace();
            return 0L;
        }
    }

    public static long getFileSize(File file) {
        // Directories and missing paths report 0 rather than whatever File.length gives for them.
        return file != null && file.isFile() ? file.length() : 0L;
    }

    public static long getFileSize(String path) {
        return TextUtils.isEmpty(path) ? 0L : getFileSize(new File(path));
    }

    /******************************** copy *********************************/

    public static void copyFile(File src, File dest) throws IOException {
        ensureDir(dest.getParentFile());
        InputStream in = null;
        try {
            in = new FileInputStream(src);
            writeToFile(in, dest);
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Copies an asset to destPath. Returns false when the asset is missing or the copy fails.
     */
    public static boolean copyAsset(Context context, String assetName, String destPath) {
        InputStream in = null;
        try {
            in = context.getAssets().open(assetName);
            writeToFile(in, new File(destPath));
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    /******************************** read *********************************/

    public static byte[] readBytes(InputStream in) throws IOException {
        // Reads until the end of the stream and keeps all of it in memory; the caller owns the
        // stream and closes it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    public static String readString(InputStream in) throws IOException {
        // All bytes are decoded in one step, so a UTF-8 sequence split across read chunks still
        // decodes correctly; malformed bytes become replacement characters.
        return new String(readBytes(in), UTF_8);
    }

    /**
     * The whole file as UTF-8 text, or null when it cannot be read.
     */
    public static String readFile(File file) {
        // Missing paths and directories return null before any stream is opened.
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return readString(in);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    public static String readText(File file) {
        return readFile(file);
    }

    /******************************** write *********************************/

    /**
     * Writes the text as UTF-8, appending or replacing. Parent directories are made first.
     */
    public static boolean writeFile(String path, String content, boolean append) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        ensureDir(file.getParentFile());
        OutputStream out = null;
        try {
            // With append false an existing file is truncated; with append true the text goes
            // after its end, and a missing file is created in both cases.
            out = new FileOutputStream(file, append);
            // Null content still creates or truncates the file and returns true.
            if (content != null) {
                out.write(content.getBytes(UTF_8));
            }
            out.flush();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * The input stream is left open because the caller owns it; this is what lets unzip pass its
     * shared ZipInputStream once per entry. An existing file at the path is replaced.
     */
    public static void writeToFile(InputStream in, File file) throws IOException {
        ensureDir(file.getParentFile());
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Decodes base64 text (a "data:...;base64," prefix is dropped) into the file.
     */
    public static boolean base64ToFile(String base64, String path) {
        if (base64 == null || TextUtils.isEmpty(path)) {
            return false;
        }
        // For input such as "data:image/png;base64,<payload>", only the text after the first comma
        // is kept; input without the data: prefix is decoded as it is.
        int comma = base64.indexOf(',');
        if (base64.startsWith("data:") && comma > 0) {
            base64 = base64.substring(comma + 1);
        }
        File file = new File(path);
        ensureDir(file.getParentFile());
        OutputStream out = null;
        try {
            // Decoding runs before the file is opened, so bad base64 throws
            // IllegalArgumentException and leaves any existing file at the path untouched.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            out = new FileOutputStream(file);
            out.write(bytes);
            out.flush();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /******************************** md5 *********************************/

    /**
     * 32-character lowercase hex MD5 of the file's bytes, or null when it cannot be read.
     */
    public static String getFileMd5(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buffer)) != -1) {
                md.update(buffer, 0, len);
            }
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte becomes two hex digits, high nibble first; the 0xF mask removes the
                // sign that b >> 4 keeps. For example, byte 0xA3 (-93) gives -6 & 0xF = 10, which
                // is 'a', and then '3'.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /******************************** zip *********************************/

    /**
     * Unpacks the zip into targetDir, keeping the folders of its entries. Returns the number of
     * files written; entries that would land outside targetDir are skipped.
     */
    public static int unzip(File zipFile, File targetDir) throws IOException {
        ensureDir(targetDir);
        // The trailing separator makes the prefix test exact: for target /data/x, a sibling path
        // /data/xy would otherwise pass startsWith.
        String rootPath = targetDir.getCanonicalPath() + File.separator;
        int count = 0;
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(targetDir, entry.getName());
                if (!out.getCanonicalPath().startsWith(rootPath)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    // A directory entry does not add to the count; folders that have no entry of
                    // their own are still made by writeToFile's ensureDir.
                    ensureDir(out);
                } else {
                    writeToFile(zis, out);
                    count++;
                }
                // closeEntry skips any unread data of this entry so getNextEntry starts at the
                // next one.
                zis.closeEntry();
            }
        } finally {
            closeQuietly(zis);
        }
        // Only file entries that were written count; skipped entries and directory entries do not.
        return count;
    }
}
