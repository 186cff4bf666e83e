/*
 * Describes content to share: title, description, URL, local image path and text. shareType tells
 * handlers whether to send a link or an image, and miniProgram defaults to null.
 */
package com.weltezo.android.manager.social;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IShareInfo {
    @Retention(RetentionPolicy.SOURCE)
    @interface ShareType {
        // 分享链接
        int TYPE_LINK = 0x00001;
        // 分享图片
        int TYPE_IMAGE = 0x00002;
    }
    String shareTitle();

    String shareDesc();

    String shareUrl();

    String localImagePath();

    int shareType();

    String shareText();

    default MiniProgram miniProgram() {
        return null;
    }

    class MiniProgram {
        public String userName;
        public String path;
    }
}
