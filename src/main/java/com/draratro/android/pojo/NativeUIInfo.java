package com.draratro.android.pojo;

/**
 * Native UI sizes handed to the article page (dp).
 */
public class NativeUIInfo {
    public int webViewDisplayHeight;
}
