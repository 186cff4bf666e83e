/*
 * A mutable int count wrapped in an object, shared by reference.
 */
package com.gallavik.pin.module.user.post;

public class CountHolder {
    public int count;

    public CountHolder(int count) {
        this.count = count;
    }
}
