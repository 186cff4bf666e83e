/*
 * Maps an extension, taken from the end of a path or url, to a media type through a fixed table
 * filled once in the static block; the image, gif and audio checks all build on the same
 * extension.
 */
package com.draratro.android.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Media type of a file path, url or extension (".jpg" or "jpg"), by its extension.
 */
public class MediaTypeUtil {
    /**
     * Keys are lower-case extensions without the dot, matching what getExtension returns.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("webp", "image/webp");
        MIME_TYPES.put("bmp", "image/bmp");
        MIME_TYPES.put("heic", "image/heic");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("aac", "audio/aac");
        MIME_TYPES.put("m4a", "audio/mp4");
        MIME_TYPES.put("wav", "audio/wav");
        MIME_TYPES.put("amr", "audio/amr");
        MIME_TYPES.put("ogg", "audio/ogg");
        MIME_TYPES.put("mp4", "video/mp4");
    }

    private MediaTypeUtil() {
    }

    /**
     * Lower case extension without the dot; query and fragment of a url are left out. "" when none.
     */
    public static String getExtension(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        String p = path;
        int cut = p.indexOf('?');
        if (cut >= 0) {
            p = p.substring(0, cut);
        }
        cut = p.indexOf('#');
        if (cut >= 0) {
            p = p.substring(0, cut);
        }
        int slash = p.lastIndexOf('/');
        int dot = p.lastIndexOf('.');
        // With neither a dot nor a slash, the whole input is the extension, so "JPG" gives "jpg".
        if (dot < 0 && slash < 0) {
            return p.toLowerCase(Locale.US);
        }
        // A dot before the last slash belongs to a directory name, so "a.d/file" gives "".
        if (dot < 0 || dot < slash) {
            return "";
        }
        // For example, "/x/b.JPG?w=1#top" is cut to "/x/b.JPG" and gives "jpg", and ".jpg" also
        // gives "jpg".
        return p.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static String getMimeType(String path, String defaultType) {
        String type = MIME_TYPES.get(getExtension(path));
        return type != null ? type : defaultType;
    }

    public static boolean isImage(String path) {
        // The empty default keeps startsWith from running on null for unknown extensions.
        return getMimeType(path, "").startsWith("image/");
    }

    public static boolean isGif(String path) {
        // Compares the extension itself rather than the table's type.
        return "gif".equals(getExtension(path));
    }

    public static boolean isAudio(String path) {
        return getMimeType(path, "").startsWith("audio/");
    }
}
