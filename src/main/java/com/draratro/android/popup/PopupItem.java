package com.draratro.android.popup;

/**
 * A row of a popup menu: its label and the data it stands for.
 */
public class PopupItem<T> {
    public final String label;
    public final T data;

    public PopupItem(String label, T data) {
        this.label = label;
        this.data = data;
    }

    public String label() {
        return label;
    }
}
