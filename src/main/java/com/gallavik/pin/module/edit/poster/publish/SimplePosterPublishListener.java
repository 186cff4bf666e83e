/*
 * Gives every OnPosterPublishListener callback an empty body, so a subclass overrides only the
 * events it cares about; any callback left alone is ignored.
 */
package com.gallavik.pin.module.edit.poster.publish;

public abstract class SimplePosterPublishListener<T> implements OnPosterPublishListener<T> {
    @Override
    public void onStart(PublishInfo publishInfo) {

    }

    @Override
    public void onStateChange(PublishInfo publishInfo) {

    }

    @Override
    public void onProgress(PublishInfo publishInfo) {

    }

    @Override
    public void onSuccess(PublishInfo publishInfo, T result) {

    }

    @Override
    public void onFailure(PublishInfo publishInfo, int code, String message) {

    }

    @Override
    public void onCancel(PublishInfo publishInfo) {

    }

    @Override
    public void onDelete(PublishInfo publishInfo) {

    }
}
