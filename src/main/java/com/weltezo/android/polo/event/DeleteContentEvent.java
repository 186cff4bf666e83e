package com.weltezo.android.polo.event;

import com.draratro.android.pojo.ContentItem;

/**
 * Posted on EventBus after a content item was deleted, so lists showing it can drop it.
 */
public class DeleteContentEvent {
    public final ContentItem contentItem;

    public DeleteContentEvent(ContentItem contentItem) {
        this.contentItem = contentItem;
    }
}
