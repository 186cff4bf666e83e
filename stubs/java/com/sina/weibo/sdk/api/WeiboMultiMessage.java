// Stand-in for the Weibo SDK 4.x: the message a share sends (text and/or image).
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}
