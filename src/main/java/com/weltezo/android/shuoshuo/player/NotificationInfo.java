/*
 * Data holder that PlayNotificationManager.update reads to build the notification; a null cover
 * leaves out the large icon.
 */
package com.weltezo.android.shuoshuo.player;

import android.graphics.Bitmap;

/**
 * What the play notification shows.
 */
public class NotificationInfo {
    public String author;
    public String title;
    public boolean hasNext;
    public boolean hasPrev;
    public boolean playing;
    public Bitmap cover;

    public boolean hasCover() {
        return cover != null;
    }
}
