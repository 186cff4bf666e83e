package com.au.play;

/**
 * What the player holds at one moment: whose it is, which source, where it stands.
 */
public class PlayInfo {
    /** tag of the owner the player works for, null when nobody owns it */
    public String tag;
    public String playId;
    public String url;
    /** ms */
    public long position;
    /** ms, 0 while unknown */
    public long duration;
    public boolean playing;

    @Override
    public String toString() {
        return "PlayInfo{tag=" + tag + ", playId=" + playId + ", url=" + url + ", position=" + position
                + ", duration=" + duration + ", playing=" + playing + "}";
    }
}
