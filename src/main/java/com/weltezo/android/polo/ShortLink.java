package com.weltezo.android.polo;

/**
 * Short link generated for a share URL.
 */
public class ShortLink {
    public String link;

    @Override
    public String toString() {
        return "ShortLink{link='" + link + "'}";
    }
}
