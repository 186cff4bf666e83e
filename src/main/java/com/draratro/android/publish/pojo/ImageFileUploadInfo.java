/*
 * Adds pixel width and height to an upload file, letting callers check that a size is known and
 * whether PictureProcessor treats the picture as long.
 */
package com.draratro.android.publish.pojo;

import com.weltezo.android.util.PictureProcessor;

/**
 * 带图片宽高信息的上传文件
 */
public class ImageFileUploadInfo extends FileUploadInfo {

    public int imageWidth;
    public int imageHeight;

    public boolean hasImageSize() {
        return imageWidth > 0 && imageHeight > 0;
    }

    public boolean isLongPic() {
        return PictureProcessor.isLongPicture(imageWidth, imageHeight);
    }
}
