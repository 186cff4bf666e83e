/*
 * Callback contract for one poster publish job; each method receives the shared PublishInfo,
 * onSuccess also a result of type T, and onFailure an error code and message.
 */
package com.gallavik.pin.module.edit.poster.publish;

public interface OnPosterPublishListener<T> {

    void onStart(PublishInfo publishInfo);

    void onFailure(PublishInfo publishInfo, int errorCode, String errorMsg);

    void onSuccess(PublishInfo publishInfo, T result);

    void onCancel(PublishInfo publishInfo);

    void onProgress(PublishInfo publishInfo);

    void onStateChange(PublishInfo publishInfo);

    void onDelete(PublishInfo publishInfo);
}
