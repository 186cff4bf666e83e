package com.draratro.android.publish.task;

import io.reactivex.Observable;

/**
 * One step of a publish (convert, upload, publish request).
 */
public interface IPublishTask<T> {

    Observable<T> execute();

    void cancel();

    String getTaskId();
}
