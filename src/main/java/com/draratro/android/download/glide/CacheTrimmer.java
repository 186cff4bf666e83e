/*
 * Exposes a trim call whose body is empty, so invoking it changes nothing.
 */
package com.draratro.android.download.glide;

public class CacheTrimmer {

    public void trim() {
    }
}
