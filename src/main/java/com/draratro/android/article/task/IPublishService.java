/*
 * Contract for sending a built PublishTask and emitting the server's result.
 */
package com.draratro.android.article.task;

import io.reactivex.Observable;

public interface IPublishService<T> {
    Observable<T> publish(PublishTask task);
}
