package com.draratro.android.stat;

/**
 * A content (post, tag, hot word ...) whose exposure and clicks are counted.
 */
public interface IStatContent {
    int contentType();

    String title();

    long postId();
}
