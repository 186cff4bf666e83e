/*
 * A mutable int index wrapped in an object, shared by reference.
 */
package com.gallavik.pin.module.user.post;

public class PositionHolder {
    public int index;

    public PositionHolder(int index) {
        this.index = index;
    }
}
