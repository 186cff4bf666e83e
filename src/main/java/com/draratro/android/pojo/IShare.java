/*
 * Supplies title, description, image and URL for sharing. ContentItem returns null for the first
 * three by default.
 */
package com.draratro.android.pojo;

/**
 * 分享内容的接口
 */
public interface IShare {
    String shareTitle();
    String shareDesc();
    String shareImage();
    String shareUrl();
}
