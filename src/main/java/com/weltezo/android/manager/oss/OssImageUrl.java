package com.weltezo.android.manager.oss;

import android.net.Uri;
import android.text.TextUtils;

/**
 * An image address on OSS. The size of the picture may ride along as the query parameters w and h;
 * scaled copies are asked for with OSS image processing (x-oss-process=image/resize,...). An
 * address that already names a process is left as it is.
 */
public class OssImageUrl {

    private static final String KEY_PROCESS = "x-oss-process";
    private static final String KEY_WIDTH = "w";
    private static final String KEY_HEIGHT = "h";
    /**
     * 原图: scale 100%
     */
    private static final String PROCESS_ORIGINAL = "image/resize,p_100";

    private final String mUrl;
    private final Uri mUri;

    public OssImageUrl(String url) {
        mUrl = url;
        mUri = Uri.parse(url);
    }

    public int getWidth() {
        return readInt(KEY_WIDTH);
    }

    public int getHeight() {
        return readInt(KEY_HEIGHT);
    }

    public boolean hasValidSize() {
        return getWidth() > 0 && getHeight() > 0;
    }

    /**
     * The address of a copy that fits into width x height; 0 for both gives the original.
     */
    public String getResizedUrl(int width, int height) {
        if (!isRemote() || hasProcess() || (width <= 0 && height <= 0)) {
            return mUrl;
        }
        StringBuilder process = new StringBuilder("image/resize,m_lfit");
        if (width > 0) {
            process.append(",w_").append(width);
        }
        if (height > 0) {
            process.append(",h_").append(height);
        }
        return appendProcess(mUrl, process.toString());
    }

    // only a remote object can be processed; local files are loaded as they are
    private boolean isRemote() {
        String scheme = mUri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private boolean hasProcess() {
        return mUri.isHierarchical() && mUri.getQueryParameter(KEY_PROCESS) != null;
    }

    private int readInt(String key) {
        if (!mUri.isHierarchical()) {
            return 0;
        }
        String value = mUri.getQueryParameter(key);
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String appendProcess(String url, String process) {
        int joiner = url.indexOf('?') == -1 ? '?' : '&';
        return url + (char) joiner + KEY_PROCESS + "=" + process;
    }

    /**
     * A copy whose longer side is at most maxSize.
     */
    public static String withMaxSize(String url, int maxSize) {
        if (TextUtils.isEmpty(url) || maxSize <= 0) {
            return url;
        }
        return new OssImageUrl(url).getResizedUrl(maxSize, maxSize);
    }

    /**
     * The original picture: marks the address so that no resize is added later.
     */
    public static String disableResize(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        OssImageUrl imageUrl = new OssImageUrl(url);
        if (!imageUrl.isRemote() || imageUrl.hasProcess()) {
            return url;
        }
        return appendProcess(url, PROCESS_ORIGINAL);
    }
}
