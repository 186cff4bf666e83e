/*
 * Holds one public, mutable text string, set through the constructor.
 */
package com.gallavik.pin.module.edit.poster;

public class TextHolder {
    public String text;

    public TextHolder(String text) {
        this.text = text;
    }
}
