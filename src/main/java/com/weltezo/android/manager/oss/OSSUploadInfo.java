package com.weltezo.android.manager.oss;

/**
 * One file for OssUploadManager. url is set once the upload succeeded.
 */
public class OSSUploadInfo {

    /**
     * 本地文件路径 (without "file://")
     */
    public String localFilePath;

    /**
     * 1: 音频, 2: 图片及其他
     */
    public int fileType;

    public String md5;

    /**
     * Base64 of the raw md5, sent as Content-MD5
     */
    public String contentMd5;

    public String objectKey;

    /**
     * Groups the uploads of one batch, so they can be cancelled together
     */
    public String uploadTag;

    /**
     * 上传后的地址
     */
    public String url;

    public OSSUploadInfo(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    @Override
    public String toString() {
        return "OSSUploadInfo{" +
                "localFilePath='" + localFilePath + '\'' +
                ", fileType=" + fileType +
                ", md5='" + md5 + '\'' +
                ", objectKey='" + objectKey + '\'' +
                ", uploadTag='" + uploadTag + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
