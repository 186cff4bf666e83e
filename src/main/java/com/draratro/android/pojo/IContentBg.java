/*
 * Gives the banner color, banner image URL and body color for a card background.
 */
package com.draratro.android.pojo;

public interface IContentBg {
    // 卡片背景Item 自定义样式
    String bannerColor();

    String bannerImgURL();

    String bodyColor();
}
