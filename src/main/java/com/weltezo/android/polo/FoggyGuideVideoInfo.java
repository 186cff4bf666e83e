/*
 * Holds the video playback URL that InitConfigData carries in its foggyGuideVideoInfo field.
 */
package com.weltezo.android.polo;

public class FoggyGuideVideoInfo {
    //视频播放地址
    public String url;

}
