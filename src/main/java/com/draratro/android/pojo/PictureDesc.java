package com.draratro.android.pojo;

/**
 * A picture file and its size: local path, width and height in px, file length in bytes.
 */
public class PictureDesc {
    public String localPath;
    public int width;
    public int height;
    public long fileSize;

    public PictureDesc(String localPath, int width, int height, long fileSize) {
        this.localPath = localPath;
        this.width = width;
        this.height = height;
        this.fileSize = fileSize;
    }

    @Override
    public String toString() {
        return "PictureDesc{localPath='" + localPath + "', width=" + width + ", height=" + height
                + ", fileSize=" + fileSize + '}';
    }
}
