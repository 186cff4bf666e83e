package com.draratro.android.article.task;

import io.reactivex.e;

public interface IPublishService<T> {
    /**
     * PublishTask calls this with itself once any uploaded URLs are filled in.
     */
    e<T> publish(PublishTask task);
}
