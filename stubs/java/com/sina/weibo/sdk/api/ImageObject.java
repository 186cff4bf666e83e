// Stand-in for the Weibo SDK 4.x: image part of a share (local file path).
package com.sina.weibo.sdk.api;

public class ImageObject {
    public String imagePath;
}
