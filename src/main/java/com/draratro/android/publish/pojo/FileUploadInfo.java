package com.draratro.android.publish.pojo;

/**
 * 待上传的文件. url stays empty until the file has been uploaded, so a retry skips the files that
 * already have one.
 */
public class FileUploadInfo {

    public String localPath;

    /**
     * 上传后的地址
     */
    public String url;

    public long size;

    /**
     * 已上传的大小
     */
    public long uploadedSize;

    @Override
    public String toString() {
        return "FileUploadInfo{" +
                "localPath='" + localPath + '\'' +
                ", url='" + url + '\'' +
                ", size=" + size +
                ", uploadedSize=" + uploadedSize +
                '}';
    }
}
