/*
 * Callbacks for the start, success and failure of a template download.
 */
package com.gallavik.pin.module.edit.poster.template;

public interface OnTemplateDownloadListener {
    void onStart();

    void onSuccess();

    void onFailure();
}
