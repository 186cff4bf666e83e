package com.draratro.android.pojo;

/**
 * List item kind (0 content, 1 placeholder, 2 network error) and its content type.
 */
public interface IItemType {
    int itemType();

    int contentType();
}
