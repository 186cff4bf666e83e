/*
 * Mutable holder for one boolean flag, kept in a public field.
 */
package com.gallavik.pin.module.hashtag;

public class BooleanHolder {
    public boolean enabled;

    public BooleanHolder(boolean enabled) {
        this.enabled = enabled;
    }
}
